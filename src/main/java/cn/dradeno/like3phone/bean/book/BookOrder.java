/*
 * Places an order at a table. Each instance ties the order id and shop to one table's id and name,
 * and carries the order's BookDetail as option. createFrom builds a further placement of an
 * existing one at another table, reading that table's label and remark from an Order.
 */
package cn.dradeno.like3phone.bean.book;

import java.io.Serializable;

import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.helper.RandomStrings;

/**
 * One order_position row: an order seated at a table, with the order itself as option.
 */
public class BookOrder implements Serializable {
    private String name;                // id
    private String code;                // orders_id
    private int count;                  // shop_id
    private String detail;              // position_name
    private String label;               // position_id, the table id
    private int quantity;               // sequences
    private BookDetail option;

    /**
     * A new position (fresh id) of source's order at the given table.
     */
    public static BookOrder createFrom(Order table, BookOrder source) {
        // Both table and source are dereferenced at once, so a null for either throws
        // NullPointerException before anything is returned.
        BookOrder position = new BookOrder();
        // The copy gets a new id from RandomStrings rather than reusing source's id; the order id
        // in code is what links it back to the same order.
        position.name = RandomStrings.randomString();
        position.code = source.code;
        position.count = source.count;
        position.detail = table.getRemark();
        position.label = table.getLabel();
        // quantity restarts at 1 whatever source held, so a placement with quantity 3 yields a
        // copy with 1.
        position.quantity = 1;
        // option is shared, not copied: edits to the BookDetail through either placement show in
        // both.
        position.option = source.option;
        return position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public BookDetail getOption() {
        return option;
    }

    public void setOption(BookDetail option) {
        this.option = option;
    }
}
