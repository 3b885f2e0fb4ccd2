/*
 * Gathers the orders of a table and loads their line items into chapters. loadOrderItems first
 * calls linkItems, which fetches every item for the order's chapters and attaches child items
 * where a child's comment equals its parent's key. linkItems also sets each item's owner from the
 * shop listings and redistributes items to chapters by memo. loadOrderItems then rebuilds the
 * caller's list from the chapters and asks buildItemMap for the key-to-PrinterConfig map, which
 * has to run after the chapters are refilled.
 */
package cn.dradeno.like3phone.helper;

import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.PrinterConfig;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.database.PosDataQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderItemHelper {

    /**
     * 传入了 currentOrder 时只返回该单, 否则返回 selectedOrder 中类型为 11 或 12 的订单
     */
    public static List<BookDetail> collectOrders(Order selectedOrder, BookOrder currentOrder) {
        List<BookDetail> result = new ArrayList<BookDetail>();

        if (currentOrder != null) {
            // The current order's option is returned even if it is null, and the table's own items
            // are not consulted.
            result.add(currentOrder.getOption());
            return result;
        }

        for (BookOrder bookOrder : selectedOrder.getItems()) {
            BookDetail book = bookOrder.getOption();
            if (book == null) {
                continue;
            }
            if (book.getTotal() != 11 && book.getTotal() != 12) {
                continue;
            }
            result.add(book);
        }

        return result;
    }

    /**
     * 加载订单的所有商品项, 填入 list, 并返回按章节和商品键查询的映射
     */
    public static Map<String, List<PrinterConfig>> loadOrderItems(
            BookDetail book, List<Item> list) {
        linkItems(book, list);

        List<GoodsBase> chapters = book.getChapters();
        // Clearing and then refilling from the chapters leaves only items whose memo matched a
        // chapter name, in chapter order.
        list.clear();
        for (GoodsBase chapter : chapters) {
            list.addAll(chapter.getItems());
        }

        return buildItemMap(book);
    }

    /**
     * 按类型关联商品项与其子项, 并把商品项重新分配到各章节
     */
    private static void linkItems(BookDetail book, List<Item> list) {
        List<GoodsBase> chapters = book.getChapters();

        List<String> chapterKeys = new ArrayList<String>();
        for (GoodsBase chapter : chapters) {
            chapterKeys.add(chapter.getName());
        }

        List<Item> allItems = PosDataQuery.loadOrderItems(chapterKeys);

        List<Item> itemsWithChildren = new ArrayList<Item>();
        List<Item> setMealItems = new ArrayList<Item>();
        List<Item> subItems = new ArrayList<Item>();
        List<String> comboKeys = new ArrayList<String>();
        List<String> setMealKeys = new ArrayList<String>();
        List<String> setMealParentKeys = new ArrayList<String>();

        for (Item item : allItems) {
            int level = item.getLevel();
            // Levels 10 and 20 get one tier of children and level 30 gets two tiers. Level 96
            // items only mark other items as checked; items of any other level are kept but get no
            // children.
            if (level == 20 || level == 10) {
                itemsWithChildren.add(item);
                comboKeys.add(item.getKey());
            } else if (level == 30) {
                setMealItems.add(item);
                setMealKeys.add(item.getKey());
            } else if (level == 96) {
                subItems.add(item);
            }
        }

        // 有类型 96 子项指向的商品项标记为选中
        for (Item item : allItems) {
            for (Item child : subItems) {
                if (item.getKey().equals(child.getComment())) {
                    item.setChecked(true);
                }
            }
        }

        List<Item> comboChildren = PosDataQuery.loadChildOrderItems(comboKeys);
        // Children of level-30 items are fetched first, and their keys are then used to fetch the
        // grandchildren.
        List<Item> setMealParents = PosDataQuery.loadChildOrderItems(setMealKeys);
        for (Item parent : setMealParents) {
            setMealParentKeys.add(parent.getKey());
        }
        List<Item> setMealChildren = PosDataQuery.loadChildOrderItems(setMealParentKeys);

        // 关联类型 30 商品项的子项与其下级子项
        for (Item parent : setMealParents) {
            for (Item child : setMealChildren) {
                if (parent.getKey().equals(child.getComment())) {
                    parent.getChildren().add(child);
                }
            }
        }

        // 关联类型 10/20 商品项与其子项
        for (Item parent : itemsWithChildren) {
            for (Item child : comboChildren) {
                if (parent.getKey().equals(child.getComment())) {
                    parent.getChildren().add(child);
                }
            }
        }

        // 关联类型 30 商品项与其子项
        for (Item parent : setMealItems) {
            for (Item child : setMealParents) {
                if (parent.getKey().equals(child.getComment())) {
                    parent.getChildren().add(child);
                }
            }
        }

        // Items already in list before the call also join the chapter assignment below, because
        // that loop walks list.
        list.addAll(allItems);

        // 将商品项关联到对应的章节
        List<Listing> listings = AppState.getInstance().getListings();
        Map<String, String> listingMap = new HashMap<String, String>();
        for (Listing listing : listings) {
            // Only the first listing per name2 is kept, so duplicate names resolve to the earliest
            // listing in AppState order.
            if (!listingMap.containsKey(listing.getName2())) {
                listingMap.put(listing.getName2(), listing.getSummary());
            }
        }
        // 套餐的商品即其 item_id, 套餐内的菜品按其 sku 找回商品 (与 BundleSelectDialog 一致), 供出品打印规则匹配
        for (Item combo : setMealItems) {
            combo.setOwner(combo.getName());
        }
        // Set-meal children are not in list, so their owner is set here; the chapter loop does not
        // reach them.
        for (Item dish : setMealParents) {
            if (listingMap.containsKey(dish.getName())) {
                dish.setOwner(listingMap.get(dish.getName()));
            }
        }

        for (GoodsBase chapter : chapters) {
            chapter.getItems().clear();
            for (Item item : list) {
                // This runs for every item in list. A level-30 item whose name also matches a
                // listing therefore ends up owned by that listing's summary rather than by its own
                // name.
                if (listingMap.containsKey(item.getName())) {
                    item.setOwner(listingMap.get(item.getName()));
                }
                // An item whose memo matches no chapter name is assigned nowhere and drops out of
                // the rebuilt list.
                if (chapter.getName().equals(item.getMemo())) {
                    chapter.getItems().add(item);
                }
            }
        }
    }

    /**
     * 构建 key -> List<PrinterConfig> 的映射关系
     */
    private static Map<String, List<PrinterConfig>> buildItemMap(BookDetail book) {
        List<GoodsBase> chapters = book.getChapters();

        List<String> chapterNames = new ArrayList<String>();
        List<String> allKeys = new ArrayList<String>();

        for (GoodsBase chapter : chapters) {
            chapterNames.add(chapter.getName());
            for (Item item : chapter.getItems()) {
                allKeys.add(item.getKey());
            }
        }

        // Passes every chapter name plus the keys of the items now in the chapters; child items
        // are not included.
        return PosDataQuery.loadStaffPerformance(chapterNames, allKeys);
    }
}
