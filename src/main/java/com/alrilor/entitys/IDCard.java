/*
 * Carries the data read from an identity card in one object: the main personal and validity
 * fields, a foreign_ group, a hongkong_macao_taiwan_ group, a hex string and raw bytes for the
 * photo, fingerprint bytes, extra data and an int type. Values come in through the setters or the
 * Parcel constructor and go out through the getters, toString or writeToParcel, and none of these
 * validates, converts or copies anything. It implements Parcelable, so it can be passed between
 * Android components, and Serializable, so Java object streams can store it. The two paths are
 * independent, and only the Parcel path depends on the field order that writeToParcel and the
 * Parcel constructor share.
 */
package com.alrilor.entitys;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 读证成功产生的带指纹信息的身份证信息类.
 */
public class IDCard implements Parcelable,Serializable
{
    /**
     * Dates such as birthday, startTime and endTime are kept as strings; nothing in this class
     * parses or compares them.
     */
    private String address;
    private String birthday;
    private String endTime;
    private String extraData;
    /**
     * Stays null unless it is set or unparcelled; toString prints it with Arrays.toString.
     */
    private byte[] fingerprintData;
    /**
     * The foreign_ fields are set and read on their own; nothing in this class ties them to the
     * main fields or to type.
     */
    private String foreign_birth_day;
    private String foreign_chinese_name;
    private String foreign_citizenship;
    private String foreign_department_code;
    private String foreign_expire_end_day;
    private String foreign_expire_start_day;
    private String foreign_id;
    private String foreign_name;
    private String foreign_reserved;
    private String foreign_sex;
    private String foreign_type_sign;
    private String foreign_version_number;
    /**
     * Per the getters' own comments these hold residence-permit details such as name, sex,
     * address, dates, office and number. They are kept apart from the main fields even where the
     * meaning overlaps, as with name and hongkong_macao_taiwan_nameStr.
     */
    private String hongkong_macao_taiwan_addressStr;
    private String hongkong_macao_taiwan_birth_dayStr;
    private String hongkong_macao_taiwan_expire_end_dayStr;
    private String hongkong_macao_taiwan_expire_start_dayStr;
    private String hongkong_macao_taiwan_idStr;
    private String hongkong_macao_taiwan_nameStr;
    private String hongkong_macao_taiwan_officeStr;
    private String hongkong_macao_taiwan_sexStr;
    private String hongkong_macao_taiwan_sign_issue_timeStr;
    private String hongkong_macao_taiwan_traffic_permit_numStr;
    private String id;
    private String name;
    private String nation;
    private String office;
    /**
     * photoDataHexStr and photoData are separate fields: setting one never updates the other, so
     * both must be filled if both are read.
     */
    private String photoDataHexStr;
    private byte[] photoData;
    private String sex;
    private String startTime;
    /**
     * Defaults to 0 when never set; no range of values is checked anywhere in this class.
     */
    private int type;

    /**
     * Leaves every reference field null and type 0; the setters fill it in afterwards.
     */
    public IDCard()
    {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, because a Parcel carries no
     * field names. If a string were added after name in writeToParcel but not here, sex would
     * receive that string and nation would receive the old sex. Every later read, including the
     * byte arrays, would then be off by one.
     */
    protected IDCard(Parcel in)
    {
        // type comes first because writeToParcel writes it first, and it is the only int.
        type = in.readInt();
        name = in.readString();
        sex = in.readString();
        nation = in.readString();
        birthday = in.readString();
        address = in.readString();
        id = in.readString();
        office = in.readString();
        startTime = in.readString();
        endTime = in.readString();

        // Twelve foreign_ strings, from foreign_name to foreign_reserved, read in the same order
        // as they are written.
        foreign_name = in.readString();
        foreign_sex = in.readString();
        foreign_id = in.readString();
        foreign_citizenship = in.readString();
        foreign_chinese_name = in.readString();
        foreign_expire_start_day = in.readString();
        foreign_expire_end_day = in.readString();
        foreign_birth_day = in.readString();
        foreign_version_number = in.readString();
        foreign_department_code = in.readString();
        foreign_type_sign = in.readString();
        foreign_reserved = in.readString();

        // Ten hongkong_macao_taiwan_ strings follow, again matching the write order.
        hongkong_macao_taiwan_nameStr = in.readString();
        hongkong_macao_taiwan_sexStr = in.readString();
        hongkong_macao_taiwan_birth_dayStr = in.readString();
        hongkong_macao_taiwan_addressStr = in.readString();
        hongkong_macao_taiwan_idStr = in.readString();
        hongkong_macao_taiwan_officeStr = in.readString();
        hongkong_macao_taiwan_expire_start_dayStr = in.readString();
        hongkong_macao_taiwan_expire_end_dayStr = in.readString();
        hongkong_macao_taiwan_traffic_permit_numStr = in.readString();
        hongkong_macao_taiwan_sign_issue_timeStr = in.readString();
        photoDataHexStr = in.readString();
        // createByteArray returns a new array, or null when null was written, so the photo and
        // fingerprint arrays keep their null state across the Parcel.
        photoData = in.createByteArray();
        fingerprintData = in.createByteArray();
        // extraData is read last, matching its place as the final write.
        extraData = in.readString();
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    /**
     * 获取地址
     *
     * @return 地址
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * 获取出生日期
     *
     * @return 出生日期
     */
    public String getBirthday()
    {
        return birthday;
    }

    /**
     * 获取过期时间
     *
     * @return 过期时间
     */
    public String getEndTime()
    {
        return endTime;
    }

    /**
     * 获取身份证扩展信息
     *
     * @return 身份证扩展信息
     */
    public String getExtraData()
    {
        return extraData;
    }

    /**
     * 获取指纹信息
     *
     * @return 指纹信息
     */
    public byte[] getFingerprintData()
    {
        // Returns the stored array itself, not a copy, so edits by the caller change this object.
        return fingerprintData;
    }

    public String getForeign_birth_day()
    {
        return foreign_birth_day;
    }

    public String getForeign_chinese_name()
    {
        return foreign_chinese_name;
    }

    public String getForeign_citizenship()
    {
        return foreign_citizenship;
    }

    public String getForeign_department_code()
    {
        return foreign_department_code;
    }

    public String getForeign_expire_end_day()
    {
        return foreign_expire_end_day;
    }

    public String getForeign_expire_start_day()
    {
        return foreign_expire_start_day;
    }

    public String getForeign_id()
    {
        return foreign_id;
    }

    public String getForeign_name()
    {
        return foreign_name;
    }

    public String getForeign_reserved()
    {
        return foreign_reserved;
    }

    public String getForeign_sex()
    {
        return foreign_sex;
    }

    public String getForeign_type_sign()
    {
        return foreign_type_sign;
    }

    public String getForeign_version_number()
    {
        return foreign_version_number;
    }

    /**
     * 获取港澳台居住证_住址
     *
     * @return 港澳台居住证_住址
     */
    public String getHongkong_macao_taiwan_addressStr()
    {
        return hongkong_macao_taiwan_addressStr;
    }

    /**
     * 获取港澳台居住证_出生日期
     *
     * @return 港澳台居住证_出生日期
     */
    public String getHongkong_macao_taiwan_birth_dayStr()
    {
        return hongkong_macao_taiwan_birth_dayStr;
    }

    /**
     * 获取港澳台居住证_截至日期
     *
     * @return 港澳台居住证_截至日期
     */
    public String getHongkong_macao_taiwan_expire_end_dayStr()
    {
        // Holds the permit's end date exactly as given to the setter; nothing checks that it falls
        // after the start date.
        return hongkong_macao_taiwan_expire_end_dayStr;
    }

    /**
     * 获取港澳台居住证_签发日期
     *
     * @return 港澳台居住证_签发日期
     */
    public String getHongkong_macao_taiwan_expire_start_dayStr()
    {
        // Though named expire_start, its own comment calls it the issue date;
        // hongkong_macao_taiwan_sign_issue_timeStr is a separate field, and neither is derived
        // from the other.
        return hongkong_macao_taiwan_expire_start_dayStr;
    }

    /**
     * 获取港澳台居住证_证件号
     *
     * @return 港澳台居住证_证件号
     */
    public String getHongkong_macao_taiwan_idStr()
    {
        return hongkong_macao_taiwan_idStr;
    }

    /**
     * 获取港澳台居住证_姓名
     *
     * @return 港澳台居住证_姓名
     */
    public String getHongkong_macao_taiwan_nameStr()
    {
        return hongkong_macao_taiwan_nameStr;
    }

    /**
     * 获取港澳台居住证_签发机关
     *
     * @return 港澳台居住证_签发机关
     */
    public String getHongkong_macao_taiwan_officeStr()
    {
        return hongkong_macao_taiwan_officeStr;
    }

    /**
     * 获取港澳台居住证_性别
     *
     * @return 港澳台居住证_性别
     */
    public String getHongkong_macao_taiwan_sexStr()
    {
        return hongkong_macao_taiwan_sexStr;
    }

    public String getHongkong_macao_taiwan_sign_issue_timeStr()
    {
        return hongkong_macao_taiwan_sign_issue_timeStr;
    }

    public String getHongkong_macao_taiwan_traffic_permit_numStr()
    {
        return hongkong_macao_taiwan_traffic_permit_numStr;
    }

    public String getId()
    {
        return id;
    }

    /**
     * 获取姓名
     *
     * @return 姓名
     */
    public String getName()
    {
        return name;
    }

    /**
     * 获取民族
     *
     * @return 民族
     */
    public String getNation()
    {
        return nation;
    }

    /**
     * 获取签发机关
     *
     * @return 签发机关
     */
    public String getOffice()
    {
        return office;
    }

    /**
     * 获取照片数据
     *
     * @return 照片数据
     */
    public byte[] getPhotoData()
    {
        // Returns the same array reference that setPhotoData stored or the Parcel constructor
        // created.
        return photoData;
    }

    public String getPhotoDataHexStr()
    {
        return photoDataHexStr;
    }

    /**
     * 获取性别
     *
     * @return 性别
     */
    public String getSex()
    {
        return sex;
    }

    /**
     * 获取有效期起始时间
     *
     * @return 有效期起始时间
     */
    public String getStartTime()
    {
        return startTime;
    }

    /**
     * 获取身份证类型.
     *
     * @return 身份证类型
     */
    public int getType()
    {
        // Returns the value from setType or the Parcel, or 0 when neither set it.
        return type;
    }
    /**
     * 设置地址
     *
     * @param address 地址
     */
    public void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * 设置出生日期
     *
     * @param birthday 出生日期
     */
    public void setBirthday(String birthday)
    {
        this.birthday = birthday;
    }

    /**
     * 设置过期时间
     *
     * @param endTime 过期时间
     */
    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    /**
     * 设置身份证扩展信息
     *
     * @param extraData 扩展信息
     */
    public void setExtraData(String extraData)
    {
        this.extraData = extraData;
    }

    /**
     * 设置指纹信息
     *
     * @param fingerprintData 指纹信息
     */
    public void setFingerprintData(byte[] fingerprintData)
    {
        // Keeps the caller's array reference, so later changes to that array show through
        // getFingerprintData and are written by writeToParcel.
        this.fingerprintData = fingerprintData;
    }

    public void setForeign_birth_day(String foreign_birth_day)
    {
        this.foreign_birth_day = foreign_birth_day;
    }

    public void setForeign_chinese_name(String foreign_chinese_name)
    {
        this.foreign_chinese_name = foreign_chinese_name;
    }

    public void setForeign_citizenship(String foreign_citizenship)
    {
        this.foreign_citizenship = foreign_citizenship;
    }

    public void setForeign_department_code(String foreign_department_code)
    {
        this.foreign_department_code = foreign_department_code;
    }

    public void setForeign_expire_end_day(String foreign_expire_end_day)
    {
        this.foreign_expire_end_day = foreign_expire_end_day;
    }

    public void setForeign_expire_start_day(String foreign_expire_start_day)
    {
        this.foreign_expire_start_day = foreign_expire_start_day;
    }

    public void setForeign_id(String foreign_id)
    {
        this.foreign_id = foreign_id;
    }

    public void setForeign_name(String foreign_name)
    {
        this.foreign_name = foreign_name;
    }

    public void setForeign_reserved(String foreign_reserved)
    {
        this.foreign_reserved = foreign_reserved;
    }

    public void setForeign_sex(String foreign_sex)
    {
        this.foreign_sex = foreign_sex;
    }

    public void setForeign_type_sign(String foreign_type_sign)
    {
        this.foreign_type_sign = foreign_type_sign;
    }

    public void setForeign_version_number(String foreign_version_number)
    {
        this.foreign_version_number = foreign_version_number;
    }

    public void setHongkong_macao_taiwan_addressStr(String hongkong_macao_taiwan_addressStr)
    {
        this.hongkong_macao_taiwan_addressStr = hongkong_macao_taiwan_addressStr;
    }

    public void setHongkong_macao_taiwan_birth_dayStr(String hongkong_macao_taiwan_birth_dayStr)
    {
        this.hongkong_macao_taiwan_birth_dayStr = hongkong_macao_taiwan_birth_dayStr;
    }

    public void setHongkong_macao_taiwan_expire_end_dayStr(String hongkong_macao_taiwan_expire_end_dayStr)
    {
        this.hongkong_macao_taiwan_expire_end_dayStr = hongkong_macao_taiwan_expire_end_dayStr;
    }

    public void setHongkong_macao_taiwan_expire_start_dayStr(String hongkong_macao_taiwan_expire_start_dayStr)
    {
        this.hongkong_macao_taiwan_expire_start_dayStr = hongkong_macao_taiwan_expire_start_dayStr;
    }

    public void setHongkong_macao_taiwan_idStr(String hongkong_macao_taiwan_idStr)
    {
        this.hongkong_macao_taiwan_idStr = hongkong_macao_taiwan_idStr;
    }

    public void setHongkong_macao_taiwan_nameStr(String hongkong_macao_taiwan_nameStr)
    {
        this.hongkong_macao_taiwan_nameStr = hongkong_macao_taiwan_nameStr;
    }

    public void setHongkong_macao_taiwan_officeStr(String hongkong_macao_taiwan_officeStr)
    {
        this.hongkong_macao_taiwan_officeStr = hongkong_macao_taiwan_officeStr;
    }

    public void setHongkong_macao_taiwan_sexStr(String hongkong_macao_taiwan_sexStr)
    {
        this.hongkong_macao_taiwan_sexStr = hongkong_macao_taiwan_sexStr;
    }

    public void setHongkong_macao_taiwan_sign_issue_timeStr(String hongkong_macao_taiwan_sign_issue_timeStr)
    {
        this.hongkong_macao_taiwan_sign_issue_timeStr = hongkong_macao_taiwan_sign_issue_timeStr;
    }

    public void setHongkong_macao_taiwan_traffic_permit_numStr(String hongkong_macao_taiwan_traffic_permit_numStr)
    {
        this.hongkong_macao_taiwan_traffic_permit_numStr = hongkong_macao_taiwan_traffic_permit_numStr;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * 设置姓名
     *
     * @param name 姓名
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * 设置民族
     *
     * @param nation 民族
     */
    public void setNation(String nation)
    {
        this.nation = nation;
    }

    /**
     * 设置签发机关
     *
     * @param office 签发机关
     */
    public void setOffice(String office)
    {
        this.office = office;
    }

    /**
     * 设置照片数据
     *
     * @param photoData 照片数据
     */
    public void setPhotoData(byte[] photoData)
    {
        // Stores the reference only; photoDataHexStr is left as it was.
        this.photoData = photoData;
    }

    public void setPhotoDataHexStr(String photoDataHexStr)
    {
        this.photoDataHexStr = photoDataHexStr;
    }

    /**
     * 设置性别
     *
     * @param sex 性别
     */
    public void setSex(String sex)
    {
        this.sex = sex;
    }

    /**
     * 设置有效期起始时间
     *
     * @param startTime 有效期起始时间
     */
    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    /**
     * 设置身份证类型.
     *
     * @param type 身份证类型
     */
    public void setType(int type)
    {
        // Any int is accepted, and it is the first value written into the Parcel.
        this.type = type;
    }

    @Override
    public String toString()
    {
        // Lists the main fields, the photo hex string, both byte arrays and extraData; type and
        // the foreign_ and hongkong_macao_taiwan_ fields do not appear. Arrays print as signed
        // decimals through Arrays.toString, so a photo of a few thousand bytes makes a very long
        // string, and fields that were never set print as null.
        return "IDCard{" +
                "name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", nation='" + nation + '\'' +
                ", birthday='" + birthday + '\'' +
                ", address='" + address + '\'' +
                ", id='" + id + '\'' +
                ", office='" + office + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", photoDataHexStr='" + photoDataHexStr + '\'' +
                ", photoData=" + Arrays.toString(photoData) +
                ", fingerprintData=" + Arrays.toString(fingerprintData) +
                ", extraData='" + extraData + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

        // Writes in the fixed order that the Parcel constructor reads: type, the nine main
        // strings, twelve foreign_ strings, ten hongkong_macao_taiwan_ strings, the hex photo
        // string, the photo and fingerprint arrays, and extraData. flags is not used. Any field
        // added, removed or moved must change both methods in the same way.
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(sex);
        dest.writeString(nation);
        dest.writeString(birthday);
        dest.writeString(address);
        dest.writeString(id);
        dest.writeString(office);
        dest.writeString(startTime);
        dest.writeString(endTime);

        dest.writeString(foreign_name);
        dest.writeString(foreign_sex);
        dest.writeString(foreign_id);
        dest.writeString(foreign_citizenship);
        dest.writeString(foreign_chinese_name);
        dest.writeString(foreign_expire_start_day);
        dest.writeString(foreign_expire_end_day);
        dest.writeString(foreign_birth_day);
        dest.writeString(foreign_version_number);
        dest.writeString(foreign_department_code);
        dest.writeString(foreign_type_sign);
        dest.writeString(foreign_reserved);

        dest.writeString(hongkong_macao_taiwan_nameStr);
        dest.writeString(hongkong_macao_taiwan_sexStr);
        dest.writeString(hongkong_macao_taiwan_birth_dayStr);
        dest.writeString(hongkong_macao_taiwan_addressStr);
        dest.writeString(hongkong_macao_taiwan_idStr);
        dest.writeString(hongkong_macao_taiwan_officeStr);
        dest.writeString(hongkong_macao_taiwan_expire_start_dayStr);
        dest.writeString(hongkong_macao_taiwan_expire_end_dayStr);
        dest.writeString(hongkong_macao_taiwan_traffic_permit_numStr);
        dest.writeString(hongkong_macao_taiwan_sign_issue_timeStr);
        dest.writeString(photoDataHexStr);
        // writeByteArray records the length before the bytes, which lets createByteArray rebuild
        // each array, and it writes a null marker for a null array.
        dest.writeByteArray(photoData);
        dest.writeByteArray(fingerprintData);
        dest.writeString(extraData);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel; its
     * two methods must stay in step with the Parcel constructor and the IDCard array type.
     */
    public static final Creator CREATOR = new Creator()
    {
        @Override
        public IDCard createFromParcel(Parcel in)
        {
            // Delegates to the protected constructor, which reads the values in write order.
            return new IDCard(in);
        }

        @Override
        public IDCard[] newArray(int size)
        {
            // Returns an array of size slots, each null, for Parcel to fill when it reads an array
            // of IDCard.
            return new IDCard[size];
        }
    };
}
