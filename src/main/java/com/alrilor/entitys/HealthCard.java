/*
 * Holds one health card's details as eight strings plus the raw photo bytes, each reached through
 * a plain getter and setter with no checks, and renders them all in toString; being Serializable,
 * an instance can be written and read back whole through Java object streams.
 */
package com.alrilor.entitys;

import java.io.Serializable;
import java.util.Arrays;

public class HealthCard implements Serializable
{
    private String healthCardNum;
    private String id;
    private String recordNum;
    private String name;
    private String sex;
    private String nation;
    private String placeOfBirth;
    private String birthday;
    /**
     * Raw photo bytes; the getter and setter pass this same array reference in and out, so a
     * caller changing the array changes this object's photo.
     */
    private byte[] photoData;

    public String getBirthday()
    {
        return birthday;
    }

    public String getHealthCardNum()
    {
        return healthCardNum;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getNation()
    {
        return nation;
    }

    public byte[] getPhotoData()
    {
        return photoData;
    }

    public String getPlaceOfBirth()
    {
        return placeOfBirth;
    }

    public String getRecordNum()
    {
        return recordNum;
    }

    public String getSex()
    {
        return sex;
    }

    public void setBirthday(String birthday)
    {
        this.birthday = birthday;
    }

    public void setHealthCardNum(String healthCardNum)
    {
        this.healthCardNum = healthCardNum;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNation(String nation)
    {
        this.nation = nation;
    }

    public void setPhotoData(byte[] photoData)
    {
        this.photoData = photoData;
    }

    public void setPlaceOfBirth(String placeOfBirth)
    {
        this.placeOfBirth = placeOfBirth;
    }

    public void setRecordNum(String recordNum)
    {
        this.recordNum = recordNum;
    }

    public void setSex(String sex)
    {
        this.sex = sex;
    }

    @Override
    public String toString()
    {
        // Fields that were never set print as null, and the photo prints via Arrays.toString as
        // signed decimals, so the bytes 0xFF and 0x10 show as [-1, 16].
        return "healthCard{" +
                "healthCardNum='" + healthCardNum + '\'' +
                ", id='" + id + '\'' +
                ", recordNum='" + recordNum + '\'' +
                ", name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", nation='" + nation + '\'' +
                ", placeOfBirth='" + placeOfBirth + '\'' +
                ", birthday='" + birthday + '\'' +
                ", photoData=" + Arrays.toString(photoData) +
                '\'' +
                '}';
    }
}
