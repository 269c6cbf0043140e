package com.alrilor.entitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDCardParcelTest {

    private static IDCard throughParcel(IDCard card) {
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IDCard copy = (IDCard) IDCard.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void eachKindComesBackWhole() {
        IDCard ordinary = new IDCard();
        ordinary.setName("张三");
        ordinary.setId("110101199001011234");
        ordinary.setEndTime("20300101");
        ordinary.setPhotoDataHexStr("0102");
        ordinary.setPhotoData(new byte[]{1, 2});
        ordinary.setExtraData("extra");
        IDCard copy = throughParcel(ordinary);
        assertEquals(0, copy.getType());
        assertEquals("张三", copy.getName());
        assertEquals("110101199001011234", copy.getId());
        assertEquals("20300101", copy.getEndTime());
        assertEquals("0102", copy.getPhotoDataHexStr());
        assertArrayEquals(new byte[]{1, 2}, copy.getPhotoData());
        assertNull(copy.getFingerprintData());
        assertEquals("extra", copy.getExtraData());

        IDCard foreign = new IDCard();
        foreign.setType(1);
        foreign.setForeign_name("JOHN SMITH");
        foreign.setForeign_reserved("R");
        foreign.setFingerprintData(new byte[]{9});
        copy = throughParcel(foreign);
        assertEquals(1, copy.getType());
        assertEquals("JOHN SMITH", copy.getForeign_name());
        assertEquals("R", copy.getForeign_reserved());
        assertArrayEquals(new byte[]{9}, copy.getFingerprintData());

        IDCard hongKong = new IDCard();
        hongKong.setType(2);
        hongKong.setHongkong_macao_taiwan_nameStr("李四");
        hongKong.setHongkong_macao_taiwan_sign_issue_timeStr("01");
        copy = throughParcel(hongKong);
        assertEquals(2, copy.getType());
        assertEquals("李四", copy.getHongkong_macao_taiwan_nameStr());
        assertEquals("01", copy.getHongkong_macao_taiwan_sign_issue_timeStr());
        assertNull(copy.getName());
    }
}
