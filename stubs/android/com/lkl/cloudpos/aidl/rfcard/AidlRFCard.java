// Hand-written in place of the Lakala cloud POS SDK's AidlRFCard.aidl (Maven has no aidl tool): the
// members the app calls, with the Stub/Proxy pair the aidl tool would generate.
package com.lkl.cloudpos.aidl.rfcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AidlRFCard extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    boolean isExist() throws RemoteException;

    /**
     * 0 when no card is in the field.
     */
    int getCardType() throws RemoteException;

    byte[] reset(int cardType) throws RemoteException;

    int auth(int keyType, byte sector, byte[] key, byte[] atr) throws RemoteException;

    /**
     * Fills data (an out parameter) with the block; a negative result is an error.
     */
    int readBlock(byte block, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements AidlRFCard {
        private static final String DESCRIPTOR = "com.lkl.cloudpos.aidl.rfcard.AidlRFCard";
        static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isExist = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCardType = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_auth = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_readBlock = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlRFCard asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AidlRFCard) {
                return (AidlRFCard) local;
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
                case TRANSACTION_open: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = open();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = close();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isExist: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isExist();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCardType: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getCardType();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_reset: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] result = reset(data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_auth: {
                    data.enforceInterface(DESCRIPTOR);
                    int keyType = data.readInt();
                    byte sector = data.readByte();
                    byte[] key = data.createByteArray();
                    byte[] atr = data.createByteArray();
                    int result = auth(keyType, sector, key, atr);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_readBlock: {
                    data.enforceInterface(DESCRIPTOR);
                    byte block = data.readByte();
                    int length = data.readInt();
                    byte[] out = length < 0 ? null : new byte[length];
                    int result = readBlock(block, out);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(out);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements AidlRFCard {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean open() throws RemoteException {
                return callForInt(TRANSACTION_open) != 0;
            }

            @Override
            public boolean close() throws RemoteException {
                return callForInt(TRANSACTION_close) != 0;
            }

            @Override
            public boolean isExist() throws RemoteException {
                return callForInt(TRANSACTION_isExist) != 0;
            }

            @Override
            public int getCardType() throws RemoteException {
                return callForInt(TRANSACTION_getCardType);
            }

            private int callForInt(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] reset(int cardType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(cardType);
                    remote.transact(TRANSACTION_reset, data, reply, 0);
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int auth(int keyType, byte sector, byte[] key, byte[] atr) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(keyType);
                    data.writeByte(sector);
                    data.writeByteArray(key);
                    data.writeByteArray(atr);
                    remote.transact(TRANSACTION_auth, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int readBlock(byte block, byte[] out) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByte(block);
                    data.writeInt(out == null ? -1 : out.length);
                    remote.transact(TRANSACTION_readBlock, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    if (out != null) {
                        reply.readByteArray(out);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
