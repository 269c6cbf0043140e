package com.alrilor.BusinessLogic;

/**
 * A bank card as ReadPbocInfo(CardType) fills it.
 */
public class PbocInfo {
    public String cardNo;
    public String expiredDate;
    public String icCardSeqNumber;
    public String track1Data;
    public String track2Data;
    public String track3Data;
    public byte[] ic55Data;
}
