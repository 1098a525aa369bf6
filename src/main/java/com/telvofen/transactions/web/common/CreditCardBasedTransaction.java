/*
 * Adds credit-card fields to the card-based request. getRequest first takes the full request that
 * CardBasedTransaction.getRequest builds (header, amount, encrypted data, EMV flag and receipt
 * fields), then appends presence flags, alias parameters and each optional field that is set. The
 * getters and setters only store and return values without checking them, so fields must be set
 * before getRequest is called to appear in the output. Subclasses such as CreditReturn and
 * CreditCardPurchaseTransaction call this getRequest first and append their own parameters after
 * it.
 */
package com.telvofen.transactions.web.common;

import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.TransactionEnum;
import com.telvofen.transactions.web.TransactionFormat;
import com.telvofen.transactions.web.TransactionHelper;
import com.telvofen.transactions.web.TransactionUtility;

/**
 * Class that represents a credit-card based transaction.
 */
public class CreditCardBasedTransaction extends CardBasedTransaction {

    private boolean recurring;
    private String address = "";
    /**
     * Separate from CardBasedTransaction's private invoiceNumber. The setter here overrides the
     * parent's and writes only this field, so the parent always emits its own InvoiceNumber
     * parameter (empty by default), and this value is added a second time only when non-empty.
     */
    private String invoiceNumber = "";
    private String zipCode = "";
    /**
     * Defaults to "FALSE", so a transaction with no alias still sends a CreateAlias parameter
     * unless this is set to null or empty.
     */
    private String createAlias = "FALSE";
    private String alias = "";
    private boolean purchaseCard;
    private String destZipCode = "";
    private String shippingDate = "";
    private String poNumber = "";
    private String taxAmount = "";
    /**
     * This field and the others through language start as null, and getRequest skips them until a
     * non-empty value is set.
     */
    private String receiptCardholderName;
    private String currencyCode;
    private String shippingAddressLine1;
    private String shippingAddressLine2;
    private String shippingCity;
    private String shippingState;
    private String shippingCountry;
    private String shippingPostalCode;
    private String countryCode;
    private String language;
    private String cardCode = "";


    /* Methods */

    public String getRequest() {
        // Calling the parent first puts the header and base card fields at the front; everything
        // below is appended after them in this fixed order.
        String dataString = super.getRequest();

        // isCardPresent returns true whenever a bad swipe is flagged, even if physicalCardPresent
        // is false. For example, after setPhysicalCardPresent(false) and setBadSwipe(true), both
        // CustomerPresent and CardPresent are sent as true.
        if (isCardPresent())
        {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.CustomerPresent, TransactionUtility.BoolToXWebStr(true));
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.CardPresent, TransactionUtility.BoolToXWebStr(true));
        }
        else
        {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.CustomerPresent, TransactionUtility.BoolToXWebStr(false));
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.CardPresent, TransactionUtility.BoolToXWebStr(false));
        }

        // The EMVFallback parameter is sent only when fallback is flagged; it is left out entirely
        // rather than sent as false.
        if (isEmvFallback()) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.EMVFallback, TransactionUtility.BoolToXWebStr(true));
        }

        // A non-empty alias takes precedence. When it is set, CreateAlias and ManagedAlias are
        // never sent, whatever createAlias holds.
        if (!EmvUtils.isStringNullOrEmpty(this.alias)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.Alias, alias);
        }
        else if(!EmvUtils.isStringNullOrEmpty(this.createAlias)) {
            // This branch is reached only when alias is empty and createAlias is non-empty. With
            // the defaults, CreateAlias is sent with value FALSE and no ManagedAlias follows.
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.CreateAlias, createAlias);
            // The comparison is an exact, case-sensitive equals against the enum's string form.
            // ManagedAlias is added only on an exact match and is sent with that same string.
            if(createAlias.equals(TransactionEnum.XWebManagedAlias.TRUE.toString())) {
                dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ManagedAlias, TransactionEnum.XWebManagedAlias.TRUE.toString());
            }
        }

        if (!EmvUtils.isStringNullOrEmpty(this.shippingDate)) {
            // The stored shippingDate stays raw. Only the copy sent in the request passes through
            // TransactionFormat.formatShippingDate, so getShippingDate returns the unformatted
            // value.
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ShippingDate, TransactionFormat.formatShippingDate(shippingDate));
        }

        if (!EmvUtils.isStringNullOrEmpty(this.poNumber)) {
            // As with the shipping date, only the sent value is formatted. getPoNumber returns
            // what was set.
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.PONumber,TransactionFormat.formatPoNumber(poNumber));
        }

        if (!EmvUtils.isStringNullOrEmpty(this.destZipCode)){
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.DestZipCode, destZipCode);
        }

        if (!EmvUtils.isStringNullOrEmpty(this.address)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.Address, address);
        }

        // This adds a second InvoiceNumber parameter after the one the parent always emits. It is
        // skipped while this class's invoiceNumber is empty.
        if (!EmvUtils.isStringNullOrEmpty(this.invoiceNumber)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.InvoiceNumber, invoiceNumber);
        }

        if (!EmvUtils.isStringNullOrEmpty(this.zipCode)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ZipCode, zipCode);
        }

        // CreditCardPurchaseTransaction may append another TaxAmount parameter from its own field.
        // That happens after this one, so a purchase request can carry two.
        if (!EmvUtils.isStringNullOrEmpty(this.taxAmount)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.TaxAmount, taxAmount);
        }

        if (!EmvUtils.isStringNullOrEmpty(this.receiptCardholderName)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ReceiptCardholderName, this.receiptCardholderName);
        }

        if (!EmvUtils.isStringNullOrEmpty(this.currencyCode)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.CurrencyCode, this.currencyCode);
        }

        if (!EmvUtils.isStringNullOrEmpty(this.countryCode)) {
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.CountryCode, this.countryCode);
        }

        if(!EmvUtils.isStringNullOrEmpty(this.shippingAddressLine1)){
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ShippingAddress1, this.shippingAddressLine1);
        }

        if(!EmvUtils.isStringNullOrEmpty(this.shippingAddressLine2)){
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ShippingAddress2, this.shippingAddressLine2);
        }

        if(!EmvUtils.isStringNullOrEmpty(this.shippingCity)){
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ShippingCity, this.shippingCity);
        }

        if(!EmvUtils.isStringNullOrEmpty(this.shippingState)){
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ShippingState, this.shippingState);
        }

        if(!EmvUtils.isStringNullOrEmpty(this.shippingCountry)){
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ShippingCountry, this.shippingCountry);
        }

        if(!EmvUtils.isStringNullOrEmpty(this.shippingPostalCode)){
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ShippingPostalCode, this.shippingPostalCode);
        }

        if(!EmvUtils.isStringNullOrEmpty(this.language)){
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.Language, this.language);
        }

        if(!EmvUtils.isStringNullOrEmpty(this.cardCode)){
            dataString += TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.CardCode, this.cardCode);
        }

        // The request is returned unterminated, so subclasses can keep appending parameters to it.
        return dataString;
    }

    /* Standard Get/Set */

    /**
     * Gets or sets a value indicating whether this transaction is recurring.
     */
    public boolean isRecurring() {
        return this.recurring;
    }
    public void setRecurring(boolean value) {
        this.recurring = value;
    }


    /**
     * Gets or sets a string representing the street address information for the transaction.
     */
    public String getAddress() {
        return this.address;
    }
    public void setAddress(String addr) {
        this.address = addr;
    }

    /**
     * Gets or sets a string representing the invoice number for the transaction.
     */
    public String getInvoiceNumber() {
        return this.invoiceNumber;
    }
    /**
     * This overrides the parent setter of the same name. Calls through any reference type set only
     * this class's field, never the parent's invoiceNumber.
     */
    public void setInvoiceNumber(String invNum) {
        this.invoiceNumber = invNum;
    }

    /**
     * Gets or sets a string representing the zip code information for the transaction.
     */
    public String getZipCode(){
        return this.zipCode;
    }
    public void setZipCode(String zipCode){
        this.zipCode = zipCode;
    }

    /**
     * Gets or sets alias that can be used to identify this transaction for future recurring transactions.
     */
    public String getAlias() {
        return alias;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Returns whether the credit card transaction is a purchase card transaction.
     */
    public boolean isPurchaseCard() {
        return this.purchaseCard;
    }
    public void setPurchaseCard(boolean isPurchaseCard) {
        this.purchaseCard = isPurchaseCard;
    }

    /**
     * Returns the zip code of the destination for the item purchased for the transaction.
     */
    public String getDestZipCode() {
        return destZipCode;
    }
    public void setDestZipCode(String s) {
        destZipCode = s;
    }

    /**
     * Returns the date that the item was shipped
     */
    public String getShippingDate() {
        return this.shippingDate;
    }
    public void setShippingDate(String s) {
        this.shippingDate = s;
    }

    /**
     * Gets or sets the purchase order number associated with the purchase card
     */
    public String getPoNumber() {
        return poNumber;
    }
    public void setPoNumber(String s) {
        this.poNumber = s;
    }

    /**
     * There is no matching getter. Passing null or an empty string stops both CreateAlias and
     * ManagedAlias from being sent when no alias is set.
     */
    public void setCreateAlias(String createAlias) {
        this.createAlias = createAlias;
    }

    /**
     * Gets or sets the tax amount of the transaction.
     */
    public String getTaxAmount() {
        return taxAmount;
    }
    /**
     * getRequest sends this as TaxAmount only when non-empty. A value such as "0.00" is still
     * sent, unlike the zero checks in CreditCardPurchaseTransaction.
     */
    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    /*
     * Optional values
     */
    public String getReceiptCardHolderName() {
        return receiptCardholderName;
    }
    public void setReceiptCardHolderName(String receiptCardholderName){
        // The value is sent as ReceiptCardholderName when non-empty; null keeps it out of the
        // request.
        this.receiptCardholderName = receiptCardholderName;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
    public void setCurrencyCode(String currencyCode) {
        // The value is passed through unchanged as CurrencyCode. It is separate from the currency
        // enum that country subclasses set in their constructors.
        this.currencyCode = currencyCode;
    }

    public String getShippingAddressLine1() {
        return shippingAddressLine1;
    }
    public void setShippingAddressLine1(String shippingAddressLine1) {
        this.shippingAddressLine1 = shippingAddressLine1;
    }

    public String getShippingAddressLine2() {
        return shippingAddressLine2;
    }
    public void setShippingAddressLine2(String shippingAddressLine2) {
        this.shippingAddressLine2 = shippingAddressLine2;
    }

    public String getShippingCity() {
        return shippingCity;
    }
    public void setShippingCity(String shippingCity) {
        this.shippingCity = shippingCity;
    }

    public String getShippingState() {
        return shippingState;
    }
    public void setShippingState(String shippingState) {
        this.shippingState = shippingState;
    }

    public String getShippingCountry() {
        return shippingCountry;
    }
    public void setShippingCountry(String shippingCountry) {
        this.shippingCountry = shippingCountry;
    }

    public String getShippingPostalCode() {
        return shippingPostalCode;
    }
    public void setShippingPostalCode(String shippingPostalCode) {
        this.shippingPostalCode = shippingPostalCode;
    }

    public void setCardCode(String cardCode){
        // There is no getter. A non-empty value is sent as CardCode after every other field in
        // this class.
        this.cardCode = cardCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        // The value is sent as CountryCode when non-empty. It is independent of the country enum
        // set by subclass constructors such as CreditSaleUs.
        this.countryCode = countryCode;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        // Language is sent last but one, before CardCode, and only when non-empty.
        this.language = language;
    }
}
