// Stand-in for the USB camera library's device monitor (com.serenegiant.usb.USBMonitor), over the
// platform UsbManager (Robolectric's UsbManager shadow when run on the host).
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports devices attached and detached, asks for the permission to use one, and opens it.
 */
public class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
    }

    /**
     * An opened device.
     */
    public static class UsbControlBlock {
        private final UsbDevice device;
        private UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        public UsbDevice getDevice() {
            return device;
        }

        boolean isOpen() {
            return connection != null;
        }

        void close() {
            connection.close();
            connection = null;
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final Map<String, UsbControlBlock> openDevices = new HashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                UsbControlBlock block = openDevices.remove(device.getDeviceName());
                if (block != null) {
                    block.close();
                    listener.onDisconnect(device, block);
                }
                listener.onDettach(device);
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                open(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Starts listening for devices plugged in or out; getDeviceList gives those attached already.
     */
    public void register() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            registered = true;
        }
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    public boolean isRegistered() {
        return registered;
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    /**
     * Opens the device at once when the permission is there; otherwise the system asks the user
     * and the device is opened when the answer is yes. onConnect reports the opened device.
     */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            open(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
        }
    }

    /**
     * Stops listening and closes every opened device.
     */
    public void destroy() {
        unregister();
        for (UsbControlBlock block : openDevices.values()) {
            block.close();
        }
        openDevices.clear();
    }

    /**
     * A device opened before is reported again with its open connection.
     */
    private void open(UsbDevice device) {
        UsbControlBlock block = openDevices.get(device.getDeviceName());
        if (block == null) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                return;
            }
            block = new UsbControlBlock(device, connection);
            openDevices.put(device.getDeviceName(), block);
        }
        listener.onConnect(device, block);
    }
}
