// Stands in for the Lakala cloud POS device service (the terminal's own service answering the action
// "lkl_cloudpos_mid_service"): there is no device here. Its binder hands out the stand-in printer
// (DeviceStandInPrinter) and RF card reader (DeviceStandInCardReader). The host registers it for the
// action in its package manager; the app binds it like the real one (AidlServiceActivity).
//
// Settings are Java system properties, read at each call:
//   like3phone.device.printerOut    file the printer appends its lines to
//                                   (default: device-printer.txt in the service's files dir)
//   like3phone.device.printerState  printer state: 0 ok (default), 1 out of paper, 2 overheated, 3 fault
//   like3phone.device.card          the card in the reader's field, unset or empty for none; see
//                                   DeviceStandInCardReader
package cn.dradeno.like3phone.standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lkl.cloudpos.aidl.AidlDeviceService;

import java.io.File;

public class DeviceStandInService extends Service {
    public static final String ACTION = "lkl_cloudpos_mid_service";
    public static final String PRINTER_OUT = "like3phone.device.printerOut";
    public static final String PRINTER_STATE = "like3phone.device.printerState";
    public static final String CARD = "like3phone.device.card";

    private DeviceStandInPrinter printer;
    private DeviceStandInCardReader cardReader;

    private final AidlDeviceService.Stub binder = new AidlDeviceService.Stub() {
        @Override
        public IBinder getRFIDReader() {
            return cardReader;
        }

        @Override
        public IBinder getPrinter() {
            return printer;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        printer = new DeviceStandInPrinter(new File(getFilesDir(), "device-printer.txt"));
        cardReader = new DeviceStandInCardReader();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
