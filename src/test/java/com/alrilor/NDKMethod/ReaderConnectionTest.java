/*
 * Checks each way of opening and closing the reader, the Bluetooth and USB-permission return
 * codes, and the serial port list. open() treats a 1001 status from dc_CheckCard as a closed
 * reader, so the tests can see whether a connection stands after each open and exit. closeReader
 * exits, detaches the reader and resets Bluetooth support, which ShadowBluetoothAdapter holds
 * statically and would otherwise carry into the next test.
 */
package com.alrilor.NDKMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.alrilor.ReaderSlot;
import com.alrilor.UsbDevices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Opening and closing the reader, USB permission and serial ports.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionTest {

    private final ReaderSlot reader = new ReaderSlot();
    private final Context context = RuntimeEnvironment.getApplication();

    public ReaderConnectionTest() throws IOException {
    }

    @After
    public void closeReader() {
        BasicOper.dc_exit();
        reader.detach();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    private static boolean open() {
        // Any other status, with or without a card, counts as open.
        return !BasicOper.dc_CheckCard().startsWith("1001|");
    }

    @Test
    public void eachWayOpensAnAttachedReaderAndClosesIt() {
        ApduOper apduOper = new ApduOper();
        // Before attach, every open call returns a negative value.
        assertTrue(BasicOper.dc_open("AUSB", context, "", 0) < 0);
        assertTrue(BasicOper.DcOpen("AUSB", context, "", 0) < 0);
        assertTrue(apduOper.dc_open("AUSB", context, "", 0) < 0);
        assertTrue(BasicOper.dc_open_device("USB", context, "", 0) < 0);
        assertTrue(BasicOper.dc_open_system("AUSB", context, "", 0) < 0);

        reader.attach();
        assertTrue(BasicOper.dc_open("AUSB", context, "", 0) > 0);
        assertTrue(open());
        assertEquals(0, BasicOper.dc_exit());
        assertTrue(!open());

        // A DcOpen over a serial path is closed by ApduOper's dc_exit, so an exit through one
        // class ends a connection opened through the other.
        assertTrue(BasicOper.DcOpen("COM", context, "/dev/ttyS1", 115200) > 0);
        assertEquals(0, apduOper.dc_exit());
        assertTrue(!open());
        assertTrue(apduOper.dc_open("AUSB", context, "", 0) > 0);
        assertTrue(open());

        assertTrue(BasicOper.dc_open_device("USB", context, "", 0) > 0);
        assertEquals(0, BasicOper.dc_exit_device());
        assertTrue(!open());

        assertTrue(BasicOper.dc_open_system("AUSB", context, "", 0) > 0);
        assertEquals(0, BasicOper.dc_exit_system());
        assertTrue(!open());
    }

    @Test
    public void bluetoothOpensAPairedReaderByName() {
        reader.attach();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        // The return codes are -3 with no bonded device, -2 when no bonded device has the
        // requested name, a positive handle on a match, and -1 once Bluetooth is unsupported.
        assertEquals(-3, BasicOper.dc_openBluetooth("BT", context, "DC-Reader", 0));

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("DC-Reader");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        assertEquals(-2, BasicOper.dc_openBluetooth("BT", context, "Other", 0));
        assertTrue(BasicOper.dc_openBluetooth("BT", context, "DC-Reader", 0) > 0);
        assertTrue(open());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(-1, BasicOper.dc_openBluetooth("BT", context, "DC-Reader", 0));
    }

    @Test
    public void usbPermissionIsAskedForAListedReaderOnly() {
        // With no USB device the call gives -2, and a device not on the reader list also gives -2.
        assertEquals(-2, BasicOper.dc_AUSB_ReqPermission(context));
        UsbDevices.plugIn(false, 0x1234, 0x5678);
        assertEquals(-2, BasicOper.dc_AUSB_ReqPermission(context, "my.usb"));

        // Listed for the overload with an action only.
        UsbDevices.plugIn(false, 1137, 28675);
        // The overload without an action refuses the device listed only for the action overload,
        // and it accepts the third device.
        assertEquals(-2, BasicOper.dc_AUSB_ReqPermission(context));
        assertEquals(0, BasicOper.dc_AUSB_ReqPermission(context, "my.usb"));

        UsbDevices.plugIn(true, 9595, 12305);
        assertEquals(0, BasicOper.dc_AUSB_ReqPermission(context));
    }

    @Test
    public void serialPortsAreTheDevicesOfTheMachinesSerialDrivers() throws IOException {
        Set<String> expected = new HashSet<>();
        File[] devices = new File("/dev").listFiles();
        // Reads the host's /proc/tty/drivers, so the test needs a Linux machine with /dev. Each
        // line lists the driver, device path prefix, major number, minor range and type, and every
        // /dev entry that starts with the prefix of a serial-type driver is expected.
        for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
            String[] fields = line.trim().split(" +");
            if (fields[fields.length - 1].equals("serial")) {
                for (File device : devices) {
                    if (device.getPath().startsWith(fields[1])) {
                        expected.add(device.getPath());
                    }
                }
            }
        }
        // The results are compared as sets, so the order and any duplicates in the returned array
        // don't matter.
        assertEquals(expected, new HashSet<>(Arrays.asList(BasicOper.dc_getSerialPortPaths())));
    }
}
