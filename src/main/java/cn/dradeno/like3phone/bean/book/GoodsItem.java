package cn.dradeno.like3phone.bean.book;

import android.text.TextUtils;

import cn.dradeno.like3phone.print.PrintCellInfo;
import cn.dradeno.like3phone.print.PrintJob;

import java.util.List;

/**
 * A combo line (level 30), or one of its entries (level 41) or their options (level 42).
 */
public class GoodsItem extends Item {

    /**
     * Returns a new GoodsItem holding copies of item's fields; this object is left unchanged.
     */
    public GoodsItem copyOf(Item item) {
        GoodsItem copy = new GoodsItem();
        copy.copyFrom(item);
        return copy;
    }

    /**
     * A combo goes to the job's printer when a goods printer rule for that printer (extra) names
     * the goods (text) of the combo or of one of its entries.
     */
    public boolean matchesPrint(List<PrintCellInfo> rules, PrintJob job) {
        // A null rules list throws NullPointerException. An empty one returns false.
        for (PrintCellInfo rule : rules) {
            // A rule without a printer is skipped, so it never routes a combo to any printer.
            if (TextUtils.isEmpty(rule.getExtra()) || !TextUtils.equals(rule.getExtra(), job.getPrinterName())) {
                continue;
            }
            if (TextUtils.equals(rule.getText(), getOwner())) {
                return true;
            }
            // Only direct children (the entries) are checked; options nested under an entry are
            // not.
            for (Item entry : getChildren()) {
                if (TextUtils.equals(rule.getText(), entry.getOwner())) {
                    return true;
                }
            }
        }
        return false;
    }
}
