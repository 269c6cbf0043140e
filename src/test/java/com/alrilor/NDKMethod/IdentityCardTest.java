/*
 * Checks what each BasicOper and BasicOperYH identity-card read returns for the sample cards
 * ReaderSlot can hold, comparing fields with fixed values and with the card's own sample file
 * loaded by sample. The integer argument of each read picks which parts come back, and the tests
 * pin which of text, photo, fingerprint and extra data each argument gives. getType tells the card
 * kinds apart: 0 for ordinary, 1 for foreign-resident, and 2 for Hong Kong, Macao and Taiwan
 * cards; a sample that fails to read makes every read return null. Each test opens the reader with
 * dc_open, then closes and empties it afterwards.
 */
package com.alrilor.NDKMethod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alrilor.ReaderSlot;
import com.alrilor.custom.BasicOperYH;
import com.alrilor.custom.IDCardRaw;
import com.alrilor.driver.utils.HexDump;
import com.alrilor.entitys.IDCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Identity cards through BasicOper and BasicOperYH, on the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityCardTest {

    private final ReaderSlot reader = new ReaderSlot();

    /**
     * Declares IOException because Java requires a constructor to declare checked exceptions from
     * instance field initializers such as the ReaderSlot creation.
     */
    public IdentityCardTest() throws IOException {
    }

    @Before
    public void openReader() {
        reader.attach();
        BasicOper.dc_open("AUSB", RuntimeEnvironment.getApplication(), "", 0);
    }

    @After
    public void closeReader() throws IOException {
        BasicOper.dc_exit();
        reader.detach();
        reader.pull();
    }

    /** The sample card's key=value lines. */
    private static Map<String, String> sample(String name) throws IOException {
        Map<String, String> values = new HashMap<>();
        // The relative path resolves against the working directory, so the file is found only when
        // that directory holds stubs/reader/cards.
        for (String line : Files.readAllLines(Paths.get("stubs/reader/cards", name))) {
            // Splits at the first '=', so a value may itself contain '='; a line without '=' makes
            // indexOf return -1 and substring throw, and a repeated key keeps its last value.
            values.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
        return values;
    }

    private static void assertOrdinary(IDCard card) {
        // Type 0 marks the ordinary card, as opposed to types 1 and 2 in the next test.
        assertEquals(0, card.getType());
        assertEquals("张三", card.getName());
        assertEquals("男", card.getSex());
        assertEquals("汉", card.getNation());
        assertEquals("19900101", card.getBirthday());
        assertEquals("北京市东城区正义路1号", card.getAddress());
        assertEquals("110101199001011234", card.getId());
        assertEquals("北京市公安局东城分局", card.getOffice());
        assertEquals("20200101", card.getStartTime());
        assertEquals("20300101", card.getEndTime());
    }

    @Test
    public void anOrdinaryCardThroughEachReader() throws IOException {
        reader.insert("idcard.card");
        Map<String, String> card = sample("idcard.card");

        // Mode 1 of dc_SamAReadCardInfo gives the text, the photo as both hex and bytes, and the
        // fingerprint, but no extra data.
        IDCard read = BasicOper.dc_SamAReadCardInfo(1);
        assertOrdinary(read);
        assertEquals(card.get("idphoto"), read.getPhotoDataHexStr());
        assertArrayEquals(HexDump.hexStringToByteArray(card.get("idphoto")), read.getPhotoData());
        assertArrayEquals(HexDump.hexStringToByteArray(card.get("idfinger")), read.getFingerprintData());
        assertNull(read.getExtraData());

        // Mode 3 of dc_IdCardReadCardInfo gives the extra data along with the text.
        read = BasicOper.dc_IdCardReadCardInfo(3);
        assertOrdinary(read);
        assertEquals(card.get("idextra"), read.getExtraData());

        // Mode 2 gives the extra data alone and leaves the text fields null; these are two
        // separate reads of the card.
        assertEquals(card.get("idextra"), BasicOper.dc_SamAReadCardInfo(2).getExtraData());
        assertNull(BasicOper.dc_SamAReadCardInfo(2).getName());

        // Read_Content_Info mode 3 gives text, photo and extra data, while mode 2 gives text
        // without the photo.
        read = BasicOper.Read_Content_Info(3);
        assertOrdinary(read);
        assertEquals(card.get("idphoto"), read.getPhotoDataHexStr());
        assertEquals(card.get("idextra"), read.getExtraData());

        read = BasicOper.Read_Content_Info(2);
        assertOrdinary(read);
        assertNull(read.getPhotoData());

        // The raw-info read gives the text and the photo but no fingerprint.
        read = BasicOper.dc_get_i_d_raw_info();
        assertOrdinary(read);
        assertEquals(card.get("idphoto"), read.getPhotoDataHexStr());
        assertNull(read.getFingerprintData());
    }

    @Test
    public void foreignResidentAndHongKongMacaoTaiwanCards() throws IOException {
        reader.insert("idcard-foreign.card");
        IDCard foreign = BasicOper.dc_SamAReadCardInfo(3);
        assertEquals(1, foreign.getType());
        assertEquals("ZHANG JOHN", foreign.getForeign_name());
        assertEquals("男", foreign.getForeign_sex());
        assertEquals("USA110090010100", foreign.getForeign_id());
        assertEquals("USA", foreign.getForeign_citizenship());
        assertEquals("张约翰", foreign.getForeign_chinese_name());
        assertEquals("20200101", foreign.getForeign_expire_start_day());
        assertEquals("20300101", foreign.getForeign_expire_end_day());
        assertEquals("19900101", foreign.getForeign_birth_day());
        assertEquals("01", foreign.getForeign_version_number());
        assertEquals("1500", foreign.getForeign_department_code());
        assertEquals("I", foreign.getForeign_type_sign());
        // The foreign card's extra data must match the idextra entry of its own sample file.
        assertEquals(sample("idcard-foreign.card").get("idextra"), foreign.getExtraData());

        reader.insert("idcard-hkmotw.card");
        IDCard hongKong = BasicOper.dc_IdCardReadCardInfo(1);
        assertEquals(2, hongKong.getType());
        assertEquals("李四", hongKong.getHongkong_macao_taiwan_nameStr());
        assertEquals("女", hongKong.getHongkong_macao_taiwan_sexStr());
        assertEquals("19900101", hongKong.getHongkong_macao_taiwan_birth_dayStr());
        assertEquals("广东省深圳市福田区", hongKong.getHongkong_macao_taiwan_addressStr());
        assertEquals("810000199001011234", hongKong.getHongkong_macao_taiwan_idStr());
        assertEquals("深圳市公安局", hongKong.getHongkong_macao_taiwan_officeStr());
        assertEquals("20200101", hongKong.getHongkong_macao_taiwan_expire_start_dayStr());
        assertEquals("20300101", hongKong.getHongkong_macao_taiwan_expire_end_dayStr());
        assertEquals("H12345678", hongKong.getHongkong_macao_taiwan_traffic_permit_numStr());
        assertEquals("01", hongKong.getHongkong_macao_taiwan_sign_issue_timeStr());

        // Read_Content and the raw string read ordinary cards only.
        assertNull(BasicOper.Read_Content_Info(1));
        assertNull(BasicOper.dc_get_i_d_raw_info());
    }

    @Test
    public void aFailedReadGivesNull() throws IOException {
        // On the 4442.card sample every read fails, and each one, the YH read included, returns
        // null rather than a partly filled object.
        reader.insert("4442.card");
        assertNull(BasicOper.dc_SamAReadCardInfo(1));
        assertNull(BasicOper.dc_IdCardReadCardInfo(1));
        assertNull(BasicOper.Read_Content_Info(1));
        assertNull(BasicOper.dc_get_i_d_raw_info());
        assertNull(BasicOperYH.dc_SamAReadCardInfoYH(1));
    }

    @Test
    public void rawReadsKeepTheCardsBytesAndParseItsText() throws IOException {
        reader.insert("idcard.card");
        Map<String, String> card = sample("idcard.card");
        byte[] text = HexDump.hexStringToByteArray(card.get("idtext"));

        // IDCardRaw passes through assertOrdinary, so it is an IDCard; it also keeps the text
        // bytes exactly as the card gave them.
        IDCardRaw raw = BasicOperYH.dc_SamAReadCardInfoYH(1);
        assertOrdinary(raw);
        assertArrayEquals(text, raw.getTextRawData());
        // Only the first 32 bytes of the raw fingerprint buffer are compared, and they must equal
        // the sample's fingerprint bytes.
        assertArrayEquals(HexDump.hexStringToByteArray(card.get("idfinger")), java.util.Arrays.copyOf(raw.getFingerRawData(), 32));
        // The photo cannot be decoded, so the decoded photo stays blank.
        assertEquals(0, raw.getPhotoData()[0]);
        // Parsing the photo to a file returns -1 here, matching the blank decoded photo.
        assertEquals(-1, BasicOperYH.dc_ParsePhotoInfoYH("target/photo.bmp"));

        raw = BasicOperYH.dc_SamAReadCardInfoYH(3);
        assertEquals(card.get("idextra"), raw.getExtraData());
        // dc_SamAReadCardInfo returns an object holding only extra data for mode 2, but the YH
        // read returns null for that mode.
        assertNull(BasicOperYH.dc_SamAReadCardInfoYH(2));

        // Parsing text bytes alone gives the birthday in the form 1990年01月01日, with year, month
        // and day split out, where the reads above give 19900101; it keeps no raw text.
        raw = BasicOperYH.dc_ParseTextInfoYH(text);
        assertEquals("1990年01月01日", raw.getBirthday());
        assertEquals("1990", raw.getBirthday_year());
        assertEquals("01", raw.getBirthday_month());
        assertEquals("01", raw.getBirthday_day());
        assertEquals("汉", raw.getNation());
        assertNull(raw.getTextRawData());

        // The same parser tells the card type from the text bytes alone: 1 for the foreign sample
        // and 2 for the Hong Kong, Macao and Taiwan one.
        raw = BasicOperYH.dc_ParseTextInfoYH(HexDump.hexStringToByteArray(sample("idcard-foreign.card").get("idtext")));
        assertEquals(1, raw.getType());
        assertEquals("ZHANG JOHN", raw.getForeign_name());
        assertEquals("USA", raw.getForeign_citizenship());
        assertEquals("I", raw.getForeign_type_sign());

        raw = BasicOperYH.dc_ParseTextInfoYH(HexDump.hexStringToByteArray(sample("idcard-hkmotw.card").get("idtext")));
        assertEquals(2, raw.getType());
        assertEquals("李四", raw.getHongkong_macao_taiwan_nameStr());
        assertEquals("女", raw.getHongkong_macao_taiwan_sexStr());
        assertEquals("19900101", raw.getHongkong_macao_taiwan_birth_dayStr());
        assertEquals("H12345678", raw.getHongkong_macao_taiwan_traffic_permit_numStr());
        assertEquals("01", raw.getHongkong_macao_taiwan_sign_issue_timeStr());
        // The reserved field comes back as an empty string, not null.
        assertEquals("", raw.getHongkong_macao_taiwan_reserved1());
    }
}
