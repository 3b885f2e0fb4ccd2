/*
 * Holds one process-wide PrinterStore built with the given Context. getInstance returns null
 * before init, and each init call replaces the held instance.
 */
package cn.dradeno.like3phone.helper;

import android.content.Context;

public class PrinterStore {

    private static PrinterStore instance;
	private Context context;
	private String storageKey = "temporary_printers";

    public PrinterStore(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new PrinterStore(context);
    }

    public static PrinterStore getInstance() {
        return instance;
    }

}
