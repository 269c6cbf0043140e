package com.alrilor;

import android.content.Context;

import com.alrilor.NDKMethod.BasicOper;
import com.alrilor.entitys.IDCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's SDK example: `mvn -q test -Dtest=ReadIdCardExample [-Dcard=idcard-foreign.card]`.
 * Robolectric is the Android host, and the reader stand-in holds a sample card.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIdCardExample {

    @Test
    public void run() throws Exception {
        ReaderSlot reader = new ReaderSlot();
        reader.attach();
        reader.insert(System.getProperty("card", "idcard.card"));
        Context context = RuntimeEnvironment.getApplication();

        int handle = BasicOper.dc_open("AUSB", context, "", 0);
        IDCard card = BasicOper.dc_SamAReadCardInfo(1);
        System.out.println("dc_open: " + handle);
        System.out.println(card);
        BasicOper.dc_exit();

        reader.pull();
    }
}
