/*
 * Drives BasicOper's card reads against ReaderSlot, whose inserted sample card or key=value lines
 * decide what the reader answers, and checks the result strings and entity fields each call
 * returns. Every test starts with the reader attached and opened by dc_open, and ends with
 * dc_exit_system, detach and pull, so no card or connection carries into the next test. Results
 * are status|payload strings: the tests expect 0000 on success, and 0001 or 1001 on failure. The
 * usage-count test relies on the counter that dc_open_system loads and dc_exit_system drops, so
 * its calls must keep their order.
 */
package com.alrilor.NDKMethod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrilor.HostLooper;
import com.alrilor.ReaderSlot;
import com.alrilor.dc_licensesdk.RsLicense.DcRsLicense;
import com.alrilor.entitys.HealthCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * The licence login, health card, social security serial, IC card number, usage counts and barcode
 * through BasicOper, on the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReadTest {

    /**
     * Lines in the form insertLines takes, where each apdu entry pairs a command with the reply
     * the reader gives; both are needed, together with the card lines in the same call, before the
     * serial can be read through interface 1.
     */
    private static final String SS_SELECT = "apdu.00A404000F7378312E73682EC9E7BBE1B1A3D5CF=9000";
    private static final String SS_RECORD = "apdu.00B2010412=0110110100D1560000050001ABCDEF1234569000";

    private final ReaderSlot reader = new ReaderSlot();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Declares IOException because Java requires a constructor to declare checked exceptions
     * thrown by instance field initializers such as the ReaderSlot creation.
     */
    public CardReadTest() throws IOException {
    }

    @Before
    public void openReader() {
        reader.attach();
        BasicOper.dc_open("AUSB", context, "", 0);
    }

    @After
    public void closeReader() throws IOException {
        BasicOper.dc_exit_system();
        reader.detach();
        reader.pull();
    }

    @Test
    public void theLicenceServerRefusesLogin() {
        BasicOper.dc_init(context, "app-id");
        // Idling runs anything dc_init posted to the main looper, so the check sees the login
        // outcome rather than the state before it.
        HostLooper.idle();
        assertEquals(DcRsLicense.REFUSED, BasicOper.mHandle);
    }

    @Test
    public void aHealthCardIsReadWithoutAPhoto() throws IOException {
        reader.insert("health.card");
        HealthCard card = BasicOper.ReadHealthCard();
        assertEquals("王五", card.getName());
        assertEquals("男", card.getSex());
        assertEquals("19850505", card.getBirthday());
        assertEquals("北京", card.getPlaceOfBirth());
        assertEquals("110101198505051234", card.getId());
        assertEquals("H0001234567", card.getHealthCardNum());
        assertEquals("R2020001", card.getRecordNum());
        assertNull(card.getPhotoData());

        // The fields are pipe-separated in the order of the getters checked above, with a nation
        // field after sex, and the last field is the photo in hex: 0102 comes back as the bytes
        // {1, 2}.
        reader.insertLines("health=王五|男|汉|19850505|北京|110101198505051234|H0001234567|R2020001|0102");
        assertArrayEquals(new byte[]{1, 2}, BasicOper.ReadHealthCard().getPhotoData());

        reader.pull();
        // With the card pulled, the read gives null rather than an empty HealthCard.
        assertNull(BasicOper.ReadHealthCard());
    }

    @Test
    public void theSocialSecuritySerialIsReadThroughEitherInterface() throws IOException {
        reader.insert("sscard.card");
        // sscard.card answers only through interface 0, so asking through interface 1 gives the
        // generic 0001 failure.
        assertEquals("0000|110100D1560000050001ABCDEF123456", BasicOper.dc_SSCard_Serial_Number(0));
        assertEquals("0001|操作失败", BasicOper.dc_SSCard_Serial_Number(1));

        // These lines give a card that answers the same read through interface 1 only, so success
        // moves from interface 0 to interface 1, and interface 2 fails as well.
        reader.insertLines("rftype=11", "uid=A1B2C3D4", "atr=0D78807002009000", SS_SELECT, "apdu.00A4020002EF05=9000", SS_RECORD);
        assertEquals("0000|110100D1560000050001ABCDEF123456", BasicOper.dc_SSCard_Serial_Number(1));
        assertEquals("0001|操作失败", BasicOper.dc_SSCard_Serial_Number(0));
        assertEquals("0001|操作失败", BasicOper.dc_SSCard_Serial_Number(2));

        // A card that answers nothing it is asked.
        reader.insert("bankcard.card");
        assertEquals("0001|操作失败", BasicOper.dc_SSCard_Serial_Number(0));
    }

    @Test
    public void anIcCardsNumberAndDataThroughEitherInterface() throws IOException {
        // The payload is two |-separated fields, the number and then the data; on failure both are
        // empty, which gives 0001||.
        String expected = "0000|6222021234567890|6222021234567890D25122010000000000000F";
        reader.insert("bankcard.card");
        assertEquals(expected, BasicOper.dc_readIc(0));
        assertEquals("0001||", BasicOper.dc_readIc(1));

        // The contactless sample succeeds only through interface 1, the reverse of bankcard.card.
        reader.insert("bankcard-rf.card");
        assertEquals(expected, BasicOper.dc_readIc(1));
        assertEquals("0001||", BasicOper.dc_readIc(0));

        // An ATR line alone is not enough for the read on interface 0.
        reader.insertLines("atr=3B00");
        assertEquals("0001||", BasicOper.dc_readIc(0));
    }

    @Test
    public void usageCountsAreKeptAcrossARestart() throws IOException {
        // The counts belong to the counter that dc_open_system brings in, so the dc_open from
        // setup is closed first and the reader is reopened through dc_open_system.
        BasicOper.dc_exit();
        assertTrue(BasicOper.dc_open_system("AUSB", context, "", 0) > 0);

        reader.insert("idcard.card");
        BasicOper.dc_SamAReadCardInfo_system(1);
        reader.pull();
        // A failed identity card read counts too.
        BasicOper.dc_SamAReadCardInfo_system(1);
        assertEquals(2, BasicOper.getOperaCountMonitorLong(Constants.IDCARDCOUNT));

        reader.insertLines("type=0004", "atr=3B00", "sam=3B6800", "barcode=6901234567892");
        // In these lines the SAM answers in slot 2, and slot 1 gives the slot-selection error; the
        // two resets together leave SAMCARDCOUNT at 1.
        assertTrue(BasicOper.dc_SAMReset_system(2, 0, 9600).startsWith("0000|3B6800"));
        assertEquals("0001|SAM卡卡座选择错误", BasicOper.dc_SAMReset_system(1, 0, 9600));
        BasicOper.dc_setcpu(0);
        BasicOper.dc_cpureset_hex_system();
        BasicOper.dc_card_status_system();
        BasicOper.dc_Scan2DBarcodeGetData_system();
        BasicOper.dc_beep_system(5);
        BasicOper.dc_beep_system(2);
        BasicOper.dc_otherCpu_count_system();
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.SAMCARDCOUNT));
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.CARDCPUCOUNT));
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.INSERTCARDTIMES));
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.SCANSUCCESSCOUNT));
        // BEEPTIME is ten times the summed beep arguments, (5 + 2) × 10 = 70, while BEEPCOUNT
        // counts the calls, 2, and is read back as a string.
        assertEquals(70, BasicOper.getOperaCountMonitorLong(Constants.BEEPTIME));
        assertEquals("2", BasicOper.getDataMonitorString(Constants.BEEPCOUNT));
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.CARDOTHERCOUNT));

        // Failures count only where the code counts every call.
        reader.insert("m1.card");
        // After these calls on the M1 sample, CARDCPUCOUNT, INSERTCARDTIMES and SCANSUCCESSCOUNT
        // stay at 1, while SCANCOUNT goes from 1 to 2.
        BasicOper.dc_cpureset_hex_system();
        BasicOper.dc_card_status_system();
        BasicOper.dc_Scan2DBarcodeGetData_system();
        BasicOper.dc_RfGetCardType_system();
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.CARDCPUCOUNT));
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.INSERTCARDTIMES));
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.SCANSUCCESSCOUNT));
        assertEquals(2, BasicOper.getOperaCountMonitorLong(Constants.SCANCOUNT));

        // dc_reset_system and dc_reset_close_system each add one to RFOPENTIME, making it 1 and
        // then 2.
        BasicOper.dc_reset_system();
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.RFOPENTIME));
        // The two dc_RfGetCardType_system calls on this card make both RFCARDIDENTIFYCOUNT and its
        // success count 2.
        assertEquals("0000|13", BasicOper.dc_RfGetCardType_system());
        assertEquals("0000|101112131415161718191A1B1C1D1E1F", BasicOper.dc_read_hex_system(1));
        // Only one of the two block reads adds to M1CARDCOUNT, and dc_card_n_hex with
        // dc_pro_resethex_system on an M1 card leaves RFCARDCPUCOUNT at 0.
        BasicOper.dc_read_hex_system(9);
        BasicOper.dc_card_n_hex(1);
        BasicOper.dc_pro_resethex_system();
        BasicOper.dc_reset_close_system();
        assertEquals(2, BasicOper.getOperaCountMonitorLong(Constants.RFOPENTIME));
        assertEquals(2, BasicOper.getOperaCountMonitorLong(Constants.RFCARDIDENTIFYCOUNT));
        assertEquals(2, BasicOper.getOperaCountMonitorLong(Constants.RFCARDIDENTIFYSUCCESSCOUNT));
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.M1CARDCOUNT));
        assertEquals(0, BasicOper.getOperaCountMonitorLong(Constants.RFCARDCPUCOUNT));

        reader.insert("bankcard-rf.card");
        BasicOper.dc_reset();
        BasicOper.dc_card_n_hex(1);
        BasicOper.dc_pro_resethex_system();
        // On the contactless CPU sample, the same pair of calls raises RFCARDCPUCOUNT to 1.
        assertEquals(1, BasicOper.getOperaCountMonitorLong(Constants.RFCARDCPUCOUNT));
        // dc_exit closes the reader but keeps the counter, so the type query now returns 1001 yet
        // still raises RFCARDIDENTIFYCOUNT to 3, while the success count stays at 2.
        BasicOper.dc_exit();
        assertTrue(BasicOper.dc_RfGetCardType_system().startsWith("1001|"));
        assertEquals(3, BasicOper.getOperaCountMonitorLong(Constants.RFCARDIDENTIFYCOUNT));
        assertEquals(2, BasicOper.getOperaCountMonitorLong(Constants.RFCARDIDENTIFYSUCCESSCOUNT));

        // dc_exit_system drops the counter, and the next dc_open_system finds the counts again.
        BasicOper.dc_exit_system();
        // With no counter loaded, the getter throws NullPointerException instead of returning 0.
        assertThrows(NullPointerException.class, () -> BasicOper.getOperaCountMonitorLong(Constants.BEEPCOUNT));
        BasicOper.dc_open_system("AUSB", context, "", 0);
        assertEquals(2, BasicOper.getOperaCountMonitorLong(Constants.BEEPCOUNT));
    }

    @Test
    public void aScanHandsTheBarcodeToTheCallback() throws IOException {
        // A one-element array lets the lambda store the code, because a lambda can capture only
        // effectively final locals.
        String[] received = {null};
        BasicOper.dc_SetBarcodeCallback(code -> received[0] = code);
        // With no card in the reader, the scan fails and the callback is never called.
        assertTrue(BasicOper.dc_Scan2DBarcodeStart(5).startsWith("0001|"));
        assertNull(received[0]);

        reader.insert("barcode.card");
        // On success the returned payload is empty, and the code reaches the caller only through
        // the callback.
        assertEquals("0000|", BasicOper.dc_Scan2DBarcodeStart(5));
        assertEquals("6901234567892", received[0]);
    }
}
