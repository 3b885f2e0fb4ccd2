// Stands in for the Lakala device's built-in receipt printer: each job's lines are appended to a file
// (system property like3phone.device.printerOut) instead of paper. A text job writes the text of each
// PrintItemObj as one line; a bitmap job writes one marker line "[bitmap left=L width=W height=H]".
// The state comes from like3phone.device.printerState; any state but 0 fails the job with
// onError(state) and writes nothing. A failed write reports onError(3).
package cn.dradeno.like3phone.standin;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.aidl.printer.PrintItemObj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DeviceStandInPrinter extends AidlPrinter.Stub {
    private static final int STATE_FAULT = 3;

    private final File defaultOut;

    DeviceStandInPrinter(File defaultOut) {
        this.defaultOut = defaultOut;
    }

    @Override
    public int getPrinterState() {
        return Integer.getInteger(DeviceStandInService.PRINTER_STATE, 0);
    }

    @Override
    public void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException {
        List<String> lines = new ArrayList<>();
        if (items != null) {
            for (PrintItemObj item : items) {
                // Only the text reaches the file; each item's font size and weight are dropped,
                // whereas the device printer prints the line at that size and weight.
                lines.add(item.getText() == null ? "" : item.getText());
            }
        }
        print(lines, listener);
    }

    @Override
    public void printBmp(int leftOffset, int width, int height, Bitmap bitmap, AidlPrinterListener listener)
            throws RemoteException {
        print(Collections.singletonList("[bitmap left=" + leftOffset + " width=" + width + " height=" + height + "]"),
                listener);
    }

    private void print(List<String> lines, AidlPrinterListener listener) throws RemoteException {
        int state = getPrinterState();
        if (state == 0) {
            try {
                append(lines);
            } catch (IOException e) {
                state = STATE_FAULT;
            }
        }
        if (listener == null) {
            return;
        }
        if (state == 0) {
            listener.onPrintFinish();
        } else {
            listener.onError(state);
        }
    }

    private synchronized void append(List<String> lines) throws IOException {
        String path = System.getProperty(DeviceStandInService.PRINTER_OUT);
        File out = path == null || path.isEmpty() ? defaultOut : new File(path);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(out, true), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        }
    }
}
