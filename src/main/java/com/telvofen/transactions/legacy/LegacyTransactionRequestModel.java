/*
 * Plain data holder for one legacy request, with every value in a public field that the mapping
 * code sets directly and no validation or conversion of its own. Amounts, tax and dates are kept
 * as strings, so any number or date format must already be applied by whoever fills them. Fields
 * start as null, or false for the booleans, except duplicateCheckingMode.
 */
package com.telvofen.transactions.legacy;

import com.telvofen.transactions.EGWTransactionType;

/**
 * The flat (legacy XWeb) request a v2 request is mapped to; the handlers build the XWeb XML from it.
 */
public class LegacyTransactionRequestModel {

    public EGWTransactionType transactionType;
    public String refTransactionType;
    public String environment;
    public String xGpRequestId;
    public String platformToken;
    public String orderId;
    public String transactionID;
    public String xwebID;
    public String authKey;
    public String userID;
    public String password;
    public String terminalID;

    // payment
    public String amount;
    public String gratuityAmount;
    public String invoice;
    public String currencyCode;
    public String destinationPostalCode;
    public String poNumber;
    public String taxAmount;

    // customer
    public String name;
    public String emailAddress;
    public String mobilePhone;
    public String customerComments;
    public String billingAddress;
    public String billingAddressLine1;
    public String billingAddressLine2;
    public String city;
    public String state;
    public String postalCode;
    public String country;

    // transaction
    public String softDescriptor;
    public String countryCode;
    public String language;
    /**
     * This is the only field with a starting value, so a request that never sets it still carries
     * "CHECKING_ON" rather than null.
     */
    public String duplicateCheckingMode = "CHECKING_ON";
    public String createAlias;
    /**
     * These flags and the receipt signatureLine flag read as false unless the mapper sets them.
     */
    public boolean enablePartialApproval;
    public boolean generateReceipt;
    public boolean isEMVFallBack;
    public boolean isBadSwipe;
    public String encryptedData;
    public String returnId;

    // receipt
    public boolean signatureLine;
    public String signatureFormat;
    public String signatureImage;
    public String clerkID;
    public String receiptHeader;
    public String receiptFooter;
    public String receiptPolicy;
    public String receiptLineItems;
    public String receiptAddress;
    public String receiptPhone;

    // card
    public String receiptCardHolderName;
    public String alias;
    public String cardCode;

    // shipping
    public String shippingDate;
    public String shippingAddressLine1;
    public String shippingAddressLine2;
    public String shippingCity;
    public String shippingState;
    public String shippingCountry;
    public String shippingPostalCode;
}
