package cn.dradeno.like3phone.bean.printBean;

/**
 * One payment line of a receipt. Nothing fills it yet.
 */
public class PaymentData {
}
