package com.telvofen.logger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void maskJsonOfTextThatIsNotJsonIsEmpty() {
        assertEquals("", Utils.maskJson("not json"));
    }
}
