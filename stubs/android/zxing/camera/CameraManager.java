// Stands in for the camera driver of the ZXing Android capture code: there is no camera here. While
// previewing, each frame asked for is the image file (PNG or JPEG) named by the system property
// like3phone.camera.qrImage, read with BitmapFactory.decodeStream when the frame is due,
// FRAME_INTERVAL_MS after the request; with no file set, or one that cannot be read, the frame is
// null (the camera sees nothing). Frames are delivered on the main thread.
package zxing.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CameraManager {
    public static final String QR_IMAGE = "like3phone.camera.qrImage";
    static final long FRAME_INTERVAL_MS = 500;

    private static CameraManager cameraManager;

    private final Handler frameHandler = new Handler(Looper.getMainLooper());
    private boolean opened;
    private boolean previewing;

    private CameraManager() {
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        opened = true;
    }

    public void closeDriver() {
        stopPreview();
        opened = false;
    }

    public void startPreview() {
        if (opened) {
            previewing = true;
        }
    }

    public void stopPreview() {
        previewing = false;
        frameHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends the next frame, a Bitmap or null, to handler as message what.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (!previewing) {
            return;
        }
        frameHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (previewing) {
                    handler.obtainMessage(what, readFrame()).sendToTarget();
                }
            }
        }, FRAME_INTERVAL_MS);
    }

    private static Bitmap readFrame() {
        String path = System.getProperty(QR_IMAGE);
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
