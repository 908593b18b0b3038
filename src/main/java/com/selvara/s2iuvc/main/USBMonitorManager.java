package com.selvara.s2iuvc.main;

import android.hardware.usb.UsbDevice;

import com.selvara.s2iuvc.activity.S2iNormalUvcActivity;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

/**
 * The UVC screen's USB side: opens a supported camera when it is plugged in (or already is),
 * sends its frames to the screen, and reports a camera that goes away.
 */
public class USBMonitorManager implements USBMonitor.OnDeviceConnectListener {
    private S2iNormalUvcActivity activity;
    private USBMonitor usbMonitor;
    private USBMonitor.UsbControlBlock ctrlBlock;
    private UVCCamera camera;

    public USBMonitorManager(S2iNormalUvcActivity activity) {
        this.activity = activity;
    }

    public void init(S2iNormalUvcActivity activity) {
        this.activity = activity;
        if (usbMonitor == null) {
            usbMonitor = new USBMonitor(activity, this);
        }
    }

    /**
     * Starts watching; a supported camera already attached is opened, and its preview starts once
     * it is connected.
     */
    public void registerAndStartUvcPreview() {
        usbMonitor.register();
        for (UsbDevice device : usbMonitor.getDeviceList()) {
            onAttach(device);
        }
    }

    /**
     * (Re)starts the preview and frames of the connected camera; without one it does nothing.
     */
    public void initCamera() {
        releaseCamera();
        if (ctrlBlock == null) {
            return;
        }
        camera = new UVCCamera();
        camera.open(ctrlBlock);
        camera.setPreviewTexture(activity.getPreviewSurfaceTexture());
        camera.setFrameCallback(activity, UVCCamera.PIXEL_FORMAT_RGBX);
        camera.startPreview();
    }

    public void stopUvcCameraAndUnregister() {
        releaseCamera();
        if (usbMonitor != null) {
            usbMonitor.unregister();
        }
    }

    public void removeUvcCameraAndMonitor() {
        releaseCamera();
        if (usbMonitor != null) {
            usbMonitor.destroy();
            usbMonitor = null;
        }
        ctrlBlock = null;
    }

    public boolean isConnect() {
        return ctrlBlock != null;
    }

    @Override
    public void onAttach(UsbDevice device) {
        if (S2iUVCModule.getInstance().isSupportedDevice(device)) {
            usbMonitor.requestPermission(device);
        }
    }

    @Override
    public void onDettach(UsbDevice device) {
    }

    @Override
    public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
        activity.showConnectedState();
        initCamera();
    }

    @Override
    public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        releaseCamera();
        this.ctrlBlock = null;
        activity.onDeviceStateChanged(false);
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.destroy();
            camera = null;
        }
    }
}
