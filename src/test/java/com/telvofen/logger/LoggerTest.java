/*
 * Checks that maskCardData followed by maskSensitiveData empties card fields, replaces credential
 * fields with X runs and leaves the amount intact.
 */
package com.telvofen.logger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void cardAndSensitiveDataAreMaskedBeforeLogging() {
        String request = "<GatewayRequest><PlatformToken>PT-1234567</PlatformToken><UserID>jane</UserID><Password>secret</Password>"
                + "<DeviceEncryptedData>WALKER|FFFF01|3B34|</DeviceEncryptedData><AcctNum>4111111111111111</AcctNum>"
                + "<CardCode>123</CardCode><Alias>TK12345</Alias><Amount>10.00</Amount></GatewayRequest>";
        // Tags stay in place: card fields lose their content, UserID and Alias keep their length
        // in X, while PlatformToken's 10 characters become 5 X and Password's 6 become 8 X.
        assertEquals("<GatewayRequest><PlatformToken>XXXXX</PlatformToken><UserID>XXXX</UserID><Password>XXXXXXXX</Password>"
                + "<DeviceEncryptedData></DeviceEncryptedData><AcctNum></AcctNum>"
                + "<CardCode></CardCode><Alias>XXXXXXX</Alias><Amount>10.00</Amount></GatewayRequest>",
                Logger.maskSensitiveData(Logger.maskCardData(request)));
    }
}
