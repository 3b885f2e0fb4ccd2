/*
 * ListView adapter for a list of BookDetail entries. Each row shows a formatted time, an
 * availability image and an author/publisher/year line. getView reuses recycled rows through a
 * view holder kept in the row's tag, and it reads data straight from the list given to the
 * constructor.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.book.BookDetail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BookingAdapter extends BaseAdapter {

  private Context context;
  private List<BookDetail> bookings = null;
  private Resources resources;
  @Override
  public Object getItem(final int position) {
    // Same as getBooking. The position must be inside the list bounds.
    return getBooking(position);
  }

  public BookingAdapter(Context context, List<BookDetail> bookings){
    this.context = context;
    this.bookings = bookings;
    this.resources = context.getResources();
  }

  @Override
  public int getCount() {
    return bookings.size();
  }

  public BookDetail getBooking(final int position){
    return bookings.get(position);
  }

  @Override
  public long getItemId(final int position) {
    // The row id is simply its position, so ids shift whenever the list changes.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    BookingViewHolder bookingViewHolder;
    // Only a fresh row inflates the layout and looks up its child views. Recycled rows take the
    // stored holder from the tag, so every field below is set again on each call.
    if (convertView == null){
      convertView = View.inflate(context, R.layout.booking_detail_item,null);
      bookingViewHolder = new BookingViewHolder();
      bookingViewHolder.timeView = (TextView) convertView.findViewById(R.id.booking_time);
      bookingViewHolder.imageView = (ImageView) convertView.findViewById(R.id.booking_img);
      bookingViewHolder.detailView = (TextView) convertView.findViewById(R.id.detail);
      convertView.setTag(bookingViewHolder);
    }else {
      bookingViewHolder = (BookingViewHolder) convertView.getTag();
    }
    BookDetail detail = bookings.get(position);
    int weight = detail.getWeight();
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    // Treats weight as seconds since the epoch. Multiplying by 1000L gives milliseconds in long
    // arithmetic, so the result cannot overflow int; a weight of 60 becomes 60000 ms. The time is
    // formatted in the default time zone.
    final Date bookTime = new Date(weight*1000L);
    bookingViewHolder.timeView.setText(sdf.format(bookTime));
    // Available entries get the booking_select background and all others booking_click.
    if (detail.getAvailable()){
      bookingViewHolder.imageView.setBackground(resources.getDrawable(R.drawable.booking_select));
    }else {
      bookingViewHolder.imageView.setBackground(resources.getDrawable(R.drawable.booking_click));
    }
    String author = detail.getAuthor();
    String cbss = detail.getPublisher();
    int year = detail.getYear();
    // Author A, publisher P and year Y give "A/P/Y". A null author or publisher prints as "null"
    // through string concatenation.
    bookingViewHolder.detailView.setText(author + "/" + cbss + "/" + year);
    return convertView;
  }

  /**
   * Caches the three child views per row. It is static, so it holds no reference to the adapter.
   */
  private static class BookingViewHolder{
    private TextView timeView;
    private ImageView imageView;
    private TextView detailView;
  }
}
