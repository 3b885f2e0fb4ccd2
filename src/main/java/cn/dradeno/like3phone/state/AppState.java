/*
 * Holds shared app data in one lazily created instance: lists, maps, config objects, flags and
 * ints that screens read and replace. getInstance builds the instance on its first call and
 * reset() drops it, so the next call starts again from the field defaults. After the plain getters
 * and setters, a second block reaches the same fields under other names, so one field often has
 * several accessors and a write through any of them is seen through all. Getters hand out the
 * stored collections themselves, so changing a returned list or map changes shared state.
 */
package cn.dradeno.like3phone.state;

import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.book.ShelfGroup;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.PriceRange;
import cn.dradeno.like3phone.bean.PrinterStatus;
import cn.dradeno.like3phone.bean.Credentials;
import cn.dradeno.like3phone.bean.printBean.ShopData;
import cn.dradeno.like3phone.bean.ScanSettings;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.slot.SlotSchedule;
import cn.dradeno.like3phone.print.PrintCellInfo;
import cn.dradeno.like3phone.shopconfig.ConfigItem;
import cn.dradeno.like3phone.shopconfig.ShopConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * app 状态信息
 */
public class AppState {

    /**
     * Also read and written as categories, through getCategories and setCategories.
     */
    private List<Filter> items = new ArrayList<Filter>();

    /**
     * Also read by getListings and written by setSpecs; cacheSpecs writes goodsItems instead.
     */
    private List<Listing> groups = new ArrayList<Listing>();

    /**
     * Also reached through getQuoteMap and setOptions.
     */
    private Map<String, List<Quote>> itemsByKey = new HashMap<String, List<Quote>> ();

    /**
     * Also read by getStaff and getDeviceInfo and written by setStaff.
     */
    private DeviceInfo account = new DeviceInfo();

    /**
     * Starts empty; getOrderId returns this same value.
     */
    private String sessionId = "";

    /**
     * Also read by getMenuItems and written by setOrderReasons.
     */
    private List<AppSettings> cartItems = new ArrayList<AppSettings> ();

    /**
     * Also read by getRefuseReasons and written by setRefundReasons.
     */
    private List<AppSettings> secondaryItems = new ArrayList<AppSettings> ();

    /**
     * Also read by getReturnReasons and getReasons, and written by setReturnReasons.
     */
    private List<AppSettings> extraItems = new ArrayList<AppSettings> ();

    /**
     * Also reached through getGoodsPrinters and setGoodsPrinters.
     */
    private List<PrintCellInfo> printJobs = new ArrayList<PrintCellInfo>();

    /**
     * Starts empty; reached only through getLastCode and setLastCode.
     */
    private String lastCode = "";

    /**
     * Starts true; also read by isAutoRefresh and written by setReturnAuthority.
     */
    private boolean enabled = true;

    /**
     * Also read by getBoardInfo and getLastResponse, and written by setBoardInfo.
     */
    private cn.dradeno.rpc.model.Response2 config = new cn.dradeno.rpc.model.Response2();

    /**
     * Starts as an empty ShopData; reached only through getShopData and setShopData.
     */
    private ShopData shopData = new ShopData();

    /**
     * Also read by getShelfGroups and written by setOrderTagGroups.
     */
    private List<ShelfGroup> discounts = new ArrayList<ShelfGroup>();

    /**
     * Written by setOrderFlow as well as setPageIndex; only getPageIndex reads it.
     */
    private int pageIndex = 0;

    /**
     * Read by getConfirmMode and written by setPlaceStyle, besides its own getter and setter.
     */
    private int pageCount = 0;

    /**
     * Also written by setPaymentMethods; only getReceipts reads it.
     */
    private List<PrinterStatus> receipts = new ArrayList<PrinterStatus>();

    /**
     * Also read by getPrintConfigs and written by setPrintTemplates.
     */
    private List<ScanSettings> payments = new ArrayList<ScanSettings>();

    /**
     * Starts as an empty Credentials; reached only through getSummary and setSummary.
     */
    private Credentials summary = new Credentials();

    /**
     * Also written by setSpecialSkus.
     */
    private List<PriceRange> coupons = new ArrayList<PriceRange>();

    /**
     * Starts empty; also written by setMasterProfile, which has no matching alias getter.
     */
    private String shopNote = "";

    /**
     * Null until set; read by getWorkTime, getSlotManager and getSlotSchedule, and written by
     * setTimeSlots.
     */
    private SlotSchedule printer;

    /**
     * Starts false; also read by isAllowExchange and written by setAllowExchange.
     */
    private boolean loaded;

    /**
     * Null until set; read by getShopSettings, getShopSetting and getBusinessConfig, and written
     * by setSoldoutResumeTime.
     */
    private ShopConfig cache = null;

    /**
     * Also read by getTimeSlots and getConfigItems, and written by setTimeSlotList.
     */
    private List<ConfigItem> tags = new ArrayList<ConfigItem>();

    /**
     * Also read by getRequestCodes and written by setIntelligentStallGoodsIds.
     */
    private List<String> keys = new ArrayList<String>();

    /**
     * Starts at 150002; also read by getKeyboardOption and written by setSearchType.
     */
    private int requestCode = 150002;

    /**
     * Also returned by counts() and written by setStaffRights.
     */
    private Map<String, List<String>> aliases = new HashMap<String, List<String>>();

    /**
     * Reached only through getCounts and setCounts.
     */
    private Map<String, Integer> counts = new HashMap<String, Integer>();

    /**
     * Also read by getPricingMode and written by setPositionFeeMethod.
     */
    private int revision = 0;

    /**
     * Null until set; read by getSettings and getShopConfig, and written by
     * setOrderCombinedDishes. It is kept apart from cache.
     */
    private ShopConfig dataStore;

    /**
     * Has no setter, so callers fill the map returned by getGroupedItems.
     */
    private Map<String, List<Item>> groupedItems = new HashMap<String, List<Item>>();

    /**
     * Also returned by getOrderCache; with no setter, callers fill it in place.
     */
    private Map<String, BookDetail> lookup = new HashMap<String, BookDetail>();

    /**
     * Also returned by getOrderItemCache; with no setter, callers fill it in place.
     */
    private Map<String, List<Item>> orderedItems = new HashMap<String, List<Item>> ();

    /**
     * The SKUs as the menu screen last showed them, marked sold out or stopped.
     */
    private List<Listing> goodsItems = new ArrayList<Listing>();

    /**
     * Starts at 0 and has no alias accessors, as does wipeToZero.
     */
    private int closeAfterAccount;

    private int wipeToZero;


    /**
     * Null before the first getInstance call and again after reset().
     */
    private static AppState instance;
    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized AppState getInstance(){
        if	(instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Callers still holding the old instance keep using it; only later getInstance calls see the
     * fresh one.
     */
    public static synchronized void reset() {
        instance = null;
    }


    /**
     * ==============================
     * get,set方法
     * ==============================
     */
    public List<Filter> getItems() {
        return items;
    }

    public void setItems(List<Filter> items) {
        // Replaces the list, so a list obtained earlier from getItems or getCategories keeps its
        // old contents.
        this.items = items;
    }

    public List<Listing> getGroups() {
        return groups;
    }

    public void setGroups(List<Listing> groups) {
        this.groups = groups;
    }

    public Map<String, List<Quote>> getItemsByKey() {
        return itemsByKey;
    }

    public void setItemsByKey(Map<String, List<Quote>> itemsByKey) {
        this.itemsByKey = itemsByKey;
    }

    public DeviceInfo getAccount() {
        return account;
    }

    public void setAccount(DeviceInfo account) {
        this.account = account;
    }

    public void setLoaded(boolean loaded){
        this.loaded = loaded;
    }
    public boolean isLoaded(){
        return loaded;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<AppSettings> getCartItems() {
        return cartItems;
    }

    public void setCartItems(List<AppSettings> cartItems) {
        this.cartItems = cartItems;
    }

    public List<AppSettings> getSecondaryItems() {
        return secondaryItems;
    }

    public void setSecondaryItems(List<AppSettings> secondaryItems) {
        this.secondaryItems = secondaryItems;
    }

    public List<AppSettings> getExtraItems() {
        return extraItems;
    }

    public void setExtraItems(List<AppSettings> extraItems) {
        this.extraItems = extraItems;
    }

    public List<PrintCellInfo> getPrintJobs() {
        return printJobs;
    }

    public void setPrintJobs(List<PrintCellInfo> printJobs) {
        this.printJobs = printJobs;
    }

    public String getLastCode() {
        return lastCode;
    }

    public void setLastCode(String lastCode) {
        this.lastCode = lastCode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public cn.dradeno.rpc.model.Response2 getConfig() {
        return config;
    }

    public void setConfig(cn.dradeno.rpc.model.Response2 config) {
        this.config = config;
    }

    public ShopData getShopData() {
        return shopData;
    }

    public void setShopData(ShopData shopData) {
        this.shopData = shopData;
    }

    public List<ShelfGroup> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(List<ShelfGroup> discounts) {
        this.discounts = discounts;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public List<PrinterStatus> getReceipts() {
        return receipts;
    }

    public void setReceipts(List<PrinterStatus> receipts) {
        this.receipts = receipts;
    }

    public List<ScanSettings> getPayments() {
        return payments;
    }

    public void setPayments(List<ScanSettings> payments) {
        this.payments = payments;
    }

    public Credentials getSummary() {
        return summary;
    }

    public void setSummary(Credentials summary) {
        this.summary = summary;
    }

    public List<PriceRange> getCoupons() {
        return coupons;
    }

    public void setCoupons(List<PriceRange> coupons) {
        this.coupons = coupons;
    }

    public String getShopNote() {
        return shopNote;
    }

    public void setShopNote(String shopNote) {
        this.shopNote = shopNote;
    }

    public SlotSchedule getPrinter() {
        return printer;
    }

    public void setPrinter(SlotSchedule printer) {
        this.printer = printer;
    }

    public ShopConfig getCache() {
        return cache;
    }

    public void setCache(ShopConfig cache) {
        this.cache = cache;
    }

    public List<ConfigItem> getTags() {
        return tags;
    }

    public void setTags(List<ConfigItem> tags) {
        this.tags = tags;
    }

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public Map<String, List<String>> getAliases() {
        return aliases;
    }

    public void setAliases(Map<String, List<String>> aliases) {
        this.aliases = aliases;
    }

    public Map<String, Integer> getCounts() {
        return counts;
    }

    public void setCounts(Map<String, Integer> counts) {
        this.counts = counts;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public ShopConfig getDataStore() {
        return dataStore;
    }

    public void setDataStore(ShopConfig dataStore) {
        this.dataStore = dataStore;
    }

    public Map<String, List<Item>> getGroupedItems() {
        return groupedItems;
    }

    public Map<String, BookDetail> getLookup(){
        return lookup;
    }

    public Map<String, List<Item>> getOrderedItems(){
        return orderedItems;
    }

    /**
     * ==============================
     * The names the screens use, each on the field that holds its value
     * ==============================
     */
    public List<Filter> getCategories() {
        return items;
    }

    public void setCategories(List<Filter> categories) {
        this.items = categories;
    }

    public List<Listing> getListings() {
        return groups;
    }

    public void setSpecs(List<Listing> specs) {
        this.groups = specs;
    }

    public List<Listing> getGoodsItems() {
        return goodsItems;
    }

    /**
     * Writes goodsItems, not groups, so setSpecs and cacheSpecs keep separate lists.
     */
    public void cacheSpecs(List<Listing> specs) {
        this.goodsItems = specs;
    }

    public Map<String, List<Quote>> getQuoteMap() {
        return itemsByKey;
    }

    public void setOptions(Map<String, List<Quote>> options) {
        this.itemsByKey = options;
    }

    public DeviceInfo getStaff() {
        return account;
    }

    public DeviceInfo getDeviceInfo() {
        return account;
    }

    public void setStaff(DeviceInfo staff) {
        this.account = staff;
    }

    public boolean isAllowExchange() {
        return loaded;
    }

    public void setAllowExchange(boolean allowExchange) {
        this.loaded = allowExchange;
    }

    /**
     * Whether this staff may return dishes: allowed unless the load takes it away.
     */
    public boolean isAutoRefresh() {
        // Returns enabled, the same flag isEnabled reads.
        return enabled;
    }

    public void setReturnAuthority(boolean returnAuthority) {
        this.enabled = returnAuthority;
    }

    public List<AppSettings> getMenuItems() {
        return cartItems;
    }

    public void setOrderReasons(List<AppSettings> reasons) {
        this.cartItems = reasons;
    }

    public List<AppSettings> getRefuseReasons() {
        return secondaryItems;
    }

    public void setRefundReasons(List<AppSettings> reasons) {
        this.secondaryItems = reasons;
    }

    public List<AppSettings> getReturnReasons() {
        return extraItems;
    }

    public List<AppSettings> getReasons() {
        return extraItems;
    }

    public void setReturnReasons(List<AppSettings> reasons) {
        this.extraItems = reasons;
    }

    public Map<String, List<Item>> getOrderItemCache() {
        return orderedItems;
    }

    public Map<String, BookDetail> getOrderCache() {
        return lookup;
    }

    public cn.dradeno.rpc.model.Response2 getBoardInfo() {
        return config;
    }

    public cn.dradeno.rpc.model.Response2 getLastResponse() {
        return config;
    }

    public void setBoardInfo(cn.dradeno.rpc.model.Response2 boardInfo) {
        this.config = boardInfo;
    }

    public SlotSchedule getWorkTime() {
        return printer;
    }

    public SlotSchedule getSlotManager() {
        return printer;
    }

    public SlotSchedule getSlotSchedule() {
        return printer;
    }

    public void setTimeSlots(SlotSchedule schedule) {
        this.printer = schedule;
    }

    public List<ConfigItem> getTimeSlots() {
        return tags;
    }

    public List<ConfigItem> getConfigItems() {
        return tags;
    }

    public void setTimeSlotList(List<ConfigItem> slots) {
        this.tags = slots;
    }

    public List<String> getRequestCodes() {
        return keys;
    }

    public void setIntelligentStallGoodsIds(List<String> goodsIds) {
        this.keys = goodsIds;
    }

    /**
     * Returns aliases, not the counts field that getCounts reads.
     */
    public Map<String, List<String>> counts() {
        return aliases;
    }

    public void setStaffRights(Map<String, List<String>> rights) {
        this.aliases = rights;
    }

    public List<PrintCellInfo> getGoodsPrinters() {
        return printJobs;
    }

    public void setGoodsPrinters(List<PrintCellInfo> goodsPrinters) {
        this.printJobs = goodsPrinters;
    }

    public List<ScanSettings> getPrintConfigs() {
        return payments;
    }

    public void setPrintTemplates(List<ScanSettings> templates) {
        this.payments = templates;
    }

    public void setPaymentMethods(List<PrinterStatus> methods) {
        this.receipts = methods;
    }

    public void setSpecialSkus(List<PriceRange> skus) {
        this.coupons = skus;
    }

    public List<ShelfGroup> getShelfGroups() {
        return discounts;
    }

    public void setOrderTagGroups(List<ShelfGroup> tagGroups) {
        this.discounts = tagGroups;
    }

    public ShopConfig getShopSettings() {
        return cache;
    }

    public ShopConfig getShopSetting() {
        return cache;
    }

    public ShopConfig getBusinessConfig() {
        return cache;
    }

    public void setSoldoutResumeTime(ShopConfig soldResumeTime) {
        this.cache = soldResumeTime;
    }

    public ShopConfig getSettings() {
        return dataStore;
    }

    public ShopConfig getShopConfig() {
        return dataStore;
    }

    public void setOrderCombinedDishes(ShopConfig combinedDishes) {
        this.dataStore = combinedDishes;
    }

    public int getKeyboardOption() {
        return requestCode;
    }

    public void setSearchType(int searchType) {
        this.requestCode = searchType;
    }

    /**
     * 1 when a placed order is confirmed at once, else it waits for confirming.
     */
    public int getConfirmMode() {
        // Reads pageCount, which setPlaceStyle writes; setOrderFlow writes pageIndex instead.
        return pageCount;
    }

    public void setOrderFlow(int orderFlow) {
        this.pageIndex = orderFlow;
    }

    public int getPricingMode() {
        return revision;
    }

    public void setPositionFeeMethod(int method) {
        this.revision = method;
    }

    public void setPlaceStyle(int ackAtOnce) {
        // Writes pageCount, which getConfirmMode and getPageCount read back.
        this.pageCount = ackAtOnce;
    }

    public int getCloseAfterAccount() {
        return closeAfterAccount;
    }

    public void setCloseAfterAccount(int closeAfterAccount) {
        this.closeAfterAccount = closeAfterAccount;
    }

    public int getWipeToZero() {
        return wipeToZero;
    }

    public void setWipeToZero(int wipeToZero) {
        this.wipeToZero = wipeToZero;
    }

    public void setMasterProfile(String profile) {
        this.shopNote = profile;
    }

    public String getOrderId() {
        return sessionId;
    }
}
