package cn.dradeno.like3phone.bean.book;

/**
 * A separator row (level 1) in the order list.
 */
public class EmptyItem extends Item {
}
