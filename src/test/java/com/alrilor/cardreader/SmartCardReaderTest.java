package com.alrilor.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.alrilor.HostLooper;
import com.alrilor.NDKMethod.BasicOper;
import com.alrilor.ReaderSlot;
import com.alrilor.UsbDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The AOA bridge carries frames from the accessory to the reader's serial side and back.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCardReaderTest {

    /** 02, data length 3, data A0 B0 C0, XOR, 03. */
    private static final byte[] FRAME = {2, 0, 0, 0, 3, (byte) 0xA0, (byte) 0xB0, (byte) 0xC0, (byte) 0xD1, 3};

    private final ReaderSlot reader = new ReaderSlot();
    private Path accessoryLink;

    public SmartCardReaderTest() throws IOException {
    }

    @Before
    public void plugInTheAccessory() {
        UsbAccessory accessory = new UsbAccessory("maker", "reader", "AOA reader", "1.0", "", "0001");
        shadowOf(UsbDevices.manager()).setAttachedUsbAccessory(accessory);
        shadowOf(UsbDevices.manager()).grantPermission(accessory);
        accessoryLink = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
    }

    @After
    public void closeReader() {
        BasicOper.dc_exit_device();
        reader.detach();
    }

    /** What the accessory sends first: each chunk behind its two-byte length. */
    private void accessorySends(byte[]... chunks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            out.write(0);
            out.write(chunk.length);
            out.write(chunk);
        }
        Files.write(accessoryLink, out.toByteArray());
    }

    /** What came back to the accessory after what it sent, once it has; empty after the wait. */
    private byte[] answer(int sent, int expected) {
        HostLooper.runUntil(() -> accessoryLink.toFile().length() >= sent + expected, 3000);
        try {
            byte[] all = Files.readAllBytes(accessoryLink);
            return Arrays.copyOfRange(all, sent, all.length);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFrameGoesToSerialAndTheReplyBack() throws IOException {
        reader.attach();
        accessorySends(FRAME);
        assertEquals(0, BasicOper.dc_open_device("AOA", RuntimeEnvironment.getApplication(), "", 0));
        // The serial side is a loopback, so the reply is the frame itself.
        assertArrayEquals(FRAME, answer(FRAME.length + 2, FRAME.length));
        assertEquals(0, BasicOper.dc_exit_device());
        assertEquals(-1, new SmartCardReader().Close());
    }

    @Test
    public void framesAreFoundAcrossChunksAndSideBySide() throws IOException {
        reader.attach();
        byte[] second = {2, 0, 0, 0, 1, 0x41, 0x42, 3};
        // The first frame's end and a whole second frame share the second chunk.
        byte[] rest = ByteBuffer.allocate(FRAME.length - 4 + second.length).put(FRAME, 4, FRAME.length - 4).put(second).array();
        accessorySends(Arrays.copyOf(FRAME, 4), rest);
        assertEquals(0, BasicOper.dc_open_device("AOA", RuntimeEnvironment.getApplication(), "", 0));
        byte[] both = ByteBuffer.allocate(FRAME.length + second.length).put(FRAME).put(second).array();
        assertArrayEquals(both, answer(2 + 4 + 2 + rest.length, both.length));
    }

    @Test
    public void anAccessoryTheUserRefusesDoesNotOpen() {
        Context context = RuntimeEnvironment.getApplication();
        UsbAccessory accessory = UsbDevices.manager().getAccessoryList()[0];
        shadowOf(UsbDevices.manager()).revokePermission(accessory, context.getPackageName());
        reader.attach();
        assertEquals(0, BasicOper.dc_open_device("AOA", context, "", 0));
        Intent refused = new Intent("com.alrilor.ccline.action.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        assertTrue(HostLooper.runUntil(() -> !shadowOf((Application) context).getReceiversForIntent(refused).isEmpty(), 3000));
        context.sendBroadcast(refused);
        HostLooper.idle();
        assertEquals(-1, BasicOper.dc_exit_device());
    }

    @Test
    public void aMalformedFrameIsNotForwarded() throws IOException {
        reader.attach();
        byte[] badChecksum = FRAME.clone();
        badChecksum[8] = 0;
        accessorySends(badChecksum);
        assertEquals(0, BasicOper.dc_open_device("AOA", RuntimeEnvironment.getApplication(), "", 0));
        assertEquals(0, answer(FRAME.length + 2, 1).length);
    }

    @Test
    public void aFrameThatSerialCannotTakeIsAnsweredWithAnErrorFrame() throws IOException {
        // Without the reader the serial port does not open.
        accessorySends(FRAME);
        assertEquals(-3, BasicOper.dc_open_device("AOA", RuntimeEnvironment.getApplication(), "", 0));
        byte[] error = {2, 0, 0, 0, 3, 0x11, 0x11, (byte) 0xC0, (byte) 0xC1, 3};
        assertArrayEquals(error, answer(FRAME.length + 2, error.length));
    }
}
