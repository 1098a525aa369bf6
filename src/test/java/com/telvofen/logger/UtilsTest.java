/*
 * Pins down three Utils masking helpers on short strings: maskJson, maskValue and clearValue.
 */
package com.telvofen.logger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void maskJsonOfTextThatIsNotJsonIsEmpty() {
        // Text that fails to parse as JSON yields an empty string.
        assertEquals("", Utils.maskJson("not json"));
    }

    @Test
    public void maskValueMasksOnlyTheValueAfterTheToken() {
        // With 4 and 0, the 13-character value after the token becomes exactly four X, and the
        // text from the next space on is kept.
        assertEquals("Sending AuthKey: XXXX to the gateway", Utils.maskValue("Sending AuthKey: apikey-7d41c2 to the gateway", "AuthKey", 4, 0));
    }

    @Test
    public void clearValueClearsAShortValueNearTheEndOfALongText() {
        // A length of 16 reaches past the 10-digit value at the end, and the value is still
        // cleared.
        assertEquals("Card read for table 4, AcctNum: ", Utils.clearValue("Card read for table 4, AcctNum: 4111111111", "AcctNum", 16));
    }
}
