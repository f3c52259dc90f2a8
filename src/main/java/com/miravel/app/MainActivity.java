/*
 * Runs the main camera screen for a USB video camera. onCreate creates a UvcCameraHost, starts USB
 * monitoring through a DeviceListenerProxy, stores the still and video capture options, and binds
 * every control to a MainClickListener or ChipCheckListener with an integer action code. Camera
 * work is posted as tasks to cameraHost.workerHandler, whose queue runs them one at a time in
 * posting order, while view updates go through runOnUiThread. Permission requests start from
 * onNewIntent, and the chosen preview size is kept per device in SharedPreferences as Gson JSON.
 */
package com.miravel.app;

import app.core.ContextHolder;

import app.render.CameraDeviceManager;
import app.render.CameraTask;
import app.render.DeviceListenerProxy;
import app.render.CaptureSettings;
import app.render.PermissionRequester;
import app.render.CameraStateTask;
import app.render.SurfaceTask;
import app.render.UvcCameraHost;
import app.render.VideoCaptureSettings;

import app.ui.ChipCheckListener;
import app.ui.DeviceConnectCallback;
import app.ui.MainActivitySurfaceListener;
import app.ui.MainActivityUsbListener;
import app.ui.MainClickListener;
import app.ui.RecordingCallback;
import app.ui.UiUpdateRunnable;

import app.ui.util.TimestampFormats;
import app.ui.util.Toaster;

import app.util.TaskRunnable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.media.session.AppUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.utils.UVCUtils;
import com.serenegiant.widget.AspectRatioTextureView;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.FutureTask;

/**
 * メイン Activity
 */
public class MainActivity extends AppCompatActivity {

    // Preview
    public AspectRatioTextureView previewView;
    public View previewOverlay;
    /**
     * 640x480 is the ratio onStart applies until selectResolution stores the size the camera
     * reports.
     */
    public int previewWidth = 640;
    public int previewHeight = 480;

    // Status
    public TextView statusText;
    public View infoPanel;
    public TextView timeText;

    // Control buttons
    public ImageButton powerButton;
    public ImageButton galleryButton;
    public ImageButton optionsButton;
    public ImageButton aboutButton;
    public ImageButton resolutionButton;
    public ImageButton recordButton;
    public ImageButton photoButton;
    public ImageButton mirrorButton;
    public ImageButton settingsButton;

    // Panels
    public View mainPanel;
    public View resolutionPanel;
    public View settingsPanel;

    // State
    public boolean recording = false;
    public boolean hasCameraPermission = false;
    public boolean statusShown = false;
    /**
     * -1 means no entry of resolutionList is chosen, so updateResolutionLabels highlights none of
     * the three labels.
     */
    public int selectedResolutionIndex = -1;
    public final ArrayList<Size> resolutionList = new ArrayList<>();
    /**
     * Created on first use by formatDuration.
     */
    public DecimalFormat timeFormat;
    public long recordStartTime = 0L;
    /**
     * recordTimer is cancelled and cleared by resetRecordTime, and uiTimer by onStop.
     */
    public Timer recordTimer = null;
    public Timer uiTimer = null;
    public SharedPreferences prefs;

    // Camera host
    public UvcCameraHost cameraHost;

    // USB
    public UsbDevice attachedDevice;
    /**
     * Built when the activity is constructed, so it already exists when onCreate wires it into the
     * proxy.
     */
    public final MainActivityUsbListener usbEventListener = new MainActivityUsbListener(this);
    /**
     * The manager holds the proxy only weakly, so the activity keeps it alive.
     */
    public DeviceListenerProxy deviceListener;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Keeps the screen on while this window is shown, so preview and recording are not cut off
        // by the display timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtils.hideSystemBars(this);

        // The same preferences file holds the save folders read at the end of onCreate and the
        // per-device preview sizes.
        prefs = this.getSharedPreferences("usb_camera_prefs", Context.MODE_PRIVATE);

        previewView = (AspectRatioTextureView) findViewById(R.id.previewView);
        previewOverlay = findViewById(R.id.previewOverlay);
        statusText = (TextView) findViewById(R.id.tvStatus);
        infoPanel = findViewById(R.id.infoPanel);
        timeText = (TextView) findViewById(R.id.tvTime);

        // Each field holds the view whose id is on its line. The ids, not the field names, tell
        // which layout control a field and its action code belong to.
        powerButton = (ImageButton) findViewById(R.id.btnShutter);
        galleryButton = (ImageButton) findViewById(R.id.btnRecord);
        optionsButton = (ImageButton) findViewById(R.id.btnSwitch);
        aboutButton = (ImageButton) findViewById(R.id.btnSettings);
        resolutionButton = (ImageButton) findViewById(R.id.btnResolution);
        recordButton = (ImageButton) findViewById(R.id.btnPhoto);
        photoButton = (ImageButton) findViewById(R.id.btnGallery);
        mirrorButton = (ImageButton) findViewById(R.id.btnFlash);
        settingsButton = (ImageButton) findViewById(R.id.btnZoom);

        mainPanel = findViewById(R.id.mainPanel);
        resolutionPanel = findViewById(R.id.resolutionPanel);
        settingsPanel = findViewById(R.id.settingsPanel);

        // カメラホスト初期化
        if (cameraHost == null) {
            // The host is created only here and set to null in onDestroy. selectResolution and
            // setRecording check it for null before any camera work.
            UvcCameraHost host = new UvcCameraHost();
            cameraHost = host;
            MainActivityUsbListener listener = this.usbEventListener;
            if (listener != null) {
                // USB 接続リスナーを登録してデバイスの監視を開始
                DeviceListenerProxy proxy = deviceListener = new DeviceListenerProxy(host, listener);
                CameraDeviceManager manager = host.deviceManager;
                if (manager != null) {
                    try {
                        manager.listenerRef = new WeakReference<>(proxy);
                        if (manager.usbMonitor != null) {
                            // The filter from the library's device_filter resource is set before
                            // register, so monitoring starts with it in place. An exception
                            // anywhere in this block is swallowed, and onCreate carries on.
                            List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(UVCUtils.getApplication(),
                                    com.serenegiant.uvccamera.R.xml.device_filter);
                            manager.usbMonitor.setDeviceFilter(deviceFilters);
                            manager.usbMonitor.register();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            } else {
                // リスナーなしの場合は監視を解除
                CameraDeviceManager manager = host.deviceManager;
                if (manager != null) {
                    try {
                        USBMonitor monitor = manager.usbMonitor;
                        if (monitor != null) {
                            monitor.unregister();
                            manager.usbMonitor = null;
                        }
                        Reference listenerRef = manager.listenerRef;
                        if (listenerRef != null) {
                            listenerRef.clear();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // 静止画の圧縮品質
            // Options are written before the task is posted, so the task on the host's handler
            // sees them.
            CaptureSettings imageSettings = cameraHost.captureSettings;
            imageSettings.bundle.putInt("imageCapture.jpegCompressionQuality", 90);
            cameraHost.workerHandler.post(new CameraStateTask(cameraHost, 0));
            // 動画のビットレート・フレームレート・キーフレーム間隔
            VideoCaptureSettings videoSettings = cameraHost.videoSettings;
            // The video options share the "imageCapture." key prefix with the still option. They
            // go in a separate task with code 4, which the worker runs after the code 0 task.
            videoSettings.bundle.putInt("imageCapture.bitRate", 6553600);
            videoSettings.bundle.putInt("imageCapture.recordingFrameRate", 25);
            videoSettings.bundle.putInt("imageCapture.intraFrameInterval", 1);
            cameraHost.workerHandler.post(new CameraStateTask(cameraHost, 4));
        }

        // ボタンリスナー
        powerButton.setOnClickListener(new MainClickListener(this, 10));
        galleryButton.setOnClickListener(new MainClickListener(this, 2));
        optionsButton.setOnClickListener(new MainClickListener(this, 3));
        aboutButton.setOnClickListener(new MainClickListener(this, 4));
        resolutionButton.setOnClickListener(new MainClickListener(this, 5));
        recordButton.setOnClickListener(new MainClickListener(this, 6));
        photoButton.setOnClickListener(new MainClickListener(this, 7));
        mirrorButton.setOnClickListener(new MainClickListener(this, 8));
        settingsButton.setOnClickListener(new MainClickListener(this, 9));
        findViewById(R.id.btnCloseMain).setOnClickListener(new MainClickListener(this, 11));
        findViewById(R.id.btnCloseResolution).setOnClickListener(new MainClickListener(this, 13));
        findViewById(R.id.btnCloseSettings).setOnClickListener(new MainClickListener(this, 14));
        ((CheckBox) findViewById(R.id.chipStatus)).setOnCheckedChangeListener(new ChipCheckListener(this, 0));

        int[] modeTabs = {R.id.wbAuto, R.id.wbIncandescent, R.id.wbCloudy, R.id.wbDaylight};
        // One listener instance with code 12 serves all four wb tabs, so they share an action code
        // and differ only by the clicked view.
        MainClickListener modeClickListener = new MainClickListener(this, 12);
        for (int tabId : modeTabs) {
            findViewById(tabId).setOnClickListener(modeClickListener);
        }
        // The Auto tab is highlighted at start, before any tab has been clicked.
        updateTabColors(R.id.wbAuto);

        // 常時無効のボタン
        Button qualityPhoto = (Button) findViewById(R.id.btnQualityPhoto);
        qualityPhoto.setText(R.string.quality_photo);
        qualityPhoto.setTextColor(-3355444);
        qualityPhoto.setClickable(false);
        qualityPhoto.setFocusable(false);

        findViewById(R.id.btnMirrorLeft).setOnClickListener(new MainClickListener(this, 15));
        findViewById(R.id.btnMirrorRight).setOnClickListener(new MainClickListener(this, 16));
        findViewById(R.id.btnMirrorOff).setOnClickListener(new MainClickListener(this, 17));

        // The three resolution labels map to codes 18, 19 and 0 in that order.
        // updateResolutionLabels fills them from the first three entries of resolutionList.
        findViewById(R.id.tvRes1).setOnClickListener(new MainClickListener(this, 18));
        findViewById(R.id.tvRes2).setOnClickListener(new MainClickListener(this, 19));
        findViewById(R.id.tvRes3).setOnClickListener(new MainClickListener(this, 0));

        previewView.setOnClickListener(new MainClickListener(this, 1));
        // Starts in the no-camera state: a layout cannot disable an ImageButton, since
        // android:enabled is read only by TextView.
        runOnUiThread(new UiUpdateRunnable(this, 0));

        // 保存ディレクトリ読み込み
        String keyPhoto = "image_path";
        String keyVideo = "video_path";
        // Saved folders replace the AppUtils defaults only when a value is stored. The keys are
        // the same strings GalleryActivity reads as Intent extras.
        String savedPhoto = prefs.getString(keyPhoto, null);
        String savedVideo = prefs.getString(keyVideo, null);
        if (savedPhoto != null) AppUtils.photoFolder = savedPhoto;
        if (savedVideo != null) AppUtils.videoFolder = savedVideo;
    }

    /**
     * The code 5 task is posted before the field is cleared. The task holds its own reference to
     * the host, and the null field makes later guarded calls skip camera work.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (cameraHost != null) {
            cameraHost.workerHandler.post(new CameraStateTask(cameraHost, 5));
            cameraHost = null;
        }
    }

    /**
     * Applies the current preview ratio and attaches a fresh surface listener each time the
     * activity becomes visible.
     */
    @Override
    public final void onStart() {
        super.onStart();
        previewView.setAspectRatio(previewWidth, previewHeight);
        previewView.setSurfaceTextureListener(new MainActivitySurfaceListener(this));
    }

    /**
     * A running recording is stopped through setRecording(false), which also resets the time
     * display. The UI timer is cancelled and dropped so it stops firing while the screen is
     * hidden.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (this.recording) {
            setRecording(false);
        }
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            AppUtils.hideSystemBars(this);
        }
    }

    /**
     * Reacts only to a USB attach while camera permission is still missing. The device stored here
     * also picks the key used by savePreviewSize and loadPreviewSize. A missing EXTRA_DEVICE gives
     * null, which requestCameraPermission ignores.
     */
    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) && !hasCameraPermission) {
            attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            requestCameraPermission(attachedDevice);
        }
    }

    // ===== ヘルパーメソッド =====

    public final String formatDuration(long seconds) {
        // Splits seconds into hours, minutes and seconds with two-digit padding, e.g. 3725 gives
        // 01:02:05. Hours are not capped, so 360000 gives 100:00:00.
        if (timeFormat == null) {
            timeFormat = new DecimalFormat("00");
        }
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        return timeFormat.format(hours) + ":" + timeFormat.format(minutes) + ":" + timeFormat.format(secs);
    }

    /**
     * Besides blocking clicks, tints the icon and halves its alpha so the disabled state is
     * visible.
     */
    public static void setButtonEnabled(final ImageButton button, final boolean enabled) {
        button.setEnabled(enabled);
        button.setColorFilter(enabled ? -1 : -10066330);
        button.setAlpha(enabled ? 1.0F : 0.5F);
    }

    /**
     * Buckets on both width and height, largest tier first. 1920x1080 and 1920x1200 give "1080p /
     * 60"; 2560x1080 also gives "1080p / 60" because its height misses the 2K tier; 640x480 falls
     * through to "640x480". The "/ 60" text is fixed and size.fps is not read; null gives an empty
     * label.
     */
    public static String formatResolution(final Size size) {
        if (size == null) return "";
        if (size.width >= 2560 && size.height >= 1440) return "2K / 60";
        if (size.width >= 1920 && size.height >= 1080) return "1080p / 60";
        if (size.width >= 1280 && size.height >= 720) return "720p / 60";
        return size.width + "x" + size.height;
    }

    /**
     * Shows only the first three entries, and a label with no entry gets an empty string. The
     * highlight follows selectedResolutionIndex, and the resolution button is tinted while its
     * panel is open, so call this after changing the list, the index or that panel's visibility.
     */
    public final void updateResolutionLabels() {
        TextView res1 = (TextView) findViewById(R.id.tvRes1);
        TextView res2 = (TextView) findViewById(R.id.tvRes2);
        TextView res3 = (TextView) findViewById(R.id.tvRes3);

        res1.setText(formatResolution(resolutionList.size() > 0 ? resolutionList.get(0) : null));
        res2.setText(formatResolution(resolutionList.size() > 1 ? resolutionList.get(1) : null));
        res3.setText(formatResolution(resolutionList.size() > 2 ? resolutionList.get(2) : null));

        int accentColor = -15108398;
        int normalColor = -13421773;
        res1.setTextColor(selectedResolutionIndex == 0 ? accentColor : normalColor);
        res2.setTextColor(selectedResolutionIndex == 1 ? accentColor : normalColor);
        res3.setTextColor(selectedResolutionIndex == 2 ? accentColor : normalColor);

        boolean resPanelVisible = (resolutionPanel.getVisibility() == View.VISIBLE);
        resolutionButton.setColorFilter(resPanelVisible ? -16121 : -1);
    }

    /**
     * Compares by value on width, height, type and fps, skipping null entries. target itself must
     * be non-null, since its fields are read for every entry.
     */
    public static boolean containsResolution(final ArrayList<Size> list, final Size target) {
        for (Size item : list) {
            if (item != null
                    && item.width == target.width
                    && item.height == target.height
                    && item.type == target.type
                    && item.fps == target.fps) {
                return true;
            }
        }
        return false;
    }

    /**
     * Colours only the tab whose id equals selectedTabId. An id outside the four leaves all of
     * them unhighlighted.
     */
    public final void updateTabColors(final int selectedTabId) {
        int[][] tabMappings = {{R.id.wbAuto, R.string.wb_auto}, {R.id.wbIncandescent, R.string.wb_incandescent}, {R.id.wbCloudy, R.string.wb_cloudy}, {R.id.wbDaylight, R.string.wb_daylight}};
        for (int i = 0; i < 4; i++) {
            int tabId = tabMappings[i][0];
            ((Button) findViewById(tabId)).setTextColor(tabId == selectedTabId ? -1 : -3355444);
        }
    }

    public final void hideOptionPanels() {
        mainPanel.setVisibility(View.GONE);
        resolutionPanel.setVisibility(View.GONE);
        settingsPanel.setVisibility(View.GONE);
    }

    /**
     * Hides the other two panels, then flips the given one, so at most one of the three is visible
     * afterwards. For example, opening settings while resolution is shown closes resolution and
     * opens settings, and a second call closes settings. A view that is none of the three is
     * flipped without hiding anything.
     */
    public final void togglePanel(final View panel) {
        if (panel == mainPanel) {
            resolutionPanel.setVisibility(View.GONE);
            settingsPanel.setVisibility(View.GONE);
        } else if (panel == resolutionPanel) {
            mainPanel.setVisibility(View.GONE);
            settingsPanel.setVisibility(View.GONE);
        } else if (panel == settingsPanel) {
            mainPanel.setVisibility(View.GONE);
            resolutionPanel.setVisibility(View.GONE);
        }
        panel.setVisibility(panel.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    // ===== カメラ操作 =====

    public final void startRecording() {
        // Builds videoFolder/date/date-time.mp4 from the TimestampFormats patterns, creating the
        // date folder if needed. It then posts a code 1 CameraTask with a RecordingCallback for
        // that file. It checks neither permission nor host state itself; setRecording does that
        // before calling it.
        String videoDir = AppUtils.getVideoFolder();
        String separator = File.separator;
        Date now = new Date();
        String dateStr = TimestampFormats.dateFormat.format(now);
        String dirPath = videoDir + separator + dateStr;
        File dateDir = new File(dirPath);
        if (!dateDir.exists()) {
            dateDir.mkdirs();
        }
        Date capturedAt = new Date();
        String timestamp = TimestampFormats.dateTimeFormat.format(capturedAt);
        String videoFilePath = dirPath + separator + timestamp + ".mp4";
        File videoFile = new File(videoFilePath);
        ContextHolder target = new ContextHolder(8, videoFile);
        UvcCameraHost host = cameraHost;
        RecordingCallback callback = new RecordingCallback(this, videoFile);
        host.workerHandler.post(new CameraTask(host, target, callback, 1));
    }

    /**
     * Posts the code 1 UI update, clears the start time and record timer, then puts
     * formatDuration(0), "00:00:00", on the time display through a code 7 TaskRunnable.
     */
    public final void resetRecordTime() {
        runOnUiThread(new UiUpdateRunnable(this, 1));
        recordStartTime = 0L;
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        String zeroTime = formatDuration(0L);
        runOnUiThread(new TaskRunnable(this, 7, zeroTime));
    }

    /**
     * An index outside resolutionList, missing permission, no host or an active recording skips
     * all camera work and only closes the panel.
     */
    public final void selectResolution(final int index) {
        if (index >= 0 && index < resolutionList.size()) {
            Size selected = resolutionList.get(index);
            if (hasCameraPermission && cameraHost != null && !cameraHost.isRecording()) {
                try {
                    // カメラを閉じ、サイズを変更して開き直す
                    cameraHost.workerHandler.post(new CameraStateTask(cameraHost, 6));
                    cameraHost.workerHandler.post(new TaskRunnable(cameraHost, 3, selected));
                    cameraHost.workerHandler.post(new CameraStateTask(cameraHost, 1));
                    // The read is queued behind the three tasks above and waited for, so it sees the
                    // size they leave.
                    FutureTask<Size> read = new FutureTask<>(cameraHost::getPreviewSize);
                    cameraHost.workerHandler.post(read);
                    // get() blocks the calling thread until the worker has run every earlier task.
                    // It throws if the read fails or is interrupted, and the catch turns that into
                    // a log line and a toast.
                    Size previewSize = read.get();
                    // A null size is treated as unsupported: the camera is reopened with the saved
                    // size and nothing else changes.
                    if (previewSize == null) {
                        Toaster.show(3500, this, getString(R.string.resolution_not_supported));
                        // 保存済みのサイズで開き直す
                        Size fallback = loadPreviewSize();
                        cameraHost.workerHandler.post(new TaskRunnable(cameraHost, 3, fallback));
                        cameraHost.workerHandler.post(new CameraStateTask(cameraHost, 1));
                        resolutionPanel.setVisibility(View.GONE);
                        return;
                    }
                    // The preview surface is reattached only if the TextureView already has one.
                    if (previewView.getSurfaceTexture() != null) {
                        SurfaceTexture surfaceTexture = previewView.getSurfaceTexture();
                        cameraHost.workerHandler.post(new SurfaceTask(cameraHost, surfaceTexture, 1));
                    }
                    // The preview size, aspect ratio, saved size and highlighted index are updated
                    // only after a successful read, so a failure leaves the previous choice in
                    // place.
                    previewWidth = previewSize.width;
                    previewHeight = previewSize.height;
                    previewView.setAspectRatio(previewWidth, previewHeight);
                    savePreviewSize(previewSize);
                    selectedResolutionIndex = index;
                    updateResolutionLabels();
                } catch (Exception e) {
                    Log.e("MainActivity", "selectResolutionOption failed", e);
                    Toaster.show(3500, this, getString(R.string.resolution_not_supported));
                }
            }
        }
        resolutionPanel.setVisibility(View.GONE);
    }

    /**
     * The guards make a repeated start or stop a no-op on the camera. After either branch,
     * recording is set from the argument, even when a guard skipped the camera call or an
     * exception was caught, and the code 0 UI refresh is queued.
     */
    public final void setRecording(final boolean startRecording) {
        try {
            if (startRecording) {
                if (hasCameraPermission && cameraHost != null && !cameraHost.isRecording()) {
                    startRecording();
                }
            } else {
                if (hasCameraPermission && cameraHost != null && cameraHost.isRecording()) {
                    cameraHost.workerHandler.post(new CameraStateTask(cameraHost, 3));
                }
                resetRecordTime();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "toggleVideoRecord error", e);
            resetRecordTime();
        }
        this.recording = startRecording;
        runOnUiThread(new UiUpdateRunnable(this, 0));
    }

    /**
     * Asks for the runtime CAMERA permission, and DeviceConnectCallback receives the outcome
     * together with the device.
     */
    public final void requestCameraPermission(final UsbDevice device) {
        if (device == null) return;
        PermissionRequester requester = new PermissionRequester(this);
        requester.addPermission("android.permission.CAMERA");
        requester.request(new DeviceConnectCallback(this, device));
    }

    /**
     * The key includes the vendor and product ids, e.g. vendor 1234 and product 5678 give
     * "preview_size_1234_5678", so each camera model keeps its own size. With no attached device,
     * the shared "preview_size" key is used. apply() writes in the background.
     */
    public final void savePreviewSize(final Size size) {
        String key = attachedDevice != null
                ? "preview_size_" + attachedDevice.getVendorId() + "_" + attachedDevice.getProductId()
                : "preview_size";
        android.content.SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(size);
        editor.putString(key, json).apply();
    }

    /**
     * Uses the same key rule as savePreviewSize, so the two must change together. Returns null
     * when nothing was saved.
     */
    public final Size loadPreviewSize() {
        String key = attachedDevice != null
                ? "preview_size_" + attachedDevice.getVendorId() + "_" + attachedDevice.getProductId()
                : "preview_size";
        String json = prefs.getString(key, null);
        if (json == null) return null;
        Gson gson = new Gson();
        return gson.fromJson(json, Size.class);
    }
}
