/*
 * Builds the shop's browsable catalogue for the current business day. It copies the category tree
 * from AppState, keeping only categories and items whose time slot is open, and copies every
 * listing into specBeans. computeDayStart must run before the sold-out query, because that query
 * uses the stored startTimeSeconds. linkSpecGoods then joins the copied listings to the copied
 * items, setting bundle attachments and availability and, through updateSectionState, product
 * availability. Stock rows then overwrite listing sizes, bundles with no attachments are dropped
 * and empty categories are removed; fillSpecBeans repeats only the listing part, reusing the last
 * startTimeSeconds.
 */
package cn.dradeno.like3phone.helper;

import cn.dradeno.like3phone.bean.Option;
import cn.dradeno.like3phone.bean.Surcharge;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.CartLine;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.bean.shop.Variant;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.shopconfig.ConfigItem;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.slot.SlotStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryGoodsLoader {
    /**
     * Epoch seconds of the current business day's start, written by computeDayStart and read by
     * both loaders; it is static, so all calls share it, and it stays 0 until computeDayStart
     * first runs.
     */
    private static int startTimeSeconds;

    public CategoryGoodsLoader() {
        super();
    }

    /**
     * Fills the two caller-owned lists in place; both are cleared first, so a second call replaces
     * their contents rather than appending. shopId is only passed on to computeDayStart.
     */
    public static void loadCategoryGoods(List<Filter> filters, List<Listing> specBeans, int shopId, FileLogger logger) {
        logger.appendLine("------------------------------");
        logger.appendLine("start loadCategoryGoods " + System.currentTimeMillis());
        specBeans.clear();
        filters.clear();
        computeDayStart(shopId);
        logger.appendLine("loadShopConfigs " + System.currentTimeMillis());

        List<Filter> categories = AppState.getInstance().getCategories();
        List<Listing> listings = AppState.getInstance().getListings();
        List<String> specNames = new ArrayList<>();
        // Collects each distinct name2 once so the flag and stock queries get no duplicates; using
        // contains on a list makes this pass quadratic in the number of listings.
        for(Listing s : listings) {
            String specName = s.getName2();
            if(!specNames.contains(specName)) {
                specNames.add(specName);
            }
        }
        Map<String, Listing> specs = PosDataQuery.loadSkuTraceFlags(specNames);
        // The featured and stop-sold flags are written onto the shared AppState listings before
        // they are copied further down, so the copies in specBeans carry them too; a listing whose
        // name2 has no row keeps its old flags.
        for(Listing listing : listings) {
            if(specs.containsKey(listing.getName2())) {
                Listing sp = specs.get(listing.getName2());
                listing.setFeatured(sp.getFeatured());
                listing.setStopSold(sp.getStopSold());
            }
        }

        Map<String, List<Quote>> filterList = AppState.getInstance().getQuoteMap();
        // Queried from startTimeSeconds, which computeDayStart set above; moving this before that
        // call would query with the previous value, or 0 on the first run.
        Map<String, Option> statsMap = PosDataQuery.loadSoldOutSkus(startTimeSeconds);

        logger.appendLine("loadAllSoldCountDown " + System.currentTimeMillis());
        SlotStatus workStatus = AppState.getInstance().getWorkTime().getCurrentStatus();
        logger.appendLine("isWorkTime " + workStatus.isSwitchOn());

        List<ConfigItem> slots = AppState.getInstance().getTimeSlots();
        logger.appendLine("queryAllTimeSlot " + System.currentTimeMillis());
        // Each category is rebuilt as a new Filter whose items come from copy(), and every later
        // step works on this new filters list rather than on the AppState categories.
        for(Filter item1 : categories) {
            Filter item2 = new Filter();
            item2.setKey(item1.getKey());
            item2.setLabel(item1.getLabel());
            item2.setMode(item1.getMode());
            item2.setActive(item1.getActive());
            List<Listable> dataList = item1.getOptions();

            // A category whose key is blocked by a time slot is skipped whole, items included, so
            // it never reaches filters.
            if(!isTimeSlotAvailable(item1.getKey(), slots, TimeUtil.getWeekDay(), workStatus)) {
                continue;
            }

            for(Listable item3 : dataList) {
                // Bundle2 items are matched against slots by description, every other item by
                // code; an item that is not a Bundle2 must be a Product, since it is cast to one.
                if(item3 instanceof Bundle2) {
                    if(isTimeSlotAvailable(item3.getDescription(), slots, TimeUtil.getWeekDay(), workStatus)) {
                        item2.getOptions().add(((Bundle2) item3).copy());
                    }
                }
                else if(isTimeSlotAvailable(item3.getCode(), slots, TimeUtil.getWeekDay(), workStatus)) {
                    item2.getOptions().add(((Product) item3).copy());
                }
            }

            filters.add(item2);
        }

        logger.appendLine("start clone specBean time = " + System.currentTimeMillis() + " size = " + listings.size());
        // specBeans gets a copy of each listing in AppState order, so the per-day size, pricing
        // and filter values set below land on the copies.
        for(Listing spec : listings) {
            specBeans.add(spec.copy());
        }
        logger.appendLine("end clone specBean time = " + System.currentTimeMillis());
        // Must follow the copy step, because linkSpecGoods indexes specBeans and writes sold-out
        // stats onto those copies.
        linkSpecGoods(filterList, specBeans, statsMap, filters);
        // Applied after linkSpecGoods, so where a name2 has a stock row its price replaces the
        // sold-out count stored in size; names without a row keep the count or Integer.MIN_VALUE.
        Map<String, Surcharge> surcharges = PosDataQuery.loadSkuStockInfo(specNames);
        for(Listing spec : specBeans) {
            String specName = spec.getName2();
            if(surcharges.containsKey(specName)) {
                spec.setModel(surcharges.get(specName).getName());
                spec.setSize(surcharges.get(specName).getPrice());
                spec.setSizeLabel(surcharges.get(specName).getNote());
            }
        }

        // Runs after linking because that is where bundle attachments are filled; removals are
        // collected first so the option list is not changed while it is being iterated.
        for(Filter flt : filters) {
            List<Listable> products = flt.getOptions();
            List<Listable> toRemove = new ArrayList<>();
            for(Listable prod : products) {
                if (prod instanceof Bundle2) {
                    Bundle2 bundle = (Bundle2) prod;
                    if(bundle.getAttachments() == null || bundle.getAttachments().isEmpty()) {
                        toRemove.add(prod);
                    }
                }
            }
            if (!toRemove.isEmpty()) {
                products.removeAll(toRemove);
            }
        }

        // Checked after the bundle pruning so a category emptied by it is dropped too; e.g. a
        // category holding only two Bundle2 items without attachments ends with no options and is
        // removed.
        List<Filter> filterToRemove = new ArrayList<>();
        for(Filter flt : filters) {
            List<Listable> products = flt.getOptions();
            if(products == null || products.isEmpty()) {
                filterToRemove.add(flt);
            }
        }
        if (!filterToRemove.isEmpty()) {
            filters.removeAll(filterToRemove);
        }
        logger.appendLine("end loadCategoryGoods " + System.currentTimeMillis());
        logger.appendLine("------------------------------");
    }

    /**
     * Like loadCategoryGoods, the sold-out stats are written onto the copies in specBeans, not
     * the AppState listings themselves. This uses the startTimeSeconds from the last
     * computeDayStart call, which is 0 if it never ran.
     */
    public static void fillSpecBeans(List<Listing> specBeans) {
        // Appends to specBeans and does not clear it first, unlike loadCategoryGoods.
        List<Listing> botSpecs = AppState.getInstance().getListings();
        for(Listing spec : botSpecs) {
            specBeans.add(spec.copy());
        }

        Map<String, Option> statsMap = PosDataQuery.loadSoldOutSkus(startTimeSeconds);

        for(Listing spec : specBeans) {
            String specKey = spec.getName2();
            if (statsMap.containsKey(specKey)) {
                Option ss = statsMap.get(specKey);
                spec.setPricing(ss.getName());
                spec.setSize(ss.getCount());
            }
            else {
                // Integer.MIN_VALUE marks a listing that has no sold-out row, the same marker
                // linkSpecGoods uses.
                spec.setSize(Integer.MIN_VALUE);
            }
        }

        // Names are gathered from the copies after the stats pass and de-duplicated the same way
        // as in loadCategoryGoods.
        List<String> specNames = new ArrayList<>();
        for(Listing listing : specBeans) {
            String specName = listing.getName2();
            if(!specNames.contains(specName)) {
                specNames.add(specName);
            }
        }

        // As in loadCategoryGoods, a stock row's price overwrites the size set by the stats pass
        // just above.
        Map<String, Surcharge> surMap = PosDataQuery.loadSkuStockInfo(specNames);
        for(Listing spec : specBeans) {
            String specName = spec.getName2();
            if(surMap.containsKey(specName)) {
                spec.setModel(surMap.get(specName).getName());
                spec.setSize(surMap.get(specName).getPrice());
                spec.setSizeLabel(surMap.get(specName).getNote());
            }
        }
    }

    /**
     * Joins the copied listings to the catalogue items: stats and quote lists go onto each
     * listing, listings are grouped by summary for single items and found by name2 for bundle cart
     * lines, and availability then flows from listings to bundles and from bundles to products.
     * The parameter named products holds the categories.
     */
    private static void linkSpecGoods(Map<String, List<Quote>> filterList, List<Listing> specBeans, Map<String, Option> stats, List<Filter> products) {
        Map<String, List<Listing>> pvMap = new HashMap<>(specBeans.size());
        Map<String, Listing> nameMap = new HashMap<>(specBeans.size());
        for(Listing spec : specBeans) {
            // A listing with a stats row takes the row's name as pricing and its count as size; a
            // listing without one gets Integer.MIN_VALUE in size.
            if (stats.containsKey(spec.getName2())) {
                Option o = stats.get(spec.getName2());
                spec.setPricing(o.getName());
                spec.setSize(o.getCount());
            }
            else {
                spec.setSize(Integer.MIN_VALUE);
            }

            // Quote lists are keyed by spec id, so every listing sharing a spec id receives the
            // same list object, and later changes to its quotes show on all of them.
            if(filterList.containsKey(spec.getSpecId())) {
                spec.setFilters(filterList.get(spec.getSpecId()));
            }
        }

        for(Listing be : specBeans) {
            // Specs are grouped by summary for single items and indexed by SKU id for bundle lines,
            // whose size is the SKU id they stand for (indexed by spec id, which SKUs share, every
            // line of a spec linked the last SKU of that spec).
            if(pvMap.containsKey(be.getSummary())) {
                pvMap.get(be.getSummary()).add(be);
            } else {
                List<Listing> pv = new ArrayList<>();
                pv.add(be);
                pvMap.put(be.getSummary(), pv);
            }
            // When several listings share a name2, the last one in specBeans keeps this entry.
            nameMap.put(be.getName2(), be);
        }

        List<Listable> singleOptions = new ArrayList<>();
        List<Listable> bundleOptions = new ArrayList<>();
        // A category's mode decides where all of its options go (30 to bundles, 20 or 10 to
        // singles); any other mode sorts option by option on getLimit with the same values, and
        // options matching none are never linked.
        for(Filter filter : products) {
            if(filter.getMode() == 30) {
                bundleOptions.addAll(filter.getOptions());
                continue;
            }
            if (filter.getMode() == 20 || filter.getMode() == 10) {
                singleOptions.addAll(filter.getOptions());
                continue;
            }

            List<Listable> options = filter.getOptions();
            for(Listable lib : options) {
                if(lib.getLimit() == 30) {
                    bundleOptions.add(lib);
                } else if(lib.getLimit() == 20 || lib.getLimit() == 10) {
                    singleOptions.add(lib);
                }
            }
        }

        // 一旦出现过关闭的主规格，该标记对后续商品继续有效
        boolean hasClosedMain = false;
        for(Listable op : singleOptions) {
            // Only options whose code matches a summary group are cast to Bundle2, so unmatched
            // single options may be any Listable.
            if(pvMap.containsKey(op.getCode())) {
                Bundle2 bundle = (Bundle2)op;
                List<Listing> specs = pvMap.get(op.getCode());
                bundle.setListings(specs);
                // Availability ends false as soon as any listing reports isValid and true if none
                // does; e.g. listings [not valid, valid] set true and then false, and an empty
                // group leaves the flag unchanged.
                for(Listing spec : specs) {
                    if(spec.isValid()) {
                        bundle.setAvailable(false);
                        break;
                    }
                    bundle.setAvailable(true);
                }
                for(Listing spec : specs) {
                    if(spec.getSpecType() == 1 && !spec.isValid()) {
                        hasClosedMain = true;
                        break;
                    }
                }
                // Once the flag is set, the first valid listing of this group and of every later
                // group is made visible; e.g. if the second group sets it, the third group's first
                // valid listing is shown even when all its type-1 listings are valid.
                if(hasClosedMain) {
                    for(Listing spec : specs) {
                        if(spec.isValid()) {
                            spec.setVisible(true);
                            break;
                        }
                    }
                }
            }
        }

        // Cart lines are taken from every variant of every bundle option, skipping null products
        // and products without variants; each variant's attributes list must not be null.
        List<CartLine> cartLines = new ArrayList<>();
        for(Listable item : bundleOptions) {
            Product prod = (Product)item;
            if(prod == null || prod.getVariants() == null) {
                continue;
            }
            for(Variant var : prod.getVariants()) {
                cartLines.addAll(var.getAttributes());
            }
        }

        // A cart line is matched to a listing by comparing its size string with name2; the line's
        // bundle gets that listing as an attachment and the inverse of isValid as its
        // availability, so a bundle shared by several lines keeps the value from the last one.
        for(CartLine cartLine : cartLines) {
            String sizeName = cartLine.getSize();
            if(!nameMap.containsKey(sizeName)) {
                continue;
            }
            Bundle2 b = cartLine.getBundle();
            Listing spec = nameMap.get(sizeName);
            if(spec == null || b == null) {
                continue;
            }
            b.setAvailable(!spec.isValid());
            b.getAttachments().add(spec);
        }

        // Only the first attachment of each bundle is checked, and its quotes with volume 1 are
        // closed; because quote lists are shared by spec id, this closes them for every listing of
        // that spec.
        for(CartLine cartLine : cartLines) {
            if(cartLine.getBundle() == null || cartLine.getBundle().getAttachments().isEmpty()) {
                continue;
            }
            Listing spec = cartLine.getBundle().getAttachments().get(0);
            List<Quote> subFilters = spec.getFilters();
            for(Quote sub : subFilters) {
                if(sub.getVolume() == 1) {
                    sub.setClosed(true);
                }
            }
        }

        // Runs last, once every bundle's availability is final, because updateSectionState reads
        // it.
        for(Listable prod : bundleOptions) {
            updateSectionState((Product)prod);
        }
    }

    /**
     * Sets a product's availability from its variants' stock and the bundles on their cart lines;
     * it only ever sets the flag, so a product that matches no rule below keeps its previous
     * value.
     */
    public static void updateSectionState(Product product) {
        boolean bundled = false;
        if(product != null && product.getVariants() != null) {
            for(Variant v : product.getVariants()) {
                if(!v.getAttributes().isEmpty()) {
                    bundled = true;
                    break;
                }
            }
        }

        // A product whose variants have no cart lines at all is simply available.
        if(!bundled && product != null) {
            product.setAvailable(true);
            return;
        }

        // An out-of-stock variant can still make the product available when one of its lines has
        // an available bundle; the labelled break stops at the first such line.
        outer:
        for(Variant v : product.getVariants()) {
            if(v.getStock() <= 0) {
                for(CartLine cart : v.getAttributes()) {
                    if(cart == null || cart.getBundle() == null) {
                        continue;
                    }
                    if(cart.getBundle().getAvailable()) {
                        product.setAvailable(true);
                        break outer;
                    }
                }
            }
        }
        // An in-stock variant sets the product available, then any unavailable bundle returns
        // false at once. A line with no bundle is skipped, as in the loop above.
        for(Variant v : product.getVariants()) {
            // E.g. variant A with stock 0 and an available bundle sets true in the loop above;
            // variant B with stock 5 and one unavailable bundle then sets true and returns with
            // false.
            if(v.getStock() <= 0) {
                continue;
            }
            product.setAvailable(true);
            for(CartLine c : v.getAttributes()) {
                if(c == null || c.getBundle() == null || c.getBundle().getAvailable()) {
                    continue;
                }
                product.setAvailable(false);
                return;
            }
        }
    }

    //计算startTimeSeconds
    private static void computeDayStart(int shopId) {
        // The shop setting is split on ':' and parsed by TimeUtil into a Calendar holding the
        // day's start time.
        String[] settings = AppState.getInstance().getShopSettings().getValue().split(":");
        Calendar dayStart = TimeUtil.parseTimeOfDay(settings);
        Calendar now = Calendar.getInstance();
        // Before the configured time, the business day began yesterday; e.g. with a start of 04:00
        // and a clock reading 02:30, startTimeSeconds becomes yesterday's 04:00 in epoch seconds.
        if(now.compareTo(dayStart) < 0) {
            dayStart.add(Calendar.DAY_OF_YEAR, -1);
            // Whole-number division: dividing by 1000.0f rounded the epoch seconds to a multiple of
            // 128, moving the day start by up to two minutes.
            startTimeSeconds = ((int)(dayStart.getTimeInMillis()/1000L));
        }
        else {
            startTimeSeconds = ((int)(dayStart.getTimeInMillis()/1000L));
            dayStart.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Returns true when no slots are configured. With the work switch on, an item is blocked only
     * by a slot whose priority equals the current slot id, whose text equals str and whose note
     * contains weekDay; with the switch off every item is blocked. str must not be null when slots
     * exist and the switch is on.
     */
    public static boolean isTimeSlotAvailable(String str, List<ConfigItem> timeSlotList, String weekDay, SlotStatus workStatus) {
        if(timeSlotList.isEmpty()) {
            return true;
        }
        if(workStatus.isSwitchOn()) {
            for(ConfigItem item : timeSlotList) {
                if (workStatus.getSlotId() == item.getPriority() &&
                        str.equals(item.getText()) &&
                        item.getNote().contains(weekDay)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }
}
