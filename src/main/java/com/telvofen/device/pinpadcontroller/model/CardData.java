/*
 * Holds the card details a reader returns, filled either from a decoded key/value table or from
 * raw magnetic-stripe tracks. The table constructor copies one key into each field.
 * buildFormattedTracks wraps the raw tracks in their sentinel characters, stores them as encTrack1
 * and encTrack2, then derives pan from track 2. That derived pan overwrites any PAN taken from the
 * table. Only the cardholder name can be changed after construction.
 */
package com.telvofen.device.pinpadcontroller.model;

import java.io.Serializable;
import java.util.Hashtable;

/*
    This class represents card information that is returned from a reader.
 */
public class CardData implements Serializable
{
    private String formatId;
    public String maskedPAN;
    private String pan;
    private String expiryDate;
    private String cardHolderName;
    protected String ksn;
    private String serviceCode;
    private String track1Length;
    private String track2Length;
    private String track3Length;
    private String encTracks;
    protected String encTrack1;
    protected String encTrack2;
    private String encTrack3;
    private String track1Status;
    private String track2Status;
    private String track3Status;
    private String partialTrack;
    private String productType;
    private String trackEncoding;
    private String randomNumber;
    private String finalMessage;
    private String encWorkingKey;
    private String mac;
    private String serialNumber;
    private String bId;

    public CardData() {
    }

    /**
     * Keys missing from the table leave their fields null; a null table makes populateFields throw
     * NullPointerException.
     */
    public CardData(Hashtable<String, String> decodeData)
    {
        populateFields(decodeData);
    }

    private void populateFields(Hashtable<String, String> decodeData)
    {
        // Lookups are case-sensitive, and several keys differ from the field names, such as
        // "formatID", "PAN", "cardholderName" and "bID".
        formatId = decodeData.get("formatID");
        maskedPAN = decodeData.get("maskedPAN");
        pan = decodeData.get("PAN");
        expiryDate = decodeData.get("expiryDate");
        cardHolderName = decodeData.get("cardholderName");
        ksn = decodeData.get("ksn");
        serviceCode = decodeData.get("serviceCode");
        track1Length = decodeData.get("track1Length");
        track2Length = decodeData.get("track2Length");
        track3Length = decodeData.get("track3Length");
        encTracks = decodeData.get("encTracks");
        encTrack1 = decodeData.get("encTrack1");
        encTrack2 = decodeData.get("encTrack2");
        encTrack3 = decodeData.get("encTrack3");
        track1Status = decodeData.get("track1Status");
        track2Status = decodeData.get("track2Status");
        track3Status = decodeData.get("track3Status");
        partialTrack = decodeData.get("partialTrack");
        productType = decodeData.get("productType");
        trackEncoding = decodeData.get("trackEncoding");
        randomNumber = decodeData.get("randomNumber");
        finalMessage = decodeData.get("finalMessage");
        encWorkingKey = decodeData.get("encWorkingKey");
        mac = decodeData.get("mac");
        serialNumber = decodeData.get("serialNumber");
        bId = decodeData.get("bID");
    }
    /*
        Tracks are built up on the fly when reading MAG cards.
     */
    public void buildFormattedTracks(StringBuilder track1, StringBuilder track2)
    {
        // Both builders start empty, so a null or empty input track leaves its encTrack field
        // unchanged.
        StringBuilder track1Stream = new StringBuilder();     // Formatted track 1
        StringBuilder track2Stream = new StringBuilder();     // Formatted track 2

        if (track1 != null && track1.length() > 0) {
            // Adds the '%' start sentinel when it is missing; for example "B12^DOE" becomes
            // "%B12^DOE?" after the end check below.
            if (!track1.toString().startsWith("%")) {
                track1Stream.append("%");
                track1Stream.append(track1);
            }
            else
                track1Stream = track1;

            if (!track1Stream.toString().endsWith("?"))
                track1Stream.append("?");
        }

        // A result of only sentinels ("%?") is not stored, so encTrack1 keeps whatever value it
        // had before.
        if (track1Stream.length() > 0 && !track1Stream.toString().equals("%?"))
            encTrack1 = track1Stream.toString();

        if (track2 != null && track2.length() > 0) {
            // Track 2 uses ';' as its start sentinel; for example "123=45" becomes ";123=45?".
            if (!track2.toString().startsWith(";")) {
                track2Stream.append(";");
                track2Stream.append(track2);
            }
            else
                track2Stream = track2;

            if (!track2Stream.toString().endsWith("?"))
                track2Stream.append("?");
        }

        if (track2Stream.length() > 0 && !track2Stream.toString().equals(";?"))
            encTrack2 = track2Stream.toString();

        // Runs even when no new track 2 was given, in which case it reads the encTrack2 value
        // already held, for example from the table.
        extractPanFromTrack2();
    }

    public String getEncTrack1()
    {
        return encTrack1;
    }

    public String getFormatID() {
        return formatId;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public String getPAN() {
        return pan;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getKsn() {
        return ksn;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getTrack1Length() {
        return track1Length;
    }

    public String getTrack2Length() {
        return track2Length;
    }

    public String getTrack3Length() {
        return track3Length;
    }

    public String getEncTracks() {
        return encTracks;
    }

    public String getEncTrack2() {
        return encTrack2;
    }

    public String getEncTrack3() {
        return encTrack3;
    }

    public String getTrack1Status() {
        return track1Status;
    }

    public String getTrack2Status() {
        return track2Status;
    }

    public String getTrack3Status() {
        return track3Status;
    }

    public String getPartialTrack() {
        return partialTrack;
    }

    public String getProductType() {
        return productType;
    }

    public String getTrackEncoding() {
        return trackEncoding;
    }

    public String getRandomNumber() {
        return randomNumber;
    }

    public String getFinalMessage() {
        return finalMessage;
    }

    public String getEncWorkingKey() {
        return encWorkingKey;
    }

    public String getMac() {
        return mac;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getbID() {
        return bId;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * The PAN is the text between the first ';' and the first '='. For ";123=45?" these are at
     * indexes 0 and 4, giving "123". Without either character, pan is left unchanged. If '=' comes
     * before ';', as in "1=2;", the start index is past the end index and substring throws
     * StringIndexOutOfBoundsException.
     */
    private void extractPanFromTrack2() {
        if (encTrack2 == null || encTrack2.isEmpty()) {
            return;
        }
        String track2 = this.encTrack2;
        int startIndex = track2.indexOf(";");
        int endIndex = track2.indexOf("=");
        if (startIndex >= 0 && endIndex >= 1) {
            pan = track2.substring(startIndex + 1, endIndex);
        }
    }
}
