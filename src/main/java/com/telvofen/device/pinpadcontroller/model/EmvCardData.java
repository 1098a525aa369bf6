/*
 * Builds an EMV card record from a decoded table that maps tag strings to values, filling both the
 * inherited card fields and one field per EMV tag. The constructor that takes the table passes it
 * to populateFields, which reads most keys through the EmvTags constants and a few through literal
 * names, then derives a printable cardholder name with DeviceUtils. A null table leaves every
 * field null, and since Hashtable.get returns null for an absent key, any tag missing from the
 * table leaves its field null.
 */
package com.telvofen.device.pinpadcontroller.model;

import com.telvofen.device.pinpadcontroller.utils.DeviceUtils;

import java.util.Hashtable;

/*

    This class represents information about a swiped or inserted card that conforms to EMV standards.

*/
public class EmvCardData extends CardData {
    /**
     * Each field keeps the raw string stored under the EmvTags key of the same name, with no
     * parsing or conversion here.
     */
    public String emvApplicationCryptogram;
    public String emvApplicationInterchangeProfile;
    public String emvApplicationPreferredName;
    public String emvApplicationTransactionCounter;
    public String emvApplicationVersionNumber;
    public String emvCardholderVerificationMethodResults;
    public String emvCardSequenceNumber;
    public String emvCryptogramCurrencyCode;
    public String emvCryptogramInformationData;
    public String emvDedicatedFileName;
    public String emvIACDefault;
    public String emvIACDenial;
    public String emvIACOnline;
    public String emvIssuerApplicationData;
    public String emvTerminalCapabilityProfile;
    public String emvTerminalCountryCode;
    public String emvTerminalType;
    public String emvTerminalVerificationResults;
    public String emvTransactionDate;
    public String emvTransactionSequenceCounter;
    public String emvTransactionType;
    public String emvUnpredictableNumber;
    public String emvCardholderName;
    public String emvApplicationLabel;
    public String emvAuthorizationResponseCode;
    public String emvTransactionStatusInformation;
    public String emvIssuerScriptResults;


    /**
     * Leaves every field null so callers can fill the public fields directly instead of supplying
     * a table.
     */
    public EmvCardData() {
    }

    public EmvCardData(Hashtable<String, String> decodeData)
    {
        super();
        populateFields(decodeData);
    }

    private void populateFields(Hashtable<String, String> decodeData) {
        // A null table is skipped rather than raising an error, so the object ends up as the
        // no-argument constructor would leave it.
        if (decodeData != null) {

            // These inherited fields use the literal keys "maskedPAN", "track2EqKsn" and
            // "encTrack2Eq" rather than EmvTags constants such as maskedPAN ("FF1D"), so the
            // decoder must supply entries under exactly these names.
            super.maskedPAN = decodeData.get("maskedPAN");
            super.ksn = decodeData.get("track2EqKsn");
            super.encTrack2 = decodeData.get("encTrack2Eq");

            // Keys are matched exactly, so for example this field reads the entry under "9F26" and
            // would miss one stored as "9f26".
            this.emvApplicationCryptogram = decodeData.get(EmvTags.emvApplicationCryptogram);
            this.emvApplicationInterchangeProfile = decodeData.get(EmvTags.emvApplicationInterchangeProfile);
            this.emvApplicationPreferredName = decodeData.get(EmvTags.emvApplicationPreferredName);
            this.emvApplicationTransactionCounter = decodeData.get(EmvTags.emvApplicationTransactionCounter);
            this.emvApplicationVersionNumber = decodeData.get(EmvTags.emvApplicationVersionNumber);
            this.emvCardholderVerificationMethodResults = decodeData.get(EmvTags.emvCardholderVerificationMethodResults);
            // Uses the literal uppercase "5F34" rather than EmvTags.emvCardSequenceNumber, which
            // is the lowercase "5f34"; since Hashtable keys are case-sensitive, only an entry
            // under the uppercase spelling is read.
            this.emvCardSequenceNumber = decodeData.get("5F34");
            this.emvCryptogramCurrencyCode = decodeData.get(EmvTags.emvCryptogramCurrencyCode);
            this.emvCryptogramInformationData = decodeData.get(EmvTags.emvCryptogramInformationData);
            this.emvDedicatedFileName = decodeData.get(EmvTags.emvDedicatedFileName);
            this.emvIACDefault = decodeData.get(EmvTags.emvIACDefault);
            this.emvIACDenial = decodeData.get(EmvTags.emvIACDenial);
            this.emvIACOnline = decodeData.get(EmvTags.emvIACOnline);
            this.emvIssuerApplicationData = decodeData.get(EmvTags.emvIssuerApplicationData);
            this.emvTerminalCapabilityProfile = decodeData.get(EmvTags.emvTerminalCapabilityProfile);
            this.emvTerminalCountryCode = decodeData.get(EmvTags.emvTerminalCountryCode);
            this.emvTerminalType = decodeData.get(EmvTags.emvTerminalType);
            this.emvTerminalVerificationResults = decodeData.get(EmvTags.emvTerminalVerificationResults);
            this.emvTransactionDate = decodeData.get(EmvTags.emvTransactionDate);
            this.emvTransactionSequenceCounter = decodeData.get(EmvTags.emvTransactionSequenceCounter);
            this.emvTransactionType = decodeData.get(EmvTags.emvTransactionType);
            this.emvUnpredictableNumber = decodeData.get(EmvTags.emvUnpredictableNumber);
            this.emvCardholderName = decodeData.get(EmvTags.emvCardholderName);
            this.emvApplicationLabel = decodeData.get(EmvTags.emvApplicationLabel);
            this.emvAuthorizationResponseCode = decodeData.get(EmvTags.emvAuthorizationResponseCode);
            this.emvTransactionStatusInformation = decodeData.get(EmvTags.emvTransactionStatusInformation);
            this.emvIssuerScriptResults = decodeData.get(EmvTags.emvIssuerScriptResults);

            // Runs after emvCardholderName is read from tag 5F20, so the cleaned name comes from
            // that value while the raw string stays in emvCardholderName.
            setCardHolderName(DeviceUtils.getPrintableValue(emvCardholderName));
        }
    }
}
