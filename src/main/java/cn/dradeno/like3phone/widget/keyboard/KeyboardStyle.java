/*
 * Key background drawable and background colour that MyKeyboard applies; zero means not applied.
 */
package cn.dradeno.like3phone.widget.keyboard;

public class KeyboardStyle {
    int keyBackground;
    int backgroundColor;
}
