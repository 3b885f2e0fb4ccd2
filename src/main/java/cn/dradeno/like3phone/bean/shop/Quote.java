package cn.dradeno.like3phone.bean.shop;

import java.io.Serializable;

/**
 * One option of a spec. symbol is the option id, source its name, bid its extra charge, currency
 * its group ("" for none). volume 1 marks a default option; closed is true when it is selected.
 */
public class Quote implements Serializable {
    private String symbol;
    private String source;
    private double bid;
    /**
     * Starts as "" for no group rather than null, though setCurrency can still store null.
     */
    private String currency = "";
    private int volume;
    private boolean closed;

    /**
     * Package-private, so only classes of this package can copy an option. Listing.copy calls it
     * for each option.
     */
    Quote copy() {
        Quote quote = new Quote();
        quote.symbol = symbol;
        quote.source = source;
        quote.bid = bid;
        quote.currency = currency;
        quote.volume = volume;
        quote.closed = closed;
        return quote;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public double getBid() {
        return bid;
    }

    public void setBid(double bid) {
        this.bid = bid;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean getClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
