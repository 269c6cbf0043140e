/*
 * Owns one USB connection and the interface it claims, and moves data by control, interrupt or
 * bulk transfers chosen through readType and writeType. The caller sets the transfer types and
 * packet sizes and then calls open(), which checks permission, picks an interface, claims it and
 * records its endpoints. read() pulls whole packets into a 4096-byte LocalByteBuffer until len
 * bytes are held, then drains them to the caller, so unread bytes persist between calls until
 * clear(). write() cuts a frame into writePacketSize pieces. close() drops the connection and the
 * device reference, so a closed instance cannot be opened again.
 */
package com.alrilor.driver.usb.sub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.alrilor.driver.utils.HexDump;
import com.alrilor.driver.utils.LocalByteBuffer;
import com.alrilor.driver.utils.Logger;

import java.util.Arrays;

public class UsbChannel {
    public enum TransferType {
        bulk, interrupt, control, none
    }

    /**
     * Both default to none, under which read() and write() return -1 until a type is set.
     */
    private TransferType readType = TransferType.none;
    private TransferType writeType = TransferType.none;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    /**
     * Non-null only between a successful claimDevice() and close(). Transfers use it without a
     * null check, so open() must succeed first.
     */
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    /**
     * Filled by assignEndpoints(). An endpoint stays null if the claimed interface has none of
     * that type and direction.
     */
    private UsbEndpoint interruptOutEndpoint;
    private UsbEndpoint interruptInEndpoint;
    private UsbEndpoint bulkOutEndpoint;
    private UsbEndpoint bulkInEndpoint;
    private int readPacketSize;
    private int writePacketSize;
    /**
     * Holds received bytes that read() has not handed out yet, and available() reports its fill.
     */
    private LocalByteBuffer buffer;

    public UsbChannel(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        buffer = new LocalByteBuffer(4096);
    }

    /**
     * findInterface() must run first because claimDevice() fails when usbInterface is null.
     * Endpoints are read only after the claim succeeds.
     */
    private boolean openInterface() {
        boolean success = false;
        usbInterface = findInterface();
        if (usbInterface != null) {
            if (claimDevice()) {
                assignEndpoints();
                success = true;
            } else
                success = false;
        } else
            success = false;
        return success;
    }

    /**
     * If a connection is already open, it is closed first, and the device and interface references
     * are dropped, which makes the null check below fail. So a claim is made only on a channel
     * with no open connection. Any failure after the device is opened leaves every reference null.
     */
    private boolean claimDevice() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            connection.close();
            connection = null;
            usbDevice = null;
            interruptOutEndpoint = null;
            interruptInEndpoint = null;
            bulkOutEndpoint = null;
            bulkInEndpoint = null;
        }
        if (usbDevice == null || usbInterface == null) {
            usbInterface = null;
            usbDevice = null;
            interruptOutEndpoint = null;
            interruptInEndpoint = null;
            bulkOutEndpoint = null;
            bulkInEndpoint = null;
            return false;
        }
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            return false;
        }
        // With force set to true, Android may disconnect a kernel driver that holds the interface
        // so that it can be claimed.
        if (connection.claimInterface(usbInterface, true))
            return true;
        else {
            usbInterface = null;
            connection.close();
            connection = null;
            usbDevice = null;
            interruptOutEndpoint = null;
            interruptInEndpoint = null;
            bulkOutEndpoint = null;
            bulkInEndpoint = null;
            return false;
        }
    }

    /**
     * For the two product IDs in the first test, it keeps the last interface of the smart-card
     * class with subclass and protocol 0. For any other device it returns the first HID-class
     * interface whose subclass/protocol pair is 0/0, 1/1 or 0/1. Returns null when nothing fits,
     * and open() then fails.
     */
    private UsbInterface findInterface() {
        UsbInterface found = null;
        UsbInterface intf = null;
        int icount = usbDevice.getInterfaceCount();
        Logger.debug("getInterfaceCount = " + icount);
        for (int i = 0; i < icount; i++) {
            intf = usbDevice.getInterface(i);
            Logger.debug(" class = " + intf.getInterfaceClass() + " subclass = " + intf.getInterfaceSubclass() + " protocol = " + intf.getInterfaceProtocol());
            if ((usbDevice.getVendorId() == 0x257B && usbDevice.getProductId() == 0xA001) || (usbDevice.getVendorId() == 0x257B && usbDevice.getProductId() == 0xA003)) {
                // the last matching interface is used for these devices
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID && intf.getInterfaceSubclass() == 0x0 && intf.getInterfaceProtocol() == 0x0)
                    found = intf;
            } else {
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID && intf.getInterfaceSubclass() == 0x0 && intf.getInterfaceProtocol() == 0x00)
                    return intf;
                else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID && intf.getInterfaceSubclass() == 0x01 && intf.getInterfaceProtocol() == 0x01)
                    return intf;
                else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID && intf.getInterfaceSubclass() == 0x00 && intf.getInterfaceProtocol() == 0x01)
                    return intf;
            }
        }
        return found;
    }

    /**
     * When the interface lists several endpoints of the same type and direction, the last one
     * wins.
     */
    private void assignEndpoints() {
        if (connection != null && usbInterface != null) {
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        interruptOutEndpoint = endpoint;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        interruptInEndpoint = endpoint;
                    }
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        bulkOutEndpoint = endpoint;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkInEndpoint = endpoint;
                    }
                }
            }
        }
    }

    public void setReadType(TransferType readType) {
        this.readType = readType;
    }

    /**
     * Counts only bytes already buffered and does not query the device.
     */
    public int available() {
        return buffer.readableBytes();
    }

    /**
     * Fetches enough packets for the buffer to hold len bytes, keeping what each brings. With len
     * 100, 10 buffered and full 64-byte packets, 90 / 64 rounds up to 2 reads, 128 bytes are added,
     * and 38 remain after this call. readPacketSize must be non-zero once more data is needed.
     */
    public int read(int len, byte[] buf, int timeout) {
        int res;
        if (len > available()) {
            int count = (len - available()) / readPacketSize;
            if ((len - available()) % readPacketSize != 0)
                count++;
            // One packet-sized scratch array is reused, and it is zeroed before each transfer so
            // the debug dump shows only that packet's bytes.
            byte[] temp = new byte[readPacketSize];
            int total = 0;
            for (int i = 0; i < count; i++) {
                Arrays.fill(temp, (byte) 0);
                if (readType == TransferType.control) {
                    // Built from the class-type and device-to-host bits with fixed request fields.
                    // The data stage returns at most readPacketSize bytes into temp over the
                    // default control endpoint.
                    int bRequestType = UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | 0x01;
                    int bRequest = 0x01;
                    int wValue = 0x0300;
                    int wIndex = 0x00;
                    int dwLen = readPacketSize;
                    res = connection.controlTransfer(bRequestType, bRequest, wValue, wIndex, temp, dwLen, timeout);
                    Logger.debug("usbReceive control : len = " + res + " -> " + HexDump.toHexString(temp));
                    // A negative result ends the call and is returned as is. Bytes from earlier
                    // packets in this call stay buffered.
                    if (res < 0)
                        return res;
                    // Counts and buffers only the bytes the device returned.
                    total += res;
                    buffer.writeBytes(Arrays.copyOf(temp, res));
                } else if (readType == TransferType.interrupt) {
                    // The interrupt IN endpoint is read with bulkTransfer(), which Android also
                    // accepts for interrupt endpoints.
                    res = connection.bulkTransfer(interruptInEndpoint, temp, readPacketSize, timeout);
                    Logger.debug("usbReceive interrupt : len =  " + res + " -> " + HexDump.toHexString(temp));
                    if (res < 0)
                        return res;
                    total += res;
                    buffer.writeBytes(Arrays.copyOf(temp, res));
                } else if (readType == TransferType.bulk) {
                    res = connection.bulkTransfer(bulkInEndpoint, temp, readPacketSize, timeout);
                    Logger.debug("usbReceive interrupt : len =  " + res + " -> " + HexDump.toHexString(temp));
                    if (res < 0)
                        return res;
                    total += res;
                    buffer.writeBytes(Arrays.copyOf(temp, res));
                } else {
                    Logger.debug("usbReceive : usbOutEndPointType error ");
                    return -1;
                }
            }
        }
        // Returns len on success. A negative value is a transfer error, and -1 means no read type
        // is set or the device sent fewer than len bytes, which stay buffered.
        return buffer.readBytes(buf);
    }

    public void setWriteType(TransferType writeType) {
        this.writeType = writeType;
    }

    public void setReadPacketSize(int readPacketSize) {
        this.readPacketSize = readPacketSize;
    }

    /**
     * Splits frame.length, not dwLen, into ceil(frame.length / writePacketSize) packets. dwLen is
     * passed to every transfer as its timeout in milliseconds. A failed packet returns -1 at once,
     * after the earlier packets have already gone out.
     */
    public int write(byte[] frame, int dwLen) {
        int total = 0;
        int count = frame.length / writePacketSize;
        int last = frame.length % writePacketSize;
        if (last != 0)
            count++;
        // Control and interrupt writes send every packet at full writePacketSize and zero-pad the
        // tail. For example, frame 150 with size 64 gives count 3 and last 22, so the packets are
        // 64, 64 and 22 bytes plus 42 zeros. The return value sums the bytes each transfer
        // reports, up to 192.
        if (writeType == TransferType.control) {
            for (int i = 0; i < count; i++) {
                byte[] buf = new byte[writePacketSize];
                // Only the final packet of an uneven frame copies last bytes. With last 0, every
                // packet copies a full writePacketSize.
                System.arraycopy(frame, i * writePacketSize, buf, 0, (i + 1) * writePacketSize > frame.length ? last : writePacketSize);
                Logger.debug("usbSend control : len = " + writePacketSize + " -> " + HexDump.toHexString(buf));
                int bRequestType = UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01;
                int bRequest = 0x09;
                int wValue = 0x0300;
                int wIndex = 0x00;
                // A host-to-device class request whose data stage carries one packet.
                int res = connection.controlTransfer(bRequestType, bRequest, wValue, wIndex, buf, buf.length, dwLen);
                if (res < 0)
                    return -1;
                else
                    total += res;
            }
            return total;
        } else if (writeType == TransferType.interrupt) {
            for (int i = 0; i < count; i++) {
                byte[] buf = new byte[writePacketSize];
                System.arraycopy(frame, i * writePacketSize, buf, 0, (i + 1) * writePacketSize > frame.length ? last : writePacketSize);
                Logger.debug("usbSend interrupt : len = " + writePacketSize + " -> " + HexDump.toHexString(buf));
                int res = connection.bulkTransfer(interruptOutEndpoint, buf, buf.length, dwLen);
                if (res < 0)
                    return -1;
                else
                    total += res;
            }
            return total;
        } else if (writeType == TransferType.bulk) {
            // Bulk writes send the full packets first and then the remainder unpadded. Frame 150
            // with size 64 sends 64, 64 and then 22 bytes.
            for (int i = 0; i < (last == 0 ? count : count - 1); i++) {
                byte[] buf = new byte[writePacketSize];
                System.arraycopy(frame, i * writePacketSize, buf, 0, writePacketSize);
                Logger.debug("usbSend interrupt : len = " + writePacketSize + " -> " + HexDump.toHexString(buf));
                int res = connection.bulkTransfer(bulkOutEndpoint, buf, buf.length, dwLen);
                if (res < 0)
                    return -1;
                else
                    total += res;
            }
            if (last > 0) {
                // The remainder is frame.length minus the bytes already reported sent, 150 - 128 =
                // 22 in that example.
                byte[] buf = new byte[frame.length - total];
                System.arraycopy(frame, total, buf, 0, frame.length - total);
                Logger.debug("usbSend interrupt : len = " + writePacketSize + " -> " + HexDump.toHexString(buf));
                int res = connection.bulkTransfer(bulkOutEndpoint, buf, buf.length, dwLen);
                if (res < 0)
                    return -1;
                else
                    total += res;
            }
            return total;
        } else {
            Logger.debug("usbSend : usbOutEndPointType error");
            return -1;
        }
    }

    public void setWritePacketSize(int writePacketSize) {
        this.writePacketSize = writePacketSize;
    }

    /**
     * Discards buffered bytes that read() has not handed out.
     */
    public void clear() {
        buffer.clear();
    }

    public void release() {
    }

    /**
     * Checks run in order: manager, device, permission, then interface claim. Each failure is only
     * logged and yields false.
     */
    public boolean open() {
        boolean res = false;
        if (usbManager == null)
            Logger.debug("usbManager == null");// failure
        else if (usbDevice == null)
            Logger.debug("usbDevice == null");// failure
        else if (!usbManager.hasPermission(usbDevice))
            Logger.debug("!usbManager.hasPermission(usbDevice)");// failure
        else {
            if (!openInterface())
                Logger.debug("!getUsbInterfaces()");// failure
            else
                res = true;// success
        }
        return res;
    }

    /**
     * Clears endpoints, device and interface before claimDevice(), which then closes the open
     * connection. With the device reference gone, open() on this instance fails afterwards, which
     * is why Drive builds a new channel for each open.
     */
    public boolean close() {
        interruptOutEndpoint = null;
        interruptInEndpoint = null;
        bulkOutEndpoint = null;
        bulkInEndpoint = null;
        usbDevice = null;
        usbInterface = null;
        return claimDevice();
    }
}
