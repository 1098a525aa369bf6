package com.telvofen.transactions.web.common;

import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.TransactionEnum;
import com.telvofen.transactions.web.TransactionHelper;
import com.telvofen.transactions.web.TransactionUtility;
import com.telvofen.transactions.web.XWebTypeStrings;

/**
 * Class that represents the base transaction for card-based transactions including EMV.
 *
 * This transaction is an abstract class and is not intended to be used directly.
 * Instead, transactions that derive from this class should instead be used.
 */
public abstract class CardBasedTransaction extends TransactionWithReceipt{

    // Private variables

    private String amount = "";
    private String invoiceNumber = "";
    /**
     * Duplicate checking is on unless a caller changes it, and the mode is sent on every request.
     */
    private TransactionEnum.XWebDuplicateMode duplicateMode = TransactionEnum.XWebDuplicateMode.CHECKING_ON;
    private String deviceEncryptedData = "";
    /**
     * Null marks this field as unset. Once it is non-null, even if empty, it replaces the device
     * encrypted data in the request.
     */
    private String encryptedData = null;
    private boolean emvFallback = false;
    private boolean badSwipe = false;
    /**
     * Defaults to true. isCardPresent can still report a card as present when this is false.
     */
    protected  boolean physicalCardPresent = true;
    public boolean eMVTransaction = false;
    /**
     * Enabled by default, but the setting is sent only on credit sale and credit auth requests.
     */
    public TransactionEnum.XWebEnablePartialApprovals partialApprovals = TransactionEnum.XWebEnablePartialApprovals.Enable;
    /**
     * This field has no setter here, so sale and auth requests always carry this default.
     */
    private String certificationId = "OEMAV2.0";
    private String softDescriptor = "";
    private String clerkId = "";
    private boolean signatureLine = false;
    /* Methods */

    /**
     * Used internally to generate the request data for the transaction.
     */
    public String getRequest() {
        // Parameter order: the full header, then this class's fields, then the encrypted data and
        // EMV flag, and the base class request last. Subclasses append their own fields after this
        // whole string.
        StringBuilder requestBuilder = new StringBuilder();

        requestBuilder.append(getHeader(TransactionEnum.XWebHeaderType.Full));
        // Amount, invoice number and duplicate mode are always sent, even when they are empty.
        requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.Amount, this.amount));
        requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.InvoiceNumber, this.invoiceNumber));
        requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.DuplicateMode, XWebTypeStrings.getXWebTypeString(this.duplicateMode)));

        // Certification ID and the partial approval setting are added only for these two
        // transaction types. All other types omit both.
        if(this.tranType == TransactionEnum.XWebTranType.CreditSaleTransaction
                || this.tranType == TransactionEnum.XWebTranType.CreditAuthTransaction) {
            requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.CertificationID, this.certificationId));
            requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.EnablePartialApprovals, XWebTypeStrings.getXWebTypeString(this.partialApprovals)));
        }

        // The soft descriptor and clerk ID are optional and are left out when isStringNullOrEmpty
        // reports them as absent.
        if(!EmvUtils.isStringNullOrEmpty(this.softDescriptor)) {
            requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.SoftDescriptor, this.softDescriptor));
        }

        if(!EmvUtils.isStringNullOrEmpty(this.clerkId)) {
            requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ReceiptClerk, this.clerkId));
        }

        // The signature line flag is always sent, and it is false unless a caller sets it.
        requestBuilder.append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.ReceiptSignatureLine, this.signatureLine));


        // Exactly one of EncryptedData or DeviceEncryptedData goes into the request. The EMV flag
        // is always sent.
        requestBuilder.append(encryptedDataParam())
                .append(TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.EMV, TransactionUtility.BoolToXWebStr(this.eMVTransaction)))
                .append(super.getRequest());

        return requestBuilder.toString();

    }

    // Encrypted data takes precedence over device encrypted data.
    private String encryptedDataParam(){
        // Only null counts as unset here. An empty encryptedData still wins, and
        // deviceEncryptedData is sent even when it is empty.
        if(this.encryptedData != null){
            return TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.EncryptedData, this.encryptedData);
        }else{
            return TransactionHelper.getParamValue(TransactionEnum.XWebRequestFields.DeviceEncryptedData, this.deviceEncryptedData);
        }
    }

    /* Standard Get/Set */

    /**
     * Gets a value indicating whether the transaction is EMV.
     *
     * @return true if the transaction is EMV; otherwise, false.
     */
    public boolean iseMVTransaction() {
        return this.eMVTransaction;
    }

    /**
     * Sets a value indicating whether the transaction is EMV.
     *
     * @param eMVTransaction true if the transaction is EMV; otherwise, false.
     */
    public void seteMVTransaction(boolean eMVTransaction) {
        this.eMVTransaction = eMVTransaction;
    }

    /**
     * Gets or sets the string representing a monetary amount for the transaction.
     */
    public String getAmount() {
        return amount;
    }
    public void setAmount(String amt){
        this.amount = amt;
    }

    /**
     * Gets or sets the string representing the invoice number for the transaction.
     */
    public String getInvoiceNumber() {
        return invoiceNumber;
    }
    public void setInvoiceNumber(String invNum){
        this.invoiceNumber = invNum;
    }

    /**
     * Gets or sets the duplicate checking mode setting for the transaction.
     */
    public TransactionEnum.XWebDuplicateMode getDuplicateMode() {
        return this.duplicateMode;
    }

    /**
     *  Gets or sets a value indicating whether partial approvals are allowed for this transaction.
     */
    public TransactionEnum.XWebEnablePartialApprovals getPartialApprovals() {
        return this.partialApprovals;
    }

    /**
     * Gets or sets the duplicate checking mode setting for the transaction.
     */
    public void setDuplicateMode(TransactionEnum.XWebDuplicateMode dupMode){
        this.duplicateMode = dupMode;
    }


    /**
     * Sets the partial approvals value for this transaction.
     */
    public void setPartialApprovals(TransactionEnum.XWebEnablePartialApprovals partialApprovals){
        this.partialApprovals = partialApprovals;
    }

    /**
     * Gets or sets the string representing encrypted track data or EMV tag data.
     */
    public String getDeviceEncryptedData() {
        return deviceEncryptedData;
    }
    public void setDeviceEncryptedData(String data){
        this.deviceEncryptedData = data;
    }

    /**
     * Gets the format of Receipt data that should be returned after processing the transaction.
     */
    public TransactionEnum.XWebReceiptFormat getReceiptFormat(){
        return receiptFormat;
    }

    /**
     * Sets the format of Receipt data that should be returned after processing the transaction.
     */
    public void setReceiptFormat(TransactionEnum.XWebReceiptFormat fmt) {
        // The field written here is declared in the base class.
        this.receiptFormat = fmt;
    }

    /**
     * Indicates that EMV fallback has occurred.
     */
    public boolean isEmvFallback() {
        return this.emvFallback;
    }

    /**
     * Sets a value indicating whether EMV fallback has occurred on the card reader prior to sending the transaction.
     *
     * @param emvFall true if EMV fallback has occurred; otherwise, false.
     */
    public void setEmvFallback(boolean emvFall) {
        this.emvFallback = emvFall;
    }

    /**
     * Sets a value indicating whether a bad swipe has occurred on the card reader prior to sending the transaction.
     *
     * @param bSwipe true if a bad swipe has occurred; otherwise, false.
     */
    public void setBadSwipe(boolean bSwipe) {
        this.badSwipe = bSwipe;
    }


    /**
     * Indicates that a bad swipe has occurred.
     */
    public boolean isBadSwipe() {
        return this.badSwipe;
    }

    /**
     * Indicates whether a physical card is present or not.
     */
    protected boolean isCardPresent() {
        // A bad swipe counts as card-present even when physicalCardPresent is false.
        // isPhysicalCardPresent returns the raw flag without applying this rule.
        if (isBadSwipe()) return true;
        return this.physicalCardPresent;
    }

    public boolean isPhysicalCardPresent(){
        return this.physicalCardPresent;
    }

    public void setPhysicalCardPresent(boolean value){
        this.physicalCardPresent = value;
    }

    /**
     * Gets or sets the string representing encrypted data for the transaction.
     */
    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getSoftDescriptor() {
        return softDescriptor;
    }

    public void setSoftDescriptor(String softDescriptor) {
        this.softDescriptor = softDescriptor;
    }

    public String getClerkID() {
        return clerkId;
    }

    public void setClerkID(String clerkId) {
        this.clerkId  = clerkId;
    }

    public boolean isSignatureLine() {
        return signatureLine;
    }

    public void setSignatureLine(boolean signatureLine) {
        this.signatureLine = signatureLine;
    }
}
