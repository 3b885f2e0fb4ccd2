// Stands in for the capture handler and decode thread of the ZXing Android capture code. Frames from
// the stand-in CameraManager are decoded with zxing core (RGBLuminanceSource, HybridBinarizer,
// MultiFormatReader) on the main thread. A hit goes to the activity's handleDecode(Result, Bitmap) and
// ends the scan; a miss asks the camera for the next frame.
//
// The activity is the app's CaptureActivity; its public handleDecode and drawViewfinder are called by
// name, so this file compiles apart from it.
package zxing.decoding;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import zxing.camera.CameraManager;

public final class CaptureActivityHandler extends Handler {
    private static final int DECODE = 1;

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final Activity activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    private State state;

    /**
     * decodeFormats null means every format zxing core reads.
     */
    public CaptureActivityHandler(Activity activity, Collection<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what != DECODE || state != State.PREVIEW) {
            return;
        }
        Bitmap frame = (Bitmap) message.obj;
        Result result = decode(frame);
        if (result == null) {
            CameraManager.get().requestPreviewFrame(this, DECODE);
            return;
        }
        state = State.SUCCESS;
        call("handleDecode", new Class<?>[] {Result.class, Bitmap.class}, result, frame);
    }

    public void quitSynchronously() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        removeMessages(DECODE);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(this, DECODE);
            call("drawViewfinder", new Class<?>[0]);
        }
    }

    private Result decode(Bitmap frame) {
        if (frame == null) {
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void call(String name, Class<?>[] types, Object... args) {
        try {
            activity.getClass().getMethod(name, types).invoke(activity, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
