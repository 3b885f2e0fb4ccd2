// Hand-written in place of the Lakala cloud POS SDK's PrintItemObj: one line of text for the
// device printer, with its font size (8, 16 or 24) and weight.
package com.lkl.cloudpos.aidl.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class PrintItemObj implements Parcelable {
    private String text;
    private int fontSize = 8;
    private boolean isBold;

    public PrintItemObj(String text) {
        this.text = text;
    }

    public PrintItemObj(String text, int fontSize) {
        this.text = text;
        this.fontSize = fontSize;
    }

    public PrintItemObj(String text, int fontSize, boolean isBold) {
        this.text = text;
        this.fontSize = fontSize;
        this.isBold = isBold;
    }

    protected PrintItemObj(Parcel in) {
        text = in.readString();
        fontSize = in.readInt();
        isBold = in.readInt() != 0;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(fontSize);
        dest.writeInt(isBold ? 1 : 0);
    }

    public static final Creator<PrintItemObj> CREATOR = new Creator<PrintItemObj>() {
        @Override
        public PrintItemObj createFromParcel(Parcel in) {
            return new PrintItemObj(in);
        }

        @Override
        public PrintItemObj[] newArray(int size) {
            return new PrintItemObj[size];
        }
    };
}
