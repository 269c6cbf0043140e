/*
 * Wraps native calls that exchange plain strings, and builds an SSCard from the '|'-separated
 * record returned by the private EgAPP_SI_ReadSSCard, decoding two hex fields as GBK text.
 */
package com.alrilor.NDKMethod;

import com.alrilor.driver.utils.HexDump;
import com.alrilor.entitys.SSCard;

import java.io.UnsupportedEncodingException;

public class EGovernment {

    public native static String EgAPP_PKB_GetPIN(int mode, int timeout);

    /**
     * 通过读卡器发送APDU指令
     *
     * @param xml cmd body
     * @return error code + return data
     */
    public native static String EgAPP_Reader_APDU_Hex(int dat, String xml);

    /**
     * 卡下电,并断电
     */
    public native static String EgAPP_SI_CardPowerOff(int dat);

    /**
     * 卡上电
     */
    public native static String EgAPP_SI_CardPowerOn(int dat);

    public native static String EgAPP_SI_ChangePIN(String oldPin, String newPin);

    private native static String EgAPP_SI_ReadSSCard();

    public native static String EgAPP_SI_VerifyPIN(String pin);

    /**
     * Returns null when the native read returns null; otherwise the record needs at least fourteen
     * fields, and a shorter one throws ArrayIndexOutOfBoundsException.
     */
    public static SSCard EgAPP_SI_ReadSSCardInfo() {
        SSCard card = null;
        String cards = EgAPP_SI_ReadSSCard();
        if (cards != null) {
            card = new SSCard();
            // The -1 limit keeps trailing empty fields, so each field stays at a fixed position:
            // "a|b||" splits into four elements, where the default limit would give two.
            String[] str_arr = cards.split("\\|", -1);
            card.setCardIdentificationCode(str_arr[0]);
            card.setCardClass(str_arr[1]);
            card.setCardCanonicalVersion(str_arr[2]);
            card.setInitOrganizationNum(str_arr[3]);
            card.setIssuingDate(str_arr[4]);
            card.setExpirationDate(str_arr[5]);
            card.setCardNum(str_arr[6]);
            card.setSSNum(str_arr[7]);
            // From position 8 a running index reads each field in turn, so on a normal pass name
            // and name extension come from 8 and 9, and sex through birthday come from 10 to 13.
            int index = 8;
            try {
                card.setName(new String(HexDump.hexStringToByteArray(str_arr[index++]), "gbk"));
                card.setNameExtend(new String(HexDump.hexStringToByteArray(str_arr[index++]), "gbk"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            card.setSex(str_arr[index++]);
            card.setNation(str_arr[index++]);
            card.setPlaceOfBirth(str_arr[index++]);
            card.setBirthday(str_arr[index++]);
        }
        return card;
    }

}
