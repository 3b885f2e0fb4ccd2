/*
 * Shows the caller's records in a list dialog with a check beside each one. A tap flips a record's
 * checked flag in place and redraws the rows. Confirm dismisses the dialog and passes the same
 * list to the listener; back only dismisses it. The caller therefore reads the choice from each
 * record's flag, and a record that was flipped stays flipped even after back.
 */
package cn.dradeno.like3phone.widget.select;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.widget.model.Record;

import java.util.List;

/**
 * Lists records, each with its check, and hands the whole list back on confirm. Mode 0 lets any
 * number be checked, mode 1 at most one. The records are checked and unchecked in place; back
 * closes the dialog without handing them back.
 */
public class MultiSelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The caller's own list. It is changed in place and is also the list handed back on confirm.
     */
    private final List<? extends Record> records;
    /**
     * Mode 1 allows one checked record at most; any other value allows any number.
     */
    private final int mode;
    /**
     * Reads the records on every redraw, so a change to their flags shows after
     * notifyDataSetChanged.
     */
    private final BaseAdapter adapter = new RecordAdapter();
    private OnSelectionListener listener;

    public MultiSelectDialog(Context context, List<? extends Record> records, int mode) {
        super(context, R.style.dialog);
        this.records = records;
        this.mode = mode;
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.multi_select_dialog);
        findViewById(R.id.select_back).setOnClickListener(this);
        findViewById(R.id.select_confirm).setOnClickListener(this);
        ListView list = (ListView) findViewById(R.id.select_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    public void setOnSelectionListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Record record = records.get(position);
        boolean checked = !record.isChecked();
        // Checking in mode 1 first clears every flag. Tapping B while A is checked leaves only B,
        // and tapping a checked record just unchecks it, leaving none.
        if (mode == 1 && checked) {
            for (Record other : records) {
                other.setChecked(false);
            }
        }
        record.setChecked(checked);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Both buttons close the dialog first. Only confirm, with a listener set, then passes the
        // records on.
        dismiss();
        if (view.getId() == R.id.select_confirm && listener != null) {
            listener.onSelectionChanged(records);
        }
    }

    public interface OnSelectionListener {
        /**
         * Receives the list given to the constructor, with its checks as the user left them.
         */
        void onSelectionChanged(List<? extends Record> records);
    }

    /**
     * One row per record: its subtitle (the callers keep an id in the title) and its check.
     */
    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row's position serves as its id, since records carry none here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when there is one. The text and check are set again each time,
            // so a reused row does not keep the state of an earlier record.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.multi_select_item, null);
            }
            Record record = records.get(position);
            ((TextView) convertView.findViewById(R.id.select_name)).setText(record.getSubtitle());
            ((CheckBox) convertView.findViewById(R.id.select_check)).setChecked(record.isChecked());
            return convertView;
        }
    }
}
