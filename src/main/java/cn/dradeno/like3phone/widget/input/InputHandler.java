/*
 * Validates entered text, then receives it once validation passes.
 */
package cn.dradeno.like3phone.widget.input;

/**
 * input handler
 */
public interface InputHandler {
    boolean validate(String text);

    void submit(String text);
}
