/*
 * Wraps the terminal's RF card reader and printer service calls in static helpers that catch
 * RemoteException, print its stack trace and return a default value instead. Reading a card runs
 * open, a type check, reset with authentication, then a read of block 0 returned as Base64 text,
 * and releaseCard closes the reader afterwards. printItems checks the printer state, prints each
 * map entry as text or as bitmaps and then feeds three blank lines.
 */
package cn.dradeno.like3phone.helper;

import android.os.RemoteException;
import android.util.Base64;

import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.aidl.printer.PrintItemObj;
import com.lkl.cloudpos.aidl.rfcard.AidlRFCard;

import cn.dradeno.like3phone.bean.QrCodeBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceHelper {

    /**
     * 检测是否有卡
     */
    public static boolean isCardPresent(AidlRFCard rfCard) {
        return isExist(rfCard);
    }

    /**
     * 读取卡号
     */
    public static String readCardData(AidlRFCard rfCard) {
        // A null result here means card type 0, while a failed read gives an empty string, so
        // callers can tell the two apart; the -1 from a failed type query still goes on to reset,
        // auth and read.
        openCard(rfCard);
        int cardType = getCardType(rfCard);
        String cardId = null;
        if (cardType == 0) {
            return null;
        }
        resetCard(rfCard, cardType);
        cardId = readFirstBlock(rfCard);
        return cardId;
    }

    /**
     * 释放卡
     */
    public static void releaseCard(AidlRFCard rfCard) {
        closeCard(rfCard);
    }

    public static boolean openCard(AidlRFCard rfCard) {
        boolean result = false;
        try {
            // A null reader gives false without any remote call.
            result = rfCard != null && rfCard.open();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isExist(AidlRFCard rfCard) {
        boolean result = false;
        try {
            result = rfCard.isExist();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getCardType(AidlRFCard rfCard) {
        int result = -1;
        try {
            // Returns -1 on a remote failure, which readCardData does not handle the way it
            // handles 0.
            result = rfCard.getCardType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void resetCard(AidlRFCard rfCard, int cardType) {
        byte[] atr = null;
        // Only types 32 and 64 are reset; for any other type atr stays null and is still passed on
        // to authCard.
        if (cardType == 32) {
            try{
                atr = rfCard.reset(32);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (cardType == 64) {
            try{
                atr = rfCard.reset(64);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        authCard(rfCard, atr);
    }

    public static void authCard(AidlRFCard rfCard, byte[] atr) {
        // 认证密钥（占位值）
        byte authKey[] = new byte[]{0, 0, 0, 0, 0, 0};
        try {
            // Authenticates with the reset answer passed in as the last argument, which may be
            // null.
            rfCard.auth(0, (byte) 0, authKey, atr);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static String readFirstBlock(AidlRFCard rfCard) {
        String resultData = "";
        try {
            // Block 0 is read into a 16-byte buffer; a negative result or any exception leaves the
            // empty string as the result.
            byte[] data = new byte[16];
            int result = rfCard.readBlock((byte) 0, data);
            // NO_WRAP keeps the Base64 text on one line: 16 bytes always encode to 24 characters.
            if(result >= 0) {
                /*Convert byte[] to String (byte[]-->base64-->String) */
                resultData = new String(Base64.encode(data, Base64.NO_WRAP));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultData;
    }

    public static boolean closeCard(AidlRFCard rfCard) {
        boolean isClose = false;
        try {
            // Returns false on a remote failure.
            isClose = rfCard.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isClose;
    }

    /**
     * Returns the printer state: any value other than 0 stops before printing, and 0 is returned
     * after printing.
     */
    public static int printItems(AidlPrinter printer, Map<Integer,
            Object> printMaps) {
        List<Integer> keyList = new ArrayList<>();
        // getPrinterState yields 0 when the query itself fails, so printing then goes ahead.
        int state = getPrinterState(printer);
        if (state != 0) {
            return state;
        }
        // Keys are copied first and printed in the map's own iteration order; every value must be
        // an ArrayList.
        Set<Map.Entry<Integer, Object>> entrySet = printMaps.entrySet();
        if (null != entrySet) {
            for (Map.Entry<Integer, Object> entry : entrySet) {
                keyList.add(entry.getKey());
            }
        }
        for (Integer key : keyList) {
            Object value = printMaps.get(key);
            Object firstInfo = null;
            // The first element decides for the whole list: a PrintItemObj means text, anything
            // else means every element is treated as a QrCodeBitmap. An empty list is skipped.
            if (!((ArrayList) value).isEmpty()) {
                firstInfo = ((ArrayList) value).get(0);
            }
            if(firstInfo == null) {
                continue;
            } else {
                if(firstInfo instanceof PrintItemObj) {// 打印文字
                    List<PrintItemObj> printTexts = (ArrayList<PrintItemObj>) value;
                    printText(printer, printTexts);
                } else { // 打印图片
                    List<QrCodeBitmap> printBitmaps = (ArrayList<QrCodeBitmap>) value;
                    for(QrCodeBitmap bmp : printBitmaps) {
                        printBitmap(printer, bmp);
                    }
                }
            }
        }
        // Three empty text items feed blank lines after the content.
        List<PrintItemObj> printEnters = new ArrayList<>();
        PrintItemObj e1 = new PrintItemObj("");
        PrintItemObj e2 = new PrintItemObj("");
        PrintItemObj e3 = new PrintItemObj("");
        printEnters.add(e1);
        printEnters.add(e2);
        printEnters.add(e3);
        printText(printer, printEnters);
        return state;
    }

    public static int getPrinterState(AidlPrinter printer) {
        int result = 0;
        try {
            result = printer.getPrinterState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void printText(AidlPrinter printer, List<PrintItemObj> printInfoList) {
        try {
            // Both callbacks are empty, so errors and completion reported by the printer are
            // ignored and nothing is passed back to the caller.
            printer.printText(printInfoList, new AidlPrinterListener.Stub() {
                @Override
                public void onError(int arg0) throws RemoteException {
                }

                @Override
                public void onPrintFinish() throws RemoteException {
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void printBitmap(AidlPrinter printer, QrCodeBitmap bitmapObj) {
        try {
            // Margin, width and height come from the bitmap object; as with text, the printer
            // callbacks are ignored.
            printer.printBmp(bitmapObj.getMargin(), bitmapObj.getWidth(),  bitmapObj.getHeight(),  bitmapObj.toBitmap(),  new AidlPrinterListener.Stub() {

                @Override
                public void onError(int arg0) throws RemoteException {

                }

                @Override
                public void onPrintFinish() throws RemoteException {

                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
