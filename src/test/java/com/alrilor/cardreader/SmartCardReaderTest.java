package com.alrilor.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbAccessory;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * S14: the AOA bridge carries frames from the accessory to the reader's serial side and back.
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

    /** What the accessory sends first: each frame behind its two-byte length. */
    private void accessorySends(byte[] frame) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(frame.length);
        out.write(frame);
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
