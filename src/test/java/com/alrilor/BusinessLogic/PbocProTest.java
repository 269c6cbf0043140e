/*
 * Tests PbocPro against the ReaderSlot. openReader attaches the slot, opens the library with
 * dc_open and records each listener call into heard as code|data|msg; closeReader undoes this in
 * reverse. Cards come from sample files or from lines given to insertLines. Synchronous reads are
 * checked both through the PbocInfo overload and through string overloads, which answer a
 * four-digit code and fields joined by '|'.
 */
package com.alrilor.BusinessLogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.alrilor.HostLooper;
import com.alrilor.NDKMethod.BasicOper;
import com.alrilor.ReaderSlot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bank cards through PbocPro, on the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PbocProTest {

    /**
     * The chip's track 2, ending in F rather than in the ';'…'?' form the magnetic stripe gives.
     */
    private static final String TRACK2 = "6222021234567890=25122010000000000000F";

    private final ReaderSlot reader = new ReaderSlot();
    private final PbocPro pbocPro = new PbocPro();
    private final List<String> heard = new ArrayList<>();

    /**
     * Declared only because the ReaderSlot field initializer can throw IOException.
     */
    public PbocProTest() throws IOException {
    }

    @Before
    public void openReader() {
        reader.attach();
        BasicOper.dc_open("AUSB", RuntimeEnvironment.getApplication(), "", 0);
        pbocPro.setOnPbocReadInfoListener((code, data, msg) -> heard.add(code + "|" + data + "|" + msg));
    }

    @After
    public void closeReader() throws IOException {
        // Reverse order of openReader: close the library, then remove the device and any card.
        BasicOper.dc_exit();
        reader.detach();
        reader.pull();
    }

    /**
     * Shared by the contact and contactless reads, which must yield the same fields; ic55Data
     * matches the hex 9F26088877665544332211 that the string overload prints.
     */
    private static void assertChip(PbocInfo info) {
        assertEquals("6222021234567890", info.cardNo);
        assertEquals("001", info.icCardSeqNumber);
        assertEquals("251231", info.expiredDate);
        assertEquals(TRACK2, info.track2Data);
        assertArrayEquals(new byte[]{(byte) 0x9F, 0x26, 0x08, (byte) 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11}, info.ic55Data);
    }

    @Test
    public void eachKindOfBankCardIsRead() throws IOException {
        reader.insert("bankcard.card");
        PbocInfo magnetic = pbocPro.ReadPbocInfo(CardType.MAG_CARD);
        assertEquals("6222021234567890", magnetic.cardNo);
        assertEquals("%B6222021234567890^ZHANG/SAN^2512201?", magnetic.track1Data);
        assertEquals(";6222021234567890=25122010000000000?", magnetic.track2Data);
        assertEquals(";996222021234567890=1560000000000000?", magnetic.track3Data);
        // Most bank cards carry no track 3.
        reader.insertLines("tracks=%B6222021234567890^ZHANG/SAN^2512201?|;6222021234567890=25122010000000000?|");
        magnetic = pbocPro.ReadPbocInfo(CardType.MAG_CARD);
        assertEquals("6222021234567890", magnetic.cardNo);
        assertEquals("", magnetic.track3Data);
        // Reinserted so the chip read below gets the full sample again.
        reader.insert("bankcard.card");

        assertChip(pbocPro.ReadPbocInfo(CardType.IC_CARD));
        // Answers 0000 and a message, then card number, sequence number, name, a 1, expiry, track
        // 2 and the 55 data in hex, all joined by '|'.
        assertEquals("0000|读数据成功|6222021234567890|001|张三|1|251231|" + TRACK2 + "|9F26088877665544332211",
                pbocPro.ReadPbocInfo(1, 100, 5));

        reader.insert("bankcard-rf.card");
        assertChip(pbocPro.ReadPbocInfo(CardType.RF_CARD));
        // The contactless card is not in the contact slot.
        PbocInfo none = pbocPro.ReadPbocInfo(CardType.IC_CARD);
        // A failed typed read gives an empty cardNo but a null ic55Data.
        assertEquals("", none.cardNo);
        assertNull(none.ic55Data);
    }

    @Test
    public void readsWithoutACardTimeOutOrFail() throws IOException {
        long start = SystemClock.elapsedRealtime();
        assertEquals("0002|操作超时", pbocPro.ReadPbocInfo(1, 5));
        assertEquals("0002|操作超时", pbocPro.ReadPbocInfo(2, 5));
        // Each read waits its whole timeout for a card.
        assertTrue(SystemClock.elapsedRealtime() - start >= 10000);
        // Type 3 is not a read type here and gets 0004.
        assertEquals("0004|类型参数错误", pbocPro.ReadPbocInfo(3, 5));

        // A card that holds no bank record.
        reader.insertLines("atr=3B00");
        assertEquals("0001|读数据错误", pbocPro.ReadPbocInfo(1, 5));
    }

    @Test
    public void anAsynchronousReadEndsOnTheCardOrItsTimeout() throws IOException {
        reader.insert("bankcard.card");
        // Asynchronous codes drop the leading zeros: 0, 1 and 2 match the synchronous 0000, 0001
        // and 0002.
        pbocPro.ReadPbocInfoAsyn(1, 5);
        assertTrue(HostLooper.runUntil(() -> !heard.isEmpty(), 4000));
        // Here the number ends in F, unlike PbocInfo.cardNo.
        assertTrue(heard.get(0).startsWith("0|6222021234567890F|001|"));

        heard.clear();
        reader.insert("bankcard-rf.card");
        pbocPro.ReadPbocInfoAsyn(2, 5);
        assertTrue(HostLooper.runUntil(() -> !heard.isEmpty(), 4000));
        assertTrue(heard.get(0).startsWith("0|6222021234567890F|001|"));

        heard.clear();
        reader.pull();
        pbocPro.ReadPbocInfoAsyn(1, 1);
        assertTrue(HostLooper.runUntil(() -> !heard.isEmpty(), 3000));
        // A 1 s timeout ends well within the 3000 ms poll, with empty data.
        assertEquals("2||操作超时", heard.get(0));

        heard.clear();
        reader.insertLines("atr=3B00");
        pbocPro.ReadPbocInfoAsyn(1, 1);
        assertTrue(HostLooper.runUntil(() -> !heard.isEmpty(), 3000));
        assertEquals("1||读数据错误", heard.get(0));
    }

    @Test
    public void cancelStopsTheAsynchronousRead() {
        // The host's clock runs the wait at once; a long one lasts until the cancel.
        pbocPro.ReadPbocInfoAsyn(2, 1000000);
        pbocPro.CancelOperation();
        // Heard with no wait: CancelOperation reports the cancel itself.
        assertEquals("3||操作取消", heard.get(0));
        assertTrue(HostLooper.runUntil(() -> heard.size() == 2, 2000));
        // The read then ends and reports the same cancel again, so a listener hears it twice.
        assertEquals("3||操作取消", heard.get(1));
    }
}
