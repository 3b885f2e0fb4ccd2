/*
 * Generic one-method consumer; accept receives a single value of type E.
 */
package cn.dradeno.like3phone.callback;

interface Callback<E> {

    void accept(E data);
}
