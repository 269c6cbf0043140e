/*
 * Adds plain string and byte-array fields to IDCard. Each field has one getter and one setter,
 * which store and return the value as given, with no checks or conversion.
 */
package com.alrilor.custom;

import com.alrilor.entitys.IDCard;

/**
 * An IDCard with the birthday split up, the Hong Kong/Macao/Taiwan reserved fields and the raw
 * data as the reader gave it.
 */
public class IDCardRaw extends IDCard {
    /**
     * Year, month and day are separate strings; nothing parses them or checks that they agree with
     * each other or form a valid date.
     */
    private String birthday_year;
    private String birthday_month;
    private String birthday_day;
    /**
     * Three reserved slots kept as text, null until set.
     */
    private String hongkong_macao_taiwan_reserved1;
    private String hongkong_macao_taiwan_reserved2;
    private String hongkong_macao_taiwan_reserved3;
    /**
     * The setters keep the caller's array itself and the getters hand back that same array, so a
     * later change to it by either side is seen by both. All four are null until set.
     */
    private byte[] textRawData;
    private byte[] photoRawData;
    private byte[] fingerRawData;
    private byte[] extraRawData;

    public String getBirthday_year() {
        return birthday_year;
    }

    public void setBirthday_year(String birthday_year) {
        this.birthday_year = birthday_year;
    }

    public String getBirthday_month() {
        return birthday_month;
    }

    public void setBirthday_month(String birthday_month) {
        this.birthday_month = birthday_month;
    }

    public String getBirthday_day() {
        return birthday_day;
    }

    public void setBirthday_day(String birthday_day) {
        this.birthday_day = birthday_day;
    }

    public String getHongkong_macao_taiwan_reserved1() {
        return hongkong_macao_taiwan_reserved1;
    }

    public void setHongkong_macao_taiwan_reserved1(String hongkong_macao_taiwan_reserved1) {
        this.hongkong_macao_taiwan_reserved1 = hongkong_macao_taiwan_reserved1;
    }

    public String getHongkong_macao_taiwan_reserved2() {
        return hongkong_macao_taiwan_reserved2;
    }

    public void setHongkong_macao_taiwan_reserved2(String hongkong_macao_taiwan_reserved2) {
        this.hongkong_macao_taiwan_reserved2 = hongkong_macao_taiwan_reserved2;
    }

    public String getHongkong_macao_taiwan_reserved3() {
        return hongkong_macao_taiwan_reserved3;
    }

    public void setHongkong_macao_taiwan_reserved3(String hongkong_macao_taiwan_reserved3) {
        this.hongkong_macao_taiwan_reserved3 = hongkong_macao_taiwan_reserved3;
    }

    public byte[] getTextRawData() {
        return textRawData;
    }

    public void setTextRawData(byte[] textRawData) {
        this.textRawData = textRawData;
    }

    public byte[] getPhotoRawData() {
        return photoRawData;
    }

    public void setPhotoRawData(byte[] photoRawData) {
        this.photoRawData = photoRawData;
    }

    public byte[] getFingerRawData() {
        return fingerRawData;
    }

    public void setFingerRawData(byte[] fingerRawData) {
        this.fingerRawData = fingerRawData;
    }

    public byte[] getExtraRawData() {
        return extraRawData;
    }

    public void setExtraRawData(byte[] extraRawData) {
        this.extraRawData = extraRawData;
    }
}
