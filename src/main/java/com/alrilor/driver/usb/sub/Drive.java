/*
 * Finds the first attached USB device whose vendor and product IDs appear in a fixed table, asks
 * the user for access to it, and opens a UsbChannel set up from a colon-separated format string.
 * The usual order is requestPermission(), which caches the UsbManager and device and registers a
 * shared receiver, then open(), then read, write, available and clear, and finally closeDevice().
 * closeDevice() closes the channel, unregisters the receiver and drops the cached manager and
 * device, so the next open() searches again. When permission is granted later, the receiver calls
 * PortOper.dc_permissions_confirm().
 */
package com.alrilor.driver.usb.sub;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alrilor.driver.PortOper;
import com.alrilor.driver.utils.Logger;

public class Drive {

    private final String TAG = "UsbDrive";
    // usb
    private UsbManager usbManager;
    /**
     * Cached by requestPermission() or open(). matchVidPid() compares against it, so it must be
     * set before a format is checked.
     */
    private UsbDevice usbDevice;
    /**
     * Created anew in open() once a device is known. While it is null, read() returns null,
     * write() returns -70, available() returns 0 and clear() does nothing.
     */
    private UsbChannel usbChannel;
    // receiver
    private static boolean isRegisterReceiver = false;
    /**
     * Static, so one permission receiver is shared by every Drive instance and registered once,
     * until closeDevice() unregisters it.
     */
    private static BroadcastReceiver mUsbReceiver = null;

    /**
     * Set only by requestPermission(). closeDevice() unregisters the shared receiver through this
     * context, so it does so only on an instance that called requestPermission().
     */
    private Context context = null;

    /**
     * Expects "vid:pid:readType:writeType:readSize:writeSize" with hex IDs and decimal sizes. For
     * example, "1A2B:0003:interrupt:bulk:64:64" matches vendor 0x1A2B and product 0x0003 and sets
     * interrupt reads and bulk writes of 64 bytes. Null or empty input returns false. The type and
     * size fields are parsed only after a match.
     */
    private boolean matchVidPid(String strFormat) {
        if (strFormat == null || strFormat.length() == 0)
            return false;

        Logger.log(TAG, "compareVidPid :  strFormat = " + strFormat);
        String[] str = strFormat.split(":");
        int vid = Integer.parseInt(str[0], 16);
        int pid = Integer.parseInt(str[1], 16);
        Logger.log(TAG, "compareVidPid :  table vid =" + Integer.toHexString(vid) + " pid= " + Integer.toHexString(pid));
        Logger.log(TAG, "compareVidPid :  device vid =" + Integer.toHexString(usbDevice.getVendorId()) + " pid= " + Integer.toHexString(usbDevice.getProductId()));
        if ((vid == usbDevice.getVendorId()) && (pid == usbDevice.getProductId())) {
            Logger.log(TAG, "compareVidPid : OK  vid =" + Integer.toHexString(vid) + " pid= " + Integer.toHexString(pid));
            // Transfer settings go into the channel only when one exists, which is why open()
            // creates the channel before calling this.
            if (usbChannel != null) {

                String read = str[2];
                String write = str[3];

                // Type names match enum constants ignoring case, so "BULK" selects bulk. Any other
                // text selects none, which later makes the channel's read or write return -1.
                if (read.equalsIgnoreCase(UsbChannel.TransferType.control.name()))
                    usbChannel.setReadType(UsbChannel.TransferType.control);
                else if (read.equalsIgnoreCase(UsbChannel.TransferType.interrupt.name()))
                    usbChannel.setReadType(UsbChannel.TransferType.interrupt);
                else if (read.equalsIgnoreCase(UsbChannel.TransferType.bulk.name()))
                    usbChannel.setReadType(UsbChannel.TransferType.bulk);
                else
                    usbChannel.setReadType(UsbChannel.TransferType.none);

                if (write.equalsIgnoreCase(UsbChannel.TransferType.control.name()))
                    usbChannel.setWriteType(UsbChannel.TransferType.control);
                else if (write.equalsIgnoreCase(UsbChannel.TransferType.interrupt.name()))
                    usbChannel.setWriteType(UsbChannel.TransferType.interrupt);
                else if (write.equalsIgnoreCase(UsbChannel.TransferType.bulk.name()))
                    usbChannel.setWriteType(UsbChannel.TransferType.bulk);
                else
                    usbChannel.setWriteType(UsbChannel.TransferType.none);

                // Sizes are packet lengths in bytes, and UsbChannel divides by them when it splits
                // transfers.
                int readPacketSize = Integer.parseInt(str[4]);
                int writePacketSize = Integer.parseInt(str[5]);
                usbChannel.setReadPacketSize(readPacketSize);
                usbChannel.setWritePacketSize(writePacketSize);
            }
            return true;
        } else {
            Logger.log(TAG, "compareVidPid : failed  vid =" + Integer.toHexString(usbDevice.getVendorId()) + " pid= " + Integer.toHexString(usbDevice.getProductId()));
        }
        return false;
    }

    /**
     * Returns the first device in the manager's list whose vendor and product pair is in the table
     * below, or null when none is attached. With several matching devices, the one taken depends
     * on the map's iteration order.
     */
    private UsbDevice findDevice() {
        UsbDevice device = null;
        Logger.debug("--------------------->usb count =" + usbManager.getDeviceList().size());
        for (UsbDevice d : usbManager.getDeviceList().values()) {

            Logger.debug("--------------------->" + "  vid:" + String.format("%04X", d.getVendorId()) + " Pid:" + String.format("%04X", d.getProductId()));
            if ((d.getVendorId() == 0x257B && d.getProductId() == 0x3011)
                    || (d.getVendorId() == 0x257B && d.getProductId() == 0x3010)
                    || (d.getVendorId() == 0x257B && d.getProductId() == 0x3012)
                    || (d.getVendorId() == 0x257B && d.getProductId() == 0xA001)
                    || (d.getVendorId() == 0x257B && d.getProductId() == 0xA003)
                    || (d.getVendorId() == 0x0471 && d.getProductId() == 0x7002)
                    || (d.getVendorId() == 0x0471 && d.getProductId() == 0x7003)
                    || (d.getVendorId() == 0x0471 && d.getProductId() == 0xA112)
                    || (d.getVendorId() == 0x0471 && d.getProductId() == 0xA153)
                    || (d.getVendorId() == 0x257B && d.getProductId() == 0x3031)) {
                device = d;
                break;
            }

        }
        return device;
    }

    /**
     * Returns 0 on success, -2 if the format does not match or the device cannot be opened,
     * -3 without permission and -4 if no supported device is found.
     */
    public int open(Context context, String format) {
        // Reuses the manager and device cached by requestPermission() when both are set. Otherwise
        // it looks them up, checks permission itself, and returns -4 or -3 before any channel
        // exists.
        if (!((usbManager != null) && (usbDevice != null))) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            usbDevice = findDevice();
            if (usbDevice != null) {
                if (usbManager.hasPermission(usbDevice)) {
                    // The channel is built before matchVidPid() so that the format's transfer
                    // types and packet sizes land in it.
                    usbChannel = new UsbChannel(usbManager, usbDevice);
                    if (!matchVidPid(format)) {
                        return -2;
                    } else {
                        if (!usbChannel.open())
                            return -2;
                    }
                } else {
                    return -3;
                }
            } else {
                return -4;
            }
        } else {
            // No permission check is done here. UsbChannel.open() checks permission, and a missing
            // grant shows up as -2.
            usbChannel = new UsbChannel(usbManager, usbDevice);
            if (matchVidPid(format)) {
                if (usbChannel.open()) {
                    // Format ok
                } else {
                    return -2;
                }
            } else {
                return -2;
            }
        }
        return 0;// 成功
    }

    /**
     * Returns exactly length bytes or null. UsbChannel.read() yields length only when its buffer
     * held enough, and any shorter result or error code becomes null, with partial data left
     * buffered for a later call.
     */
    public byte[] read(int length, int timeout) {
        byte[] readBuf = null;
        if (usbChannel != null) {
            byte[] buffer = new byte[length];
            int read = usbChannel.read(length, buffer, timeout);
            if (read >= 0 && read >= length)
                readBuf = buffer;
        }
        return readBuf;
    }

    public int available() {
        return usbChannel == null ? 0 : usbChannel.available();
    }

    /**
     * dwLen is forwarded and used by the channel as the transfer timeout, not as a length.
     */
    public int write(byte[] frame, int dwLen) {
        if (usbChannel == null)
            return -70;
        return usbChannel.write(frame, dwLen);
    }

    /**
     * Returns 0 when permission is already held, 1 when a request was started (the answer arrives
     * later at the receiver), and -1 when no supported device is attached. It always discards any
     * cached manager and device and looks the device up again.
     */
    public int requestPermission(Context context) {
        this.context = context;

        if (usbManager != null) {
            usbManager = null;
        }
        if (usbDevice != null) {
            usbDevice = null;
        }

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // FLAG_MUTABLE lets the system add the device and the grant result to this intent as
        // extras. setPackage limits delivery to this app.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.alrilor.usb").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter("com.alrilor.usb");
        // The filter also admits detach broadcasts, but onReceive() acts only on the permission
        // action.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);


        /**
         * when multiple device use this method  the mUsbReceiver only register once
         */
        if (!isRegisterReceiver) {
            mUsbReceiver = new UsbBroadcastReceiver();
            Logger.debug("--------------------->" + "this.context.registerReceiver");
            context.registerReceiver(mUsbReceiver, filter);
            isRegisterReceiver = true;
        }


        usbDevice = findDevice();
        if (usbManager != null && usbDevice != null && pi != null) {
            if (!usbManager.hasPermission(usbDevice)) {
                usbManager.requestPermission(usbDevice, pi);
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    public void clear() {
        if (usbChannel != null)
            usbChannel.clear();
    }

    /**
     * Returns the channel's close result, or true when no channel was open. Clearing manager,
     * device and channel makes the next open() search and check permission again.
     */
    public boolean closeDevice() {
        boolean isClosed = true;
        if (usbChannel != null) {
            isClosed = usbChannel.close();
        }
        // The receiver is static, so unregistering it here also stops permission callbacks for
        // every other Drive instance.
        if (this.context != null && mUsbReceiver != null) {
            Logger.debug("--------------------->" + "this.context.unregisterReceiver");
            Logger.debug("--------------------->" + "this.context.unregisterReceiver   this.context = " + this.context + "   mUsbReceiver = " + mUsbReceiver);
            this.context.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
            isRegisterReceiver = false;
        }
        usbManager = null;
        usbDevice = null;
        usbChannel = null;
        return isClosed;
    }

    /**
     * Delegates to the channel when one exists and always returns 0.
     */
    public int release() {
        if (usbChannel != null)
            usbChannel.release();
        return 0;
    }

    /**
     * An inner class, so while registered it holds a reference to the Drive that created it.
     */
    private class UsbBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.alrilor.usb".equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Confirms only when the grant flag is true and the intent carries a device. A
                // denial is ignored.
                if ((intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) && (device != null)) {
                    PortOper.dc_permissions_confirm();
                }
            }
        }
    }

}
