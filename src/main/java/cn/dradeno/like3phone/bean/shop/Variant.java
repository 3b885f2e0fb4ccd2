package cn.dradeno.like3phone.bean.shop;

import java.util.ArrayList;
import java.util.List;

/**
 * A combo section. stock 0 means every attribute is included; otherwise stock is how many are
 * chosen, and alternatives holds the chosen lines.
 */
public class Variant {
    private String size;
    /**
     * Example: stock 2 means two lines are chosen into alternatives. Stock 0 takes every attribute
     * and needs no choice.
     */
    private int stock;
    private List<CartLine> attributes = new ArrayList<>();
    private List<CartLine> alternatives = new ArrayList<>();

    /**
     * A deep copy, with copies of the lines.
     */
    public Variant copy() {
        Variant variant = new Variant();
        variant.size = size;
        variant.stock = stock;
        // The lines and their goods are copied, so choices made on the copy leave the original
        // section unchanged.
        for (CartLine line : attributes) {
            variant.attributes.add(line.copy());
        }
        for (CartLine line : alternatives) {
            variant.alternatives.add(line.copy());
        }
        return variant;
    }

    /**
     * The section name.
     */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public List<CartLine> getAttributes() {
        return attributes;
    }

    public List<CartLine> getAlternatives() {
        return alternatives;
    }
}
