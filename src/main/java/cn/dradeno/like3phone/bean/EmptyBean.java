/*
 * Declares a class with no fields or methods.
 */
package cn.dradeno.like3phone.bean;

public class EmptyBean {

}
