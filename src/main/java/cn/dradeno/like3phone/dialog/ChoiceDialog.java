/*
 * A bottom-anchored, full-width dialog that lists order Items, with a delete icon on each row. A
 * row click reports its position to the OnSpecActionListener. A delete removes the item from the
 * list passed in, refreshes the adapter, reports the removed index, and closes the dialog once the
 * list is empty. The listener must be set before any click or delete.
 */
package cn.dradeno.like3phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import java.util.List;

public class ChoiceDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * The caller's list reference is kept, so deletions here also change the caller's list.
     */
    private List<Item> specs;

    public ChoiceDialog(Context context, List<Item> specs) {
        super(context, R.style.ChoiceDialogStyle);

        this.specs = specs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice);
        setupList();
    }

    private void setupList() {

        // The window attributes are edited in place so the dialog sits at the bottom and spans the
        // full width.
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        ListView listView = (ListView) findViewById(R.id.lv);
        listView.setDivider(new ColorDrawable(Color.parseColor("#f0f0f0")));
        listView.setDividerHeight(1);
        listView.setAdapter(specAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        actionListener.onSpecClick(position);
    }

    private OnSpecActionListener actionListener;

    DebouncedClickListener deleteListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View v) {
            // The row index comes from the icon's tag, which getView resets on every bind.
            int position = Integer.parseInt(v.getTag().toString());
            specs.remove(position);

            specAdapter.notifyDataSetChanged();

            // The listener receives the index the item had before removal.
            actionListener.onSpecRemoved(position);

            if (specs.isEmpty()) {

                dismiss();
            }
        }
    };

    BaseAdapter specAdapter = new BaseAdapter() {

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getCount() {
            return specs.size();
        }

        public Item getItemAt(int position) {
            return specs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SpecViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.more_spec_setting_dialog, null);

                holder = new SpecViewHolder();
                holder.container = (LinearLayout) convertView.findViewById(R.id.other_linear);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.img_delete);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
                holder.numView = (TextView) convertView.findViewById(R.id.item_num);
                holder.serveOnCallView = (TextView) convertView.findViewById(R.id.item_serve_on_call);
                holder.remarkView = (TextView) convertView.findViewById(R.id.item_reamrk);

                holder.deleteIcon.setOnClickListener(deleteListener);
                convertView.setTag(holder);

            } else {

                holder = (SpecViewHolder) convertView.getTag();
            }

            // recycled rows must point their delete icon at the current position
            holder.deleteIcon.setTag(position);

            Item item = getItemAt(position);
            holder.nameView.setText(item.getCaption());
            holder.numView.setText(NumberHelper.formatPrice(item.getScale()));

            // Quantity 1 shows the call-up label, and any other value hides it.
            if (item.getQuantity() == 1) {

                holder.serveOnCallView.setVisibility(View.VISIBLE);
            } else {

                holder.serveOnCallView.setVisibility(View.GONE);
            }

            StringBuffer sb = new StringBuffer();

            List<String> references = item.getTags();

            int total = 0;

            // The leading slash separates the tags from the call-up label, which is shown only
            // when quantity is 1.
            if (!references.isEmpty() && item.getQuantity() == 1) sb.append("/");

            for (String the : references) {

                ++total;

                sb.append(the);

                if (total < references.size()) {

                    sb.append(",");
                }
            }

            String memo = item.getDetail();

            if (!memo.isEmpty()) sb.append("/*").append(memo).append("*");

            // The container is hidden only when there is no text and call-up is off.
            if (sb.toString().isEmpty() && item.getQuantity() != 1) {

                holder.container.setVisibility(View.GONE);
            } else {

                holder.container.setVisibility(View.VISIBLE);
            }

            holder.remarkView.setText(sb.toString());
            return convertView;
        }
    };

    static class SpecViewHolder {

        LinearLayout container;

        ImageView deleteIcon;

        TextView nameView;
        TextView numView;
        TextView serveOnCallView;

        TextView remarkView;
    }

    public interface OnSpecActionListener {

        public void onSpecClick(int position);

        public void onSpecRemoved(int index);
    }

    /**
     * This must be called before the user clicks or deletes a row, because both paths call the
     * listener without a null check.
     */
    public void setActionListener(OnSpecActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
