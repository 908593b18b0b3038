package com.selvara.s2iuvc.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.selvara.s2iuvc.activity.S2iNormalUvcActivity;
import com.selvara.s2iuvc.uvccallback.UvcSDKInterface;
import com.serenegiant.usb.USBMonitor;

/**
 * Entry of the USB camera module. It holds the SDK callback the UVC screen works through, starts
 * that screen, and, in the mode where the phone camera and a USB camera are both offered, watches
 * for a USB camera being plugged in while a camera screen is shown.
 */
public class S2iUVCModule {
    private static final S2iUVCModule INSTANCE = new S2iUVCModule();

    private UvcSDKInterface uvcRequestCallback;
    private USBMonitor usbMonitor;
    /** The camera screen in front: the one that last started the listener. */
    private Activity activity;

    private S2iUVCModule() {
    }

    public static S2iUVCModule getInstance() {
        return INSTANCE;
    }

    public UvcSDKInterface getUvcRequestCallback() {
        return uvcRequestCallback;
    }

    public void setUvcRequestCallback(UvcSDKInterface uvcRequestCallback) {
        this.uvcRequestCallback = uvcRequestCallback;
    }

    /**
     * Hands the context on to the SDK callback, which starts its screens from it.
     */
    public void setActivityContext(Context context) {
        if (uvcRequestCallback != null) {
            uvcRequestCallback.setActivityContext(context);
        }
    }

    /**
     * Opens the UVC screen with the given intent.
     */
    public void startS2iUvcCamera(Context context, Intent intent) {
        intent.setClass(context, S2iNormalUvcActivity.class);
        context.startActivity(intent);
    }

    /**
     * Starts watching for USB cameras: one plugged in from now on opens the UVC screen. Returns
     * whether a supported camera is attached already.
     */
    public boolean startS2iUvcListener(Activity activity) {
        this.activity = activity;
        if (usbMonitor == null) {
            usbMonitor = new USBMonitor(activity.getApplicationContext(), new USBMonitor.OnDeviceConnectListener() {
                @Override
                public void onAttach(UsbDevice device) {
                    if (isSupportedDevice(device)) {
                        startS2iUvcCamera(S2iUVCModule.this.activity, new Intent());
                    }
                }

                @Override
                public void onDettach(UsbDevice device) {
                }

                @Override
                public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                }

                @Override
                public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                }
            });
        }
        usbMonitor.register();
        for (UsbDevice device : usbMonitor.getDeviceList()) {
            if (isSupportedDevice(device)) {
                return true;
            }
        }
        return false;
    }

    public void stopUsbMonitor() {
        if (usbMonitor != null) {
            usbMonitor.unregister();
        }
    }

    /**
     * A screen that goes away after the next one came to the front (its onDestroy after the next
     * one's onResume) leaves the monitor that the front screen registered.
     */
    public void removeUsbMonitor() {
        if (usbMonitor != null && !usbMonitor.isRegistered()) {
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    /**
     * A camera is supported when its product name is one the SDK callback's model lists.
     */
    boolean isSupportedDevice(UsbDevice device) {
        return uvcRequestCallback != null && uvcRequestCallback.getUvcModel().getSupportDevices().contains(device.getProductName());
    }
}
