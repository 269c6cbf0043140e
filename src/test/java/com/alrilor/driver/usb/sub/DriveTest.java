package com.alrilor.driver.usb.sub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.alrilor.HostLooper;
import com.alrilor.UsbDevices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;

/**
 * The USB driver finds a listed reader, asks for permission, and moves data in packets.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    private static final String BULK = "257B:3011:bulk:bulk:64:64";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Drive drive = new Drive();

    @After
    public void close() {
        drive.closeDevice();
        System.clearProperty("reader.permission");
    }

    /** What the host's connection carried out to the device. */
    private InputStream outgoing() {
        UsbChannel channel = ReflectionHelpers.getField(drive, "usbChannel");
        UsbDeviceConnection connection = ReflectionHelpers.getField(channel, "connection");
        return shadowOf(connection).getOutgoingDataStream();
    }

    @Test
    public void aGrantedReaderOpensAndMovesDataInPackets() throws IOException {
        assertEquals(-1, drive.requestPermission(context));
        UsbDevice device = UsbDevices.plugIn(false, 0x257B, 0x3011, UsbDevices.usbInterface(UsbConstants.USB_CLASS_HID, 0, 0));
        assertEquals(-3, new Drive().open(context, BULK));
        assertEquals(1, drive.requestPermission(context));
        assertEquals(-2, drive.open(context, BULK));

        // The host's answer reaches the reader library.
        context.sendBroadcast(new Intent("com.alrilor.usb").putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        HostLooper.idle();
        assertEquals("granted", System.getProperty("reader.permission"));

        UsbDevices.plugIn(true, 0x257B, 0x3011, UsbDevices.usbInterface(UsbConstants.USB_CLASS_HID, 0, 0));
        assertEquals(0, drive.requestPermission(context));
        assertEquals(0, drive.open(context, BULK));

        byte[] frame = new byte[100];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        assertEquals(100, drive.write(frame, 500));
        byte[] sent = new byte[100];
        assertEquals(100, outgoing().read(sent));
        assertArrayEquals(frame, sent);

        // A read fetches whole 64-byte packets and keeps what was not asked for.
        assertEquals(10, drive.read(10, 500).length);
        assertEquals(54, drive.available());
        drive.clear();
        assertEquals(0, drive.available());
        assertEquals(0, drive.release());

        assertFalse(drive.closeDevice());
        assertEquals(-70, drive.write(frame, 500));
        assertNull(drive.read(10, 500));

        // A second session asks again, and its grant reaches the library too.
        System.clearProperty("reader.permission");
        device = UsbDevices.plugIn(false, 0x257B, 0x3011, UsbDevices.usbInterface(UsbConstants.USB_CLASS_HID, 0, 0));
        assertEquals(1, drive.requestPermission(context));
        context.sendBroadcast(new Intent("com.alrilor.usb").putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        HostLooper.idle();
        assertEquals("granted", System.getProperty("reader.permission"));
    }

    @Test
    public void wrongFormatsAndUnlistedDevicesDoNotOpen() {
        UsbDevices.plugIn(true, 0x1234, 0x3011, UsbDevices.usbInterface(UsbConstants.USB_CLASS_HID, 0, 0));
        assertEquals(-4, drive.open(context, BULK));

        UsbDevices.plugIn(true, 0x257B, 0x3011, UsbDevices.usbInterface(UsbConstants.USB_CLASS_HID, 0, 0));
        assertEquals(-2, drive.open(context, "257B:3012:bulk:bulk:64:64"));
        assertEquals(0, drive.open(context, "257B:3011:control:control:64:64"));
        assertEquals(10, drive.read(10, 500).length);
        // A transfer type it does not know moves nothing.
        assertEquals(0, drive.open(context, "257B:3011:iso:iso:64:64"));
        assertNull(drive.read(10, 500));
        assertEquals(-1, drive.write(new byte[10], 500));
        drive.closeDevice();

        // These two products talk over a smart card class interface only.
        UsbDevices.manager().getDeviceList().values().forEach(d -> shadowOf(UsbDevices.manager()).removeUsbDevice(d));
        UsbDevices.plugIn(true, 0x257B, 0xA001, UsbDevices.usbInterface(UsbConstants.USB_CLASS_HID, 0, 0));
        assertEquals(-2, drive.open(context, "257B:A001:interrupt:interrupt:64:64"));
        drive.closeDevice();
        UsbDevices.plugIn(true, 0x257B, 0xA001, UsbDevices.usbInterface(UsbConstants.USB_CLASS_CSCID, 0, 0));
        assertEquals(0, drive.open(context, "257B:A001:interrupt:interrupt:64:64"));
    }
}
