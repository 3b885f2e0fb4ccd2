/*
 * Holds a cell's text and extra string, which can be read back, and a label and font size, which
 * here are only set.
 */
package cn.dradeno.like3phone.print;

public class PrintCellInfo {
    private String text;
    private String extra;
    // 标签
    private String label;
    // 字体大小
    private int fontSize;


    public void setLabel(String label) {
        this.label = label;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
