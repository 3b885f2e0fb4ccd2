package cn.dradeno.like3phone.bean.printBean;

/**
 * The shop part of a receipt, read by PosDataQuery.getShop: the templates print {shop.name}.
 */
public class ShopData {
    /**
     * The value printed for {shop.name}; it is null until set.
     */
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
