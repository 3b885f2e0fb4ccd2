/*
 * Five constant two-element arrays whose first values rise by 10, from 30 to 70.
 */
package cn.dradeno.like3phone.helper;

public class Presets {

    public static final int[] sizeA = {30, 20};

    public static final int[] sizeB = {40, 30};

    public static final int[] sizeC = {50, 40};

    public static final int[] sizeD = {60, 40};

    public static final int[] sizeE = {70, 50};
}
