/*
 * Shows UserSession entries as rows of token text over a checked or unchecked background, picked
 * by each entry's remembered flag. Rows are recycled through a holder kept as the view's tag, and
 * the list passed in is held directly, so the adapter and its caller share the same entries.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.UserSession;

import java.util.List;

public class SectionAdapter extends BaseAdapter {

    private Context context;
    private List<UserSession> sections;

    public SectionAdapter(Context context, List<UserSession> sections) {
        this.context = context;
        this.sections = sections;
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return getSection(position);
    }

    public UserSession getSection(int position) {
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        SectionHolder holder;

        if (itemView == null) {
            holder = new SectionHolder();
            itemView = LayoutInflater.from(context).inflate(R.layout.section_chetai_item, null);
            holder.imageView = (ImageView) itemView.findViewById(R.id.image_view);
            holder.nameView = (TextView) itemView.findViewById(R.id.name);
            itemView.setTag(holder);
        } else {
            holder = (SectionHolder) itemView.getTag();
        }
        UserSession section = getSection(position);
        // Both states set a background so a recycled row never shows the previous entry's check
        // state.
        if(section.isRemembered()){
            holder.imageView.setBackground(context.getResources().getDrawable(R.drawable.bg_checked));
        }else{
            holder.imageView.setBackground(context.getResources().getDrawable(R.drawable.bg_checked_normal));
        }
        holder.nameView.setText(section.getToken());
        return itemView;
    }

    /**
     * An inner, non-static class, so each holder also holds a reference to its enclosing adapter.
     */
    class SectionHolder {
        ImageView imageView;
        TextView nameView;
    }
}
