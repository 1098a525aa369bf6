package com.telvofen.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void maskJsonHidesTheCredentialsOfARequestAndKeepsTheRest() {
        String masked = Utils.maskJson("{\"header\":{\"X-GP-Api-Key\":\"key123\",\"Authorization\":\"secret\","
                + "\"X-GP-Version\":\"1.0\"},\"payload\":{\"amount\":\"10.00\"}}");
        assertFalse(masked.contains("key123"));
        assertFalse(masked.contains("secret"));
        assertTrue(masked.contains("\"X-GP-Api-Key\":\"XXXXX\""));
        assertTrue(masked.contains("\"amount\":\"10.00\""));
        assertEquals("", Utils.maskJson("not json"));
    }
}
