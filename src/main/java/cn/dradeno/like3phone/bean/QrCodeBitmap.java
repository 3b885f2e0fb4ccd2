package cn.dradeno.like3phone.bean;

import android.graphics.Bitmap;

/**
 * Renders content as a QR code bitmap, 350 x 350 by default, or as the code of another format.
 * margin is only reported by its getter and not passed to the writer.
 */
public class QrCodeBitmap {
    private int width = 350;
    private int height = 350;
    private int margin = 0;
    private String content;
    private Bitmap bitmap;
    private com.google.zxing.BarcodeFormat format = com.google.zxing.BarcodeFormat.QR_CODE;

    public QrCodeBitmap() {
    }

    public QrCodeBitmap(com.google.zxing.BarcodeFormat format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getMargin() {
        return this.margin;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Encoding failure is only printed; the method then returns the previous bitmap, null on first
     * call. Null content is not checked here.
     */
    public android.graphics.Bitmap toBitmap() {
        int i = 0;
        com.google.zxing.Writer writer = new com.google.zxing.MultiFormatWriter();
        try {
            com.google.zxing.common.BitMatrix matrix = writer.encode(this.content, this.format, this.width, this.height);
            // ARGB_8888 so setPixel values keep full colour; the bitmap is replaced on every call.
            this.bitmap = android.graphics.Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            int i2 = 0;
            while (i2 < this.width) {
                while (i < this.height) {
                    // set modules are drawn black, the rest white
                    this.bitmap.setPixel(i2, i, matrix.get(i2, i) ? -16777216 : -1);
                    i++;
                }
                // Row index is reset for each column; the loop walks column by column over width x
                // height pixels.
                i = 0;
                i2++;
            }
        } catch (com.google.zxing.WriterException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return this.bitmap;
    }

    public void setContent(String str) {
        this.content = str;
    }
}
