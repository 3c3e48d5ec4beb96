/*
 * Turns UsbManager broadcasts into listener calls; a granted permission request and a request for
 * a device already permitted both end in connect, which opens a new connection on each call.
 */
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

/**
 * Stand-in for the UVCCamera library's USBMonitor (a USB camera library served by no registry),
 * on the platform's UsbManager: reports attached and detached devices, asks for the permission to
 * use one and opens it.
 */
public class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * An opened device: what UVCCamera.open takes.
     */
    public static final class UsbControlBlock {
        public final UsbDevice device;
        public final UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private OnDeviceConnectListener listener;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            OnDeviceConnectListener target = listener;
            if (device == null || target == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                target.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                target.onDetach(device);
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connect(device);
            } else {
                target.onCancel(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Starts watching; the devices already plugged in are reported as attached.
     */
    public synchronized void register() {
        if (registered || usbManager == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (listener != null) {
                listener.onAttach(device);
            }
        }
    }

    public synchronized void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    public void destroy() {
        unregister();
        listener = null;
    }

    /**
     * Opens the device at once when the app holds its permission, else asks the user; the answer
     * arrives as onConnect or onCancel.
     */
    public void requestPermission(UsbDevice device) {
        if (device == null || usbManager == null) {
            if (listener != null) {
                listener.onCancel(device);
            }
            return;
        }
        if (usbManager.hasPermission(device)) {
            connect(device);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    private void connect(UsbDevice device) {
        OnDeviceConnectListener target = listener;
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (target == null) {
            return;
        }
        if (connection == null) {
            target.onCancel(device);
            return;
        }
        // createNew is always true here because every call opens a fresh UsbDeviceConnection,
        // unlike the library, which keeps one control block per device it already holds and passes
        // false when it reuses it.
        target.onConnect(device, new UsbControlBlock(device, connection), true);
    }
}
