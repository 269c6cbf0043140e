/*
 * Runs FirmwareUpgrade against ReaderSlot and checks the exact sequence of callback reports. Where
 * the upgrade succeeds, it also checks that the bytes written to the file named by the
 * reader.upgrade property equal the image. Before each test, setUp attaches the reader, mounts
 * external storage, and makes a fresh 2500-byte image and an empty target file; tearDown closes
 * the reader and clears the property. Each test waits for its last expected report through
 * reportsUntil, which keeps the main looper running, before it compares anything.
 */
package com.alrilor.NDKMethod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alrilor.HostLooper;
import com.alrilor.ReaderSlot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A firmware upgrade sends the file to the reader stand-in, which keeps what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    private final ReaderSlot reader = new ReaderSlot();
    /**
     * The list is synchronized because callbacks may add to it from another thread while the test
     * reads it; reportsUntil hands back a copy for the comparison.
     */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private final FirmwareUpgrade upgrade = new FirmwareUpgrade(new FirmwareUpgradeResultInterface() {
        @Override
        public void updataProcess(int iProcess, int iTotal) {
            reports.add("package " + iProcess + " of " + iTotal);
        }

        @Override
        public void fileSize(long lSize) {
            reports.add("size " + lSize);
        }

        @Override
        public void updataResult(int iResult) {
            reports.add("result " + iResult);
        }

        @Override
        public void errorPackageNum(int iPackNum) {
            reports.add("error in package " + iPackNum);
        }
    });
    private Path image;
    private Path received;

    public FirmwareUpgradeTest() throws IOException {
    }

    @Before
    public void setUp() throws IOException {
        reader.attach();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] bytes = new byte[2500];
        // A fixed seed gives the same image on every run, so a failure can be repeated.
        new Random(7).nextBytes(bytes);
        image = Files.write(Files.createTempFile("firmware", ".bin"), bytes);
        received = Files.createTempFile("received", ".bin");
        // The reader writes the bytes it receives to the file this property names.
        System.setProperty("reader.upgrade", received.toString());
    }

    @After
    public void tearDown() {
        BasicOper.dc_exit();
        reader.detach();
        System.clearProperty("reader.upgrade");
    }

    private List<String> reportsUntil(String last) {
        // Fails the test if last does not appear within 8 seconds; the copy taken then is a
        // snapshot that later callbacks cannot change.
        assertTrue(HostLooper.runUntil(() -> reports.contains(last), 8000));
        return new ArrayList<>(reports);
    }

    @Test
    public void type1SendsTheFileInThePackagesTheReaderAsksFor() throws IOException {
        upgrade.StartUpgrade(image.toString(), "/dev/ttyS1", 115200);
        // Type 1 over the serial path reports extra results before the size; the 2500 bytes go in
        // three packages of 1024 + 1024 + 452, and 1024 is what the second callback argument
        // carries.
        assertEquals(Arrays.asList("result 2", "result 0", "result 13", "result 2", "size 2500",
                "package 1 of 1024", "package 2 of 1024", "package 3 of 1024", "result 11"), reportsUntil("result 11"));
        assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(received));
    }

    @Test
    public void type2SendsTheFileInFixedPackages() throws IOException {
        upgrade.StartUpgrade(2, image.toString());
        assertEquals(Arrays.asList("result 2", "size 2500",
                "package 1 of 1024", "package 2 of 1024", "package 3 of 1024", "result 11"), reportsUntil("result 11"));
        assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(received));

        // Any other file type, such as a merchant number file, goes the same way.
        reports.clear();
        // Emptying the target first means the comparison below proves that the type 3 upgrade
        // wrote the file again.
        Files.write(received, new byte[0]);
        upgrade.StartUpgrade(3, image.toString());
        reportsUntil("result 11");
        assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(received));
    }

    @Test
    public void aFailedPackageIsReported() {
        // A target inside a folder that does not exist cannot be written, so the first package
        // fails, yet result 11 still ends the upgrade.
        System.setProperty("reader.upgrade", received.resolveSibling("missing-folder").resolve("received.bin").toString());
        upgrade.StartUpgrade(2, image.toString());
        assertEquals(Arrays.asList("result 2", "size 2500", "package 1 of 1024", "error in package 1", "result 11"),
                reportsUntil("result 11"));
    }

    @Test
    public void noReaderNoStorageOrNoFileEndTheUpgrade() {
        // With no reader, the upgrade ends at result 10 before any other report; with storage
        // removed, it ends at result 3 after result 2; and a missing image ends it at result 4.
        reader.detach();
        upgrade.StartUpgrade(2, image.toString());
        assertEquals(Collections.singletonList("result 10"), reportsUntil("result 10"));

        reports.clear();
        reader.attach();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        upgrade.StartUpgrade(2, image.toString());
        assertEquals(Arrays.asList("result 2", "result 3"), reportsUntil("result 3"));

        reports.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        upgrade.StartUpgrade(2, image.resolveSibling("missing.bin").toString());
        assertEquals(Arrays.asList("result 2", "result 4"), reportsUntil("result 4"));
    }
}
