/*
 * Base screen for barcode scanning. It ties the camera preview surface's lifecycle to starting and
 * stopping the camera, and reacts to each decoded result with a beep and a vibration. onCreate
 * inflates the subclass layout and finds the preview SurfaceView and the viewfinder. onResume
 * opens the camera at once if the surface already exists; otherwise it registers this class as the
 * surface callback, and surfaceCreated opens the camera later. initCamera builds the
 * CaptureActivityHandler only after the camera driver opens, and onPause stops that handler before
 * closing the driver.
 */
package cn.dradeno.like3phone.activity;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import cn.dradeno.like3phone.R;

import com.google.zxing.Result;

import java.io.IOException;

import zxing.camera.CameraManager;
import zxing.decoding.CaptureActivityHandler;
import zxing.decoding.InactivityTimer;
import zxing.view.ViewfinderView;

//扫描activity
@SuppressWarnings( { "deprecation" })
public abstract class CaptureActivity extends AidlServiceActivity implements
        SurfaceHolder.Callback {

    protected CameraManager cameraManager;
    protected CaptureActivityHandler handler;
    protected ViewfinderView viewfinderView;
    // Tracks whether the preview surface currently exists. surfaceCreated sets it, and onCreate
    // and surfaceDestroyed clear it. onResume uses it to choose between opening the camera now and
    // waiting for the callback.
    protected boolean hasSurface;
    protected InactivityTimer inactivityTimer;
    protected MediaPlayer mediaPlayer;
    // Starts true, but onResume turns it off when the ringer is not in normal mode. Nothing in
    // this class sets it back to true.
    protected boolean playBeep = true;
    protected boolean vibrate = true;
    protected SurfaceView surfaceView;

    // Runs once per decoded barcode. It resets the inactivity timer, plays the beep if enabled and
    // a player exists, then vibrates for 200 ms. The result and bitmap are not used here, so
    // subclasses that need them override this method.
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    public Handler getHandler() {
        return handler;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Keeps the display awake for as long as the scanner window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(getLayoutId());
        inactivityTimer = new InactivityTimer(this);
        surfaceView = (SurfaceView) findViewById(R.id.camera_surface_view);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Initialises the camera manager on every resume and fetches the shared instance. onPause
        // calls closeDriver on the cameraManager field, so it relies on this assignment.
        CameraManager.init(getApplication());
        cameraManager = CameraManager.get();
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // A surface that survived the pause can be used straight away. Otherwise the camera opens
        // from surfaceCreated once the surface exists.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);

        }
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any ringer mode other than normal, such as silent or vibrate, disables the beep.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // The player is created only once and then reused across later resumes.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    // Rewinds after each playback so the next start plays the sound from the
                    // beginning.
                    mediaPlayer.seekTo(0);
                }
            });
        }
    }


    @Override
    protected void onPause() {
        // Stops the decode handler synchronously before the camera driver is closed. Nulling it
        // lets the next initCamera build a fresh one.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        cameraManager.closeDriver();
        // When no surface exists, the callback added in onResume is removed so it does not fire
        // while paused. onResume adds it again.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the inactivity timer for good when the screen is destroyed.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera twice if the surface is reported as created while it
        // is already flagged.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated instead of opening the
        // camera with a surface that is gone.
        hasSurface = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // The handler is created only after cameraManager.openDriver succeeds. On an IOException or
        // RuntimeException it stays null and onCameraError runs.
        try {
            cameraManager.openDriver(surfaceHolder);
            if (handler == null) {
                handler = new CaptureActivityHandler(this, null, "UTF-8");
            }
        } catch (IOException ioe) {
            onCameraError();
        } catch (RuntimeException e) {
            onCameraError();
        }
    }

    private void onCameraError() {
        //在这里可以增加相机打开失败的相关处理逻辑 方便继续扫码
    }


    // Subclasses return their layout resource. It must contain camera_surface_view and
    // viewfinder_view, because onCreate looks both up by those ids and casts them.
    public abstract int getLayoutId();


}
