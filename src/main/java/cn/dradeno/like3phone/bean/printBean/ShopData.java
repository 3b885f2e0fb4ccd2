package cn.dradeno.like3phone.bean.printBean;

/**
 * The shop part of a receipt, read by PosDataQuery.getShop. No field is read by the app itself.
 */
public class ShopData {
}
