/*
 * Checks hexStr2Str on a service that is built but never created. Each digit pair becomes one
 * character (4142 gives AB), an odd last digit is dropped, and empty input gives an empty string.
 */
package cn.renleno.checkcard.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HexStr2StrTest {

    @Test
    public void decodesPairsOfUpperCaseDigitsAndDropsAnOddOne() {
        CheckCardService service = Robolectric.buildService(CheckCardService.class).get();
        assertEquals("AB", service.hexStr2Str("4142"));
        assertEquals("88012345", service.hexStr2Str("3838303132333435"));
        assertEquals("A", service.hexStr2Str("414"));
        assertEquals("", service.hexStr2Str(""));
    }
}
