/*
 * Carries fourteen card fields as plain strings, from card identification, class, version and
 * issuing organisation through the issue and expiry dates and the card and SSNum numbers to the
 * holder's name, extended name, sex, nation, place of birth and birthday. Each field has a getter
 * and setter that store and return values unchanged, and toString lists all of them. Serializable
 * lets Java object streams store the whole object; unlike IDCard it has no Parcelable support.
 */
package com.alrilor.entitys;

import java.io.Serializable;

public class SSCard implements Serializable
{
    private String cardIdentificationCode;
    private String cardClass;
    private String cardCanonicalVersion;
    private String initOrganizationNum;
    /**
     * The issue and expiry dates stay strings; nothing here parses them or checks that
     * expirationDate comes after issuingDate.
     */
    private String issuingDate;
    private String expirationDate;
    private String cardNum;
    /**
     * The field name starts with two capitals and its accessors are getSSNum and setSSNum, so
     * JavaBeans introspection reports the property as SSNum, not sSNum.
     */
    private String SSNum;
    private String name;
    /**
     * nameExtend is independent of name; toString prints both, and neither is built from the
     * other.
     */
    private String nameExtend;
    private String sex;
    private String nation;
    private String placeOfBirth;
    private String birthday;

    public String getBirthday()
    {
        return birthday;
    }

    public String getCardCanonicalVersion()
    {
        return cardCanonicalVersion;
    }

    public String getCardClass()
    {
        return cardClass;
    }

    public String getCardIdentificationCode()
    {
        return cardIdentificationCode;
    }

    public String getCardNum()
    {
        return cardNum;
    }

    public String getExpirationDate()
    {
        return expirationDate;
    }

    public String getInitOrganizationNum()
    {
        return initOrganizationNum;
    }

    public String getIssuingDate()
    {
        return issuingDate;
    }

    public String getName()
    {
        return name;
    }

    public String getNameExtend()
    {
        return nameExtend;
    }

    public String getNation()
    {
        return nation;
    }

    public String getPlaceOfBirth()
    {
        return placeOfBirth;
    }

    public String getSSNum()
    {
        return SSNum;
    }

    public String getSex()
    {
        return sex;
    }

    public void setBirthday(String birthday)
    {
        this.birthday = birthday;
    }

    public void setCardCanonicalVersion(String cardCanonicalVersion)
    {
        this.cardCanonicalVersion = cardCanonicalVersion;
    }

    public void setCardClass(String cardClass)
    {
        this.cardClass = cardClass;
    }

    public void setCardIdentificationCode(String cardIdentificationCode)
    {
        this.cardIdentificationCode = cardIdentificationCode;
    }

    public void setCardNum(String cardNum)
    {
        this.cardNum = cardNum;
    }

    public void setExpirationDate(String expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public void setInitOrganizationNum(String initOrganizationNum)
    {
        this.initOrganizationNum = initOrganizationNum;
    }

    public void setIssuingDate(String issuingDate)
    {
        this.issuingDate = issuingDate;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNameExtend(String nameExtend)
    {
        this.nameExtend = nameExtend;
    }

    public void setNation(String nation)
    {
        this.nation = nation;
    }

    public void setPlaceOfBirth(String placeOfBirth)
    {
        this.placeOfBirth = placeOfBirth;
    }

    /**
     * Accepts any string, including null, with no format check.
     */
    public void setSSNum(String SSNum)
    {
        this.SSNum = SSNum;
    }

    public void setSex(String sex)
    {
        this.sex = sex;
    }

    @Override
    public String toString()
    {
        // Prints every field single-quoted in declaration order, and unset fields appear as
        // 'null', so a blank card prints as SSCard{cardIdentificationCode='null', ...
        // birthday='null'}.
        return "SSCard{" +
                "cardIdentificationCode='" + cardIdentificationCode + '\'' +
                ", cardClass='" + cardClass + '\'' +
                ", cardCanonicalVersion='" + cardCanonicalVersion + '\'' +
                ", initOrganizationNum='" + initOrganizationNum + '\'' +
                ", issuingDate='" + issuingDate + '\'' +
                ", expirationDate='" + expirationDate + '\'' +
                ", cardNum='" + cardNum + '\'' +
                ", SSNum='" + SSNum + '\'' +
                ", name='" + name + '\'' +
                ", nameExtend='" + nameExtend + '\'' +
                ", sex='" + sex + '\'' +
                ", nation='" + nation + '\'' +
                ", placeOfBirth='" + placeOfBirth + '\'' +
                ", birthday='" + birthday +
                '\'' +
                '}';
    }
}
