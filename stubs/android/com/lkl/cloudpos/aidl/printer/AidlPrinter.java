// Hand-written in place of the Lakala cloud POS SDK's AidlPrinter.aidl (Maven has no aidl tool): the
// members the app calls, with the Stub/Proxy pair the aidl tool would generate.
package com.lkl.cloudpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter extends IInterface {

    /**
     * 0 ok, 1 out of paper, 2 overheated, 3 unknown fault.
     */
    int getPrinterState() throws RemoteException;

    void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException;

    void printBmp(int leftOffset, int width, int height, Bitmap bitmap, AidlPrinterListener listener)
            throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {
        private static final String DESCRIPTOR = "com.lkl.cloudpos.aidl.printer.AidlPrinter";
        static final int TRANSACTION_getPrinterState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_printText = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_printBmp = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AidlPrinter) {
                return (AidlPrinter) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getPrinterState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPrinterState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_printText: {
                    data.enforceInterface(DESCRIPTOR);
                    List<PrintItemObj> items = data.createTypedArrayList(PrintItemObj.CREATOR);
                    AidlPrinterListener listener = AidlPrinterListener.Stub.asInterface(data.readStrongBinder());
                    printText(items, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_printBmp: {
                    data.enforceInterface(DESCRIPTOR);
                    int leftOffset = data.readInt();
                    int width = data.readInt();
                    int height = data.readInt();
                    Bitmap bitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    AidlPrinterListener listener = AidlPrinterListener.Stub.asInterface(data.readStrongBinder());
                    printBmp(leftOffset, width, height, bitmap, listener);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements AidlPrinter {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getPrinterState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getPrinterState, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(items);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_printText, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void printBmp(int leftOffset, int width, int height, Bitmap bitmap, AidlPrinterListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(leftOffset);
                    data.writeInt(width);
                    data.writeInt(height);
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_printBmp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
