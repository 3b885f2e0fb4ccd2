/*
 * Renders tables as tiles, choosing background, status, time and payment text from each Order's
 * getCap value and from the BookDetail found on its BookOrder items. getView takes one of seven
 * branches for cap values 0 through 6. After every branch it sets the name from the remark and,
 * except for caps 0 and 1, a head count summed from each detail's year. Time values are read as
 * epoch seconds.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.helper.NumberHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TableAdapter extends BaseAdapter {

    private Context context;
    private Resources resources;
    private List<Order> tables = new ArrayList<>();

    public TableAdapter(Context context, List<Order> tables) {
        this.context = context;
        this.tables = tables;
        resources = context.getResources();
    }

    @Override
    public int getCount() {
        return tables.size();
    }

    @Override
    public Object getItem(int position) {
        return getTable(position);
    }

    public Order getTable(int position) {
        return tables.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        final Order table = getTable(position);

        TableHolder holder;
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_room_table, null);
            holder = new TableHolder();
            holder.tableLayout = (LinearLayout) itemView.findViewById(R.id.rl_table);
            holder.nameView = (TextView) itemView.findViewById(R.id.tv_item_room_table_name);
            holder.personRangeView = (TextView) itemView.findViewById(R.id.tv_item_personRange);
            holder.statusView = (TextView) itemView.findViewById(R.id.tv_item_status);
            holder.timeView = (TextView) itemView.findViewById(R.id.tv_item_time);
            holder.paymentView = (TextView) itemView.findViewById(R.id.tv_item_paymentState);
            itemView.setTag(holder);
        } else {
            holder = (TableHolder) itemView.getTag();
        }

        // Cap 0 is the plain tile: status, time, payment and head count are cleared and the
        // default selector applied.
        if (table.getCap() == 0) {
            holder.tableLayout.setBackgroundResource(R.drawable.click_selector);
            holder.statusView.setText("");
            holder.timeView.setText("");
            holder.paymentView.setText("");
            holder.personRangeView.setText("");

        } else if (1 == table.getCap()) {
            // Cap 1 shows the lock text in the payment line over the lock background.
            holder.timeView.setText("");
            holder.personRangeView.setText("");
            holder.tableLayout.setBackgroundResource(R.drawable.lock_table_selector);
            holder.paymentView.setText(resources.getString(R.string.room_lock));

        } else if (2 == table.getCap()) {
            // Cap 2 uses the first item whose detail total is 10; the loop breaks there. The time
            // line shows that detail's weight as HH:mm in the device's default time zone, and the
            // payment line shows the author's first character with the publisher. With no match
            // this branch changes nothing.
            for (BookOrder bookOrder : table.getItems()) {
                BookDetail bookDetail = bookOrder.getOption();
                if (bookDetail != null && bookDetail.getTotal() == 10) {
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    // Weight holds seconds; multiplying by 1000L converts to milliseconds in long
                    // arithmetic, so large values don't overflow an int.
                    Date date = new Date(bookDetail.getWeight() * 1000L);
                    // A booking taken without a name shows none.
                    String author = bookDetail.getAuthor().isEmpty() ? "" : bookDetail.getAuthor().substring(0, 1);
                    String paymentDetail = String.format(resources.getString(R.string.booking_info), author, bookDetail.getPublisher());
                    String timeDetail = String.format(resources.getString(R.string.booking_counts), timeFormat.format(date));
                    holder.timeView.setText(timeDetail);
                    holder.paymentView.setText(paymentDetail);
                    holder.tableLayout.setBackgroundResource(R.drawable.book_table_selector);
                    break;
                }
            }

        } else if ( 5 == table.getCap()) {
            // Cap 5 shows the merge text built from getLevel and clears the time and status lines.
            String mergeTable = String.format(resources.getString(R.string.merge_table), table.getLevel());
            holder.timeView.setText("");
            holder.statusView.setText("");
            holder.paymentView.setText(mergeTable);
            holder.tableLayout.setBackgroundResource(R.drawable.open_table_selector);

        } else if ( 6 == table.getCap()) {
            // Cap 6 shows the part text from getSequence in the time line beside the same merge
            // text as cap 5.
            String partTable = String.format(resources.getString(R.string.part_table), table.getSequence());
            String mergeTable = String.format(resources.getString(R.string.merge_table), table.getLevel());
            holder.timeView.setText(partTable);
            holder.statusView.setText("");
            holder.paymentView.setText(mergeTable);
            holder.tableLayout.setBackgroundResource(R.drawable.open_table_selector);

        } else if ( 4 == table.getCap()) {
            // Cap 4 keeps the last item whose detail total is 11 or 12, because later matches
            // overwrite earlier ones; with no match this branch changes nothing.
            List<BookOrder> bookOrders = table.getItems();
            BookDetail bookDetail = null;

            for (BookOrder bookOrder : bookOrders) {
                BookDetail detail = bookOrder.getOption();
                if (detail != null && (detail.getTotal() == 11 || detail.getTotal() == 12)) {
                    bookDetail = detail;
                }
            }

            if (bookDetail != null) {
                int beginTime = bookDetail.getVolume();
                // Begin and now are both epoch seconds, so their difference divided by 60 gives
                // whole minutes: begin 1000 and now 1450 show 7.
                int now = (int) (System.currentTimeMillis() / 1000);

                if (bookDetail.getChapters() != null && !bookDetail.getChapters().isEmpty()) {
                    double payment = 0;

                    // The paid sum adds the cost of chapters with count 90, while the consumption
                    // total below adds every chapter's cost.
                    for (GoodsBase payResult : bookDetail.getChapters()) {
                        if (payResult.getCount() == 90) {
                            payment = payment + payResult.getCost();
                        }
                    }

                    double still = 0.0;
                    for (GoodsBase cons : bookDetail.getChapters()) {
                        still = still + cons.getCost();
                    }
                    String consume = NumberHelper.formatTwoDecimals(still);

                    // Nothing paid with a nonzero rating shows only the consumption. Otherwise the
                    // paid sum, rounded through its formatted string, is compared with the rating:
                    // a match shows the consumption inside the cash-ok text, or plainly when the
                    // rating is 0, and a mismatch shows the paid value as a double, a slash and
                    // the consumption, so 30 paid shows as 30.0/ followed by the consumption.
                    if (payment == 0 && bookDetail.getRating() != 0) {
                        holder.paymentView.setText(consume);
                    } else {
                        double rawPay = Double.valueOf(NumberHelper.formatTwoDecimals(payment));
                        if(rawPay == bookDetail.getRating()){
                            String result = bookDetail.getRating() != 0 ? String.format(resources.getString(R.string.cash_ok),consume) : consume;
                            holder.paymentView.setText(result);
                        }else{
                            holder.paymentView.setText(rawPay + "/" + consume);
                        }
                    }
                }
                else {
                    // A detail without chapters shows the room-open text instead of amounts.
                    holder.paymentView.setText(resources.getString(R.string.room_open));
                }
                // Cap 4 puts the part text from getSequence in the status line; cap 3 clears that
                // line instead.
                String timeDetail = String.format(resources.getString(R.string.time_last), (now - beginTime) / 60);
                String partDetail = String.format(resources.getString(R.string.part_table), table.getSequence());
                holder.statusView.setText(partDetail);
                holder.timeView.setText(timeDetail);
                holder.tableLayout.setBackgroundResource(R.drawable.open_table_selector);
            }

        }else if ( 3 == table.getCap()) {
            // Cap 3 picks its detail and builds paid and consumed totals the same way as cap 4.
            List<BookOrder> bookOrders = table.getItems();
            BookDetail bookDetail = null;

            for (BookOrder bookOrder : bookOrders) {
                BookDetail detail = bookOrder.getOption();
                if (detail != null && (detail.getTotal() == 11 || detail.getTotal() == 12)) {
                    bookDetail = detail;
                }
            }

            if (bookDetail != null) {
                int beginTime = bookDetail.getVolume();
                int now = (int) (System.currentTimeMillis() / 1000);

                if (bookDetail.getChapters() != null && !bookDetail.getChapters().isEmpty()) {
                    double payment = 0;

                    for (GoodsBase payResult : bookDetail.getChapters()) {
                        if (payResult.getCount() == 90) {
                            payment = payment + payResult.getCost();
                        }
                    }

                    double still = 0.0;
                    for (GoodsBase cons : bookDetail.getChapters()) {
                        still = still + cons.getCost();
                    }

                    // Unlike cap 4, the comparison below uses the unrounded paid sum; the mismatch
                    // text rounds it only for display.
                    if (payment == 0 && bookDetail.getRating() != 0) {
                        String consume = NumberHelper.formatTwoDecimals(still);
                        holder.paymentView.setText(consume);
                    } else {
                        String consume = NumberHelper.formatTwoDecimals(still);
                        // paid amount counts as settled when it matches the rating within a small tolerance
                        String result = payment == bookDetail.getRating()
                                || Math.abs(payment - bookDetail.getRating()) < 0.00000001
                                &&  Math.abs(payment - bookDetail.getRating()) > -0.0000001
                                ? (bookDetail.getRating() != 0 ? String.format(resources.getString(R.string.cash_ok),consume) : consume) :
                                Double.valueOf(NumberHelper.formatTwoDecimals(payment)) + "/" + consume;
                        holder.paymentView.setText(result);
                    }
                }
                else {
                    holder.paymentView.setText(resources.getString(R.string.room_open));
                }
                // Elapsed minutes since the detail's volume, computed as in cap 4.
                String timeDetail = String.format(resources.getString(R.string.time_last), (now - beginTime) / 60);
                holder.timeView.setText(timeDetail);
                holder.statusView.setText("");
                holder.tableLayout.setBackgroundResource(R.drawable.open_table_selector);
            }

        }

        // Runs after every branch, including cap values none of the branches handle.
        holder.nameView.setText(table.getRemark());
        int number = 0;
        // Head count sums the year of each item's detail and skips items without one: details with
        // 2 and 4 show 6人.
        for (BookOrder bookOrder : table.getItems()) {
            BookDetail bookDetail = bookOrder.getOption();
            if (bookDetail != null) {
                number = number + bookDetail.getYear();
            }
        }
        // Caps 0 and 1 show no head count.
        if( 1 == table.getCap() || table.getCap() == 0)
        {
            holder.personRangeView.setText("");
        }
        else {
            holder.personRangeView.setText(number + "人");
        }

        return itemView;
    }

    /**
     * The adapter reads these private fields directly, which Java allows inside the enclosing
     * class.
     */
    private class TableHolder{
        private TextView nameView;
        private TextView personRangeView;
        private TextView statusView;
        private TextView timeView;
        private TextView paymentView;
        private LinearLayout tableLayout;
    }
}
