package cn.dradeno.like3phone.menu;

import android.content.Context;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;

import java.util.List;

/**
 * What the menu tests start from: a device bound to the stand-in's shop, logged in as the app does
 * (db.mode, DatabaseManager, the replica synced table by table in mode 1), and AppState loaded by
 * MainActivity before the menu opens, at noon (AppSession.noon).
 */
final class MenuSession {

    private MenuSession() {
    }

    /**
     * Logged in as staff 1002 with MainActivity's load done, in db mode 1 or 2.
     */
    static void login(Context context, int mode) {
        AppSession.connect(mode);
        AppSession.startMain("1002");
    }

    /**
     * Fails with the missing label instead of returning null. Labels are compared exactly and the
     * first match wins.
     */
    static Filter category(List<Filter> categories, String label) {
        for (Filter category : categories) {
            if (label.equals(category.getLabel())) {
                return category;
            }
        }
        throw new AssertionError("no category " + label);
    }

    /**
     * Returns null, not an assertion, when no goods in the category has that title. The first
     * match wins.
     */
    static Listable goods(Filter category, String title) {
        for (Listable goods : category.getOptions()) {
            if (title.equals(goods.getTitle())) {
                return goods;
            }
        }
        return null;
    }
}
