/*
 * Holds one order as a plain serializable bean. Its scalar fields each stand for a column, named
 * in the comment beside it. Two child lists hang off it: chapters with the order's GoodsBase
 * rounds, and reviews with its Section taggings. GoodsBase and Section both implement
 * Serializable, so the rounds, their items and the taggings go inside a serialized BookDetail. No
 * method checks or converts a value: every getter returns the stored field, and the list getters
 * return the live lists.
 */
package cn.dradeno.like3phone.bean.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cn.dradeno.like3phone.bean.DeviceInfo;

/**
 * One orders row with its rounds (chapters) and tags (reviews).
 */
public class BookDetail implements Serializable {
    private String summary;             // id
    private int rank;                   // shop_id
    private String note;                // order_num
    private int total;                  // order_type: 10 booking, 11, 12
    private int depth;                  // order_src
    private String subtitle;            // order_sub_src
    private int year;                   // heads
    /**
     * The time fields volume, height, weight and width hold whole seconds in an int. Widen to long
     * before turning one into milliseconds: 1,700,000,000 * 1000 overflows int, while
     * 1,700,000,000L * 1000 does not.
     */
    private int volume;                 // create_time, seconds
    private int height;                 // order_date, seconds
    private int copies;                 // service_time_slot
    private String author;              // cust_name
    private String publisher;           // mobile
    private String code;                // remark
    private int pageCount;              // status, 99 = invalid
    private double rating;              // total
    private double price;               // amount
    private String title;               // ext_order_num
    private String language;            // member_id
    private String genre;               // serial number printed on tickets
    private String edition;             // matched against an area name
    private int weight;                 // booking time, seconds
    private int width;                  // close_time, seconds
    private boolean available;
    private boolean reserved;
    /**
     * cover stays null until setCover is called; nothing in this class fills it.
     */
    private DeviceInfo cover;           // the staff who opened it
    /**
     * chapters is created with the object and has no setter, so it is never null. Rounds are added
     * through the list that getChapters returns.
     */
    private List<GoodsBase> chapters = new ArrayList<>();
    /**
     * reviews starts as an empty list, but setReviews may replace it with any list, null included,
     * and getReviews then returns that value.
     */
    private List<Section> reviews = new ArrayList<>();

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean getAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean getReserved() {
        return reserved;
    }

    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    public DeviceInfo getCover() {
        return cover;
    }

    public void setCover(DeviceInfo cover) {
        this.cover = cover;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing rounds through it changes
     * this order.
     */
    public List<GoodsBase> getChapters() {
        return chapters;
    }

    /**
     * Hands out the live list, like getChapters. A later setReviews swaps in another list, so
     * references taken earlier stop reflecting this order.
     */
    public List<Section> getReviews() {
        return reviews;
    }

    /**
     * Keeps the given list without copying it, so from then on the caller and this order share the
     * same list.
     */
    public void setReviews(List<Section> reviews) {
        this.reviews = reviews;
    }
}
