/*
 * Holds shared constants with no behaviour: four integer message codes, string keys for scan,
 * card, beep and RF counters, the "0000" success status, and APDU commands written as hex text.
 */
package com.alrilor.NDKMethod;

public class Constants {
    public static final int ADB_EXIT = 100;
    public static final int ADB_SEDN = 200;
    public static final int ADB_RECEIVE = 300;
    public static final int ADB_CONNECT_STATE = 400;

    public static String SCANSUCCESSCOUNT = "ScanSuccessCount";
    public static String SCANCOUNT = "ScanCount";

    public static String RFCARDIDENTIFYCOUNT = "RFCardIdentifyCount";
    public static String RFCARDIDENTIFYSUCCESSCOUNT = "RFCardIdentifySuccessCount";
    public static String RFCARDCPUCOUNT = "RFCPUCardCount";

    public static String IDCARDCOUNT = "IdCardCount";
    public static String M1CARDCOUNT = "M1CardCount";
    public static String CARDCPUCOUNT = "CPUCardCount";
    public static String CARDOTHERCOUNT = "OtherCardCount";

    public static String INSERTCARDTIMES = "InsertCardTimes";

    public static String BEEPTIME = "BeepTime";
    public static String BEEPCOUNT = "BeepCount";
    public static String SAMCARDCOUNT = "SAMCardCount";
    public static String RFOPENTIME = "RFOpenTime";
    /**
     * Same four-character status that FirmwareUpgrade checks as the first '|'-separated field of
     * each device reply, though that class compares against its own literal.
     */
    public static String SUCCESS_CODE = "0000";

    //电子社保
    public static String SELECTPSEAPDU = "00A404000E315041592E5359532E4444463031";
    /**
     * Like the line above, each command is kept as uppercase hex text with two characters per
     * byte, the form taken by hex-string APDU calls such as dc_io_control.
     */
    public static String SELECTAPPAPDU = "00A4040007A000000333010100";

    public static String SELECTGOP = "80A800000B83099F7A019F02065F2A0200";
    public static String SELECTAPPDATAAPDU = "00B2010C00";
    public static String SELECTSECONDFILES = "00B2011400";

}
