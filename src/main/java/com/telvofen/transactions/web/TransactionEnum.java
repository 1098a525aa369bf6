/*
 * Groups the fixed vocabulary for building and reading gateway transaction messages. Nested enums
 * name transaction types, request and response fields, receipt options, industries, environments,
 * countries and currencies, while three constant holders give HTTP header names, header values and
 * a canned 503 error reply. Nothing here has state or behaviour. XWebTypeStrings turns several of
 * these enums into wire strings, some by ordinal position, so the declaration order of those enums
 * is part of the contract. Every member is reached through the outer class name, for example
 * TransactionEnum.XWebTranType.
 */
package com.telvofen.transactions.web;

/**
 * Serves as a namespace: it has no fields or methods of its own, and every type inside is
 * referenced through its name.
 */
public class TransactionEnum {

    /**
     * XWebTypeStrings maps these through a switch rather than by ordinal, so their order can
     * change freely. Several constants share a code, e.g. CreditTimeout and DebitTimeout both
     * become "4021", while Unknown falls to the default branch and yields an empty string.
     */
    public enum XWebVoidReasonCode {
        CreditPurchaseCustomerCanceled,
        CreditPurchaseErrorAtTerminalReversal,
        CreditTimeout,
        DebitPurchaseCustomerCanceled,
        DebitRefundCustomerCanceled,
        DebitTimeout,
        DebitCardConcentrator,
        DebitCardMACError,
        DebitCardErrorAtTerminalReversal,
        Unknown
    }

    /**
     * Canned reply that pairs the 503 status with its standard reason phrase. errorMessage is a
     * JSON body whose error object carries code, message and info fields. Being a non-static inner
     * class does not matter here because every member is a static compile-time constant.
     */
    public class DefaultError {
        public static final String statusMessage = "Service Unavailable";
        /**
         * Concatenated from literals, so it is one constant containing embedded newlines. Any edit
         * must keep the escaped quotes and braces balanced, or the body stops being valid JSON.
         */
        public static final String errorMessage = "{\n" +
                "\"error\": {\n" +
                "\"code\": \"network_error\",\n" +
                "\"message\": \"Service temporarily unavailable, Please try later or contact support\",\n" +
                "\"info\": \"https://docs.service.example/errors\"\n" +
                "}\n" +
                "}";
        public static final int statusCode = 503;
    }

    /**
     * Values to place in headers, as opposed to the header names in JsonHeader: two media types,
     * per-API version strings, and a source identifier with its SDK and spec versions.
     */
    public class HeaderConstants {
        public final static String contentTypeJson = "application/json";
        public final static String contentTypeXml = "application/xml";
        public final static String validationAPIVersion = "2018-11-14";
        public final static String traciAPIVersion = "2018-11-08";
        public final static String geminiPayPageAPIVersion = "2018-11-15";
        public final static String sourceMobileSdk = "mobile_sdk";
        public final static String sourceSdkVersion = "1.1";
        public static final String sourceSpecVersion="2018-11-21";

    }

    /**
     * HTTP header names. All except Content-Type and Authorization carry the X-GP- prefix. HTTP
     * compares header names case-insensitively, so only their spelling matters to a server.
     */
    public class JsonHeader {
        public final static String contentType = "Content-Type";
        public final static String environment = "X-GP-Environment";
        public final static String version = "X-GP-Version";
        public final static String apiKey = "X-GP-Api-Key";
        public final static String requestId = "X-GP-Request-Id";
        public final static String sourceAppName = "X-GP-Source-App-Name";
        public final static String sourceAppVersion = "X-GP-Source-App-Version";
        public final static String sourceSpecVersion = "X-GP-Source-Spec-Version";
        public final static String asyncResponse = "X-GP-Async-Response";
        public final static String hostedPayPage = "X-GP-HostedPayPage";
        public final static String authorization="Authorization";
    }

    /**
     * XWebTypeStrings tests only for Canada and returns "840" for every other value. A constant
     * added here would therefore be sent with the United States code.
     */
    public enum Countries { // Based on ISO 3166-1 numeric-3
        Us, // United States (840)
        Canada // Canada (124)
    }

    /**
     * Converted by XWebTypeStrings, where CAD gives "124" and anything else gives "840". A new
     * currency constant would fall into the "840" branch.
     */
    public enum Currencies { // Based on ISO 4217 numeric-3
        USD, // US Dollar (840)
        CAD // Canadian Dollar (124)
    }

    public enum Environment {

        dev, // Development Environment
        qa, // QA Test Environment
        pit, // PIT Test Environment
        cert, // Certification Test Environment
        prod // Production Environment
    }

    /**
     * XWebTypeStrings sends the constant name upper-cased. Since every name is already upper case,
     * TRACK2 goes out as "TRACK2". The trailing comma after CHIP is legal Java and adds no
     * constant.
     */
    public enum XWebTrackCapabilities {
        NONE, TRACK1, TRACK2, BOTH, CHIP,
    }

    /**
     * Order matters here: XWebTypeStrings indexes duplicateModeNames by ordinal, so CHECKING_ON
     * (0) gives "CHECKING_ON" and CHECKING_OFF (1) gives "CHECKING_OFF". Reordering these
     * constants without reordering that array swaps the output.
     */
    public enum XWebDuplicateMode {
        CHECKING_ON,
        CHECKING_OFF
    }

    public enum XWebReceiptFormat
    {
        Text,
        TEXT_AND_XML
    }

    public enum XWebIndustry
    {
        RETAIL,
        RESTAURANT,
        ECOMMERCE,
        MOTO,
        PETROLEUM,
        UNDEFINED
    }

    /**
     * Converted by ordinal into partialApprovalNames, so Enable (0) is sent as "TRUE" and Disable
     * (1) as "FALSE". The constant names themselves never reach the output.
     */
    public enum XWebEnablePartialApprovals
    {
        Enable,
        Disable
    }

    public enum XWebHeaderType
    {
        Full,
        Limited,
        Function
    }

    /**
     * Like XWebReceiptDuplicate and XWebReceiptSignatureLine, its constant names equal the "TRUE"
     * and "FALSE" strings returned by TransactionUtility.BoolToXWebStr. A constant's name() and
     * the boolean helper therefore produce the same text.
     */
    public enum XWebManagedAlias
    {
        TRUE,
        FALSE
    }

    public enum XWebReceiptCopyLabel { MERCHANT_COPY, CUSTOMER_COPY, BOTH }

    public enum XWebReceiptDuplicate { TRUE, FALSE }

    public enum XWebReceiptSignatureLine { TRUE, FALSE }

    /**
     * Constant names keep the exact mixed-case spelling of each response field, for example
     * AVSResponseCode. name() yields that spelling unchanged, so renaming a constant changes the
     * text it stands for. Order carries no meaning in the code here.
     */
    public enum XWebResponseFields {
        AcctNumSource, Alias, Amount,
        ApprovalCode, AVSResponseCode, BalanceEncryption,
        BankResponseCode, BatchAmount, BatchNum,
        CAKeyFileContents, CAKeyVersion, CardBalance,
        CardBrand, CardBrandShort, CardCodeResponse,
        CardholderName, CardType, CommercialCardResponseCode,
        DaysToPasswordExpiration, EMVDedicatedFileName, EMVIssuerAuthenticationData,
        EMVIssuerScriptTemplate1, EMVIssuerScriptTemplate2, EMVResponseCode,
        ExpDate, FieldKey, GratuityAmount,
        InvoiceNumber, ISOResponseCode, Language,
        LocalDate, LocalTime, MACKey,
        MaskedAcctNum, MessageAuthenticationCode, PINKey,
        POSPrompts, POSSequenceNumber, ProcessorResponse, PublicKeyModulus,
        PurchaseRestriction, CustomerReceipt, MerchantReceipt, Receipt,
        ReceiptID, CustomerReceiptXml, MerchantReceiptXml,
        ReceiptXml, RecurringPaymentDate, RecurringPaymentNumber,
        ResponseCode, ResponseDescription, TaxAmount,
        TrackingID, TransactionID, UserDefined1,
        UserDefined2, UserDefined3, WEXPurchaseDeviceNumber,
        Address1, Address2,
        AuthKey,
        CompanyName, CompanyNickname, HasSignature,
        Industry, MaskedFederalTaxID, NumberOfReceipts,
        NumberOfSecurityQuestions, NumberOfTerminals, ProcessorTID,
        SecurityQuestion, SecurityQuestionID, SignatureFormat,
        SignatureImage, TerminalID, TerminalName,
        TerminalNickname, TerminalType, TransactionType,
        UserRole, XWebID,
        GatewayOfflineAmountLimit, GatewayStatus, OfflineEnrolled,
        OfflineHealthIPAddressess, VoiceAuthNumber, OfflineVoiceAuthNumber,
        AccountType, ApplicationIdentifier, ApplicationLabel,
        ApplicationPreferredName, AuthorizationAgreement, AuthorizationResponseCode,
        BatchNumber, CardNumber, CashbackAmount, Clerk,
        CopyLabel, Duplicate, EMVTags, EntryLegend, EntryMethod,
        LineItems, MerchantAddress, MerchantFooter,
        MerchantHeader, MerchantID, MerchantName,
        MerchantPhone, MerchantPolicy,
        OriginalAuthCode, ReceiptNumber, SalesTax,
        SequenceNumber, SignatureLine, SignatureText,
        Subtotal, TerminalVerificationResults, Tip,
        TotalAmount, TransactionDateTime, Verbiage,
        ApplicationCryptogram, ApplicationTransactionCounter, MerchantLineItems, OrderId,
        ReturnID, TransactionStatusInformation,PinVerificationText, TransactionReferenceNumber, ValidationCode, CallIssuer
    }

    /**
     * Request-side counterpart of XWebResponseFields. Names keep their exact spelling, including
     * the underscore in Client_SuppressUi, because the Java constant name is the only text each
     * one carries.
     */
    public enum XWebRequestFields {
        AcctNum, AdditionalCardData, Address, AgreementAccepted, Alias, Amount,
        ApplicationName, ApplicationVersion, AsyncResponse, AuthApprovalCode, AuthKey, AuthToken,
        BankAccountType, BatchTransactionType, BillingAddress1, BillingAddress2, BillingCity,
        BillingCountry, BillingPostalCode, BillingState, CAKeyVersion,CardCode, CardPresent,
        CashBackAmount, CertificationID, CheckNumber, CountryCode, CreateAlias,
        Contactless,ContactlessCapabilities,CurrencyCode, CustomerComments, CustomerEmailAddress,
        CustomerName, CustomerPhoneNumber, CustomerPresent, DestZipCode, DeviceEncryptedData,
        DeviceID, DLNumber, DriverID, DuplicateMode, EBTType,ECI, EmployeeName, EmployeeTitle,
        EMV, EMVApplicationCryptogram, EMVApplicationInterchangeProfile, EMVApplicationLabel, EMVApplicationPreferredName,EMVTransactionStatusInformation,
        EMVApplicationTransactionCounter, EMVApplicationVersionNumber, EMVCardholderName,
        EMVCardholderVerificationMethodResults, EMVCardSequenceNumber, EMVCryptogramCurrencyCode,
        EMVCryptogramInformationData, EMVCustomerExclusiveData, EMVDedicatedFileName,
        EMVFallback, EMVFormFactorIndicator, EMVIssuerApplicationData, EMVIssuerScriptResults,
        EMVResponseCode, EMVTerminalCapabilityProfile, EMVTerminalCountryCode,
        EMVTerminalType, EMVTerminalVerificationResults, EMVTransactionDate,EMVTransactionPINData
        , EMVTransactionSequenceCounter, EMVTransactionType, EMVUnpredictableNumber, EnablePartialApprovals,
        EncryptedData, EntryClass, ExpDate, FleetUserID, FrontImage, Function,
        GratuityAmount, IIASAuthorizedAmount, IIASRxAmount, IIASTransaction,
        InstallmentIndex, InstallmentTotal, InvoiceNumber, Language,
        MessageAuthenticationCode, MICR, NameOnAccount,
        Odometer, OrderID,OfflineDateTime, OfflineStatus,
        OfflineStatusDetail, OfflineSupport,OfflinePinValidated, OriginalPurchaseDate,
        OriginalPurchaseTime, OTK, ManagedAlias,MerchantEmailAddress, Password,
        PinCapabilities, PinDataBlock, PlatformToken, PONumber, POSSequenceNumber,
        POSType, RearImage, ReceiptTipLine,ProductCode1, ProductCode2, Quantity1,
        Quantity2, RawResponse, ReasonCode,ReceiptAddress, ReceiptClerk,
        ReceiptCopyLabel, ReceiptDuplicate, ReceiptFooter, ReceiptFormat, ReceiptHeader,
        ReceiptLineItems, ReceiptMerchantName, ReceiptPhone, ReceiptPolicy,
        ReceiptSignatureLine, ReceiptCardholderName, RecurringPaymentDate,
        RecurringPaymentNumber, RecurringPlanID, RequestID, ReturnID, ShippingAddress1,
        ShippingAddress2, ShippingCity, ShippingCountry, ShippingDate, ShippingPostalCode,
        ShippingState, SignatureFormat, SignatureImage, SoftDescriptor,
        SpecVersion,Client_SuppressUi, TaxAmount, TerminalID, Track, TrackCapabilities, TrackingID, TransactionID,
        TransactionType,RefTransactionType, UnitPrice1, UnitPrice2, UpdateAlias, UserDefined1, UserDefined2,
        UserDefined3, UserID, ValidateCardBrand, ValidateCardType, VehicleID, VoucherSerialNumber,
        Verify,WEXData, WEXDepartment, WEXJobNumber, WEXLicenseNumber, WEXPurchaseDeviceNumber, XWebID, ZipCode
    }

    /**
     * Order is load-bearing: getXWebTypeString looks up transactionTypeNames by ordinal, and both
     * lists hold 38 entries in matching positions. Inserting a constant before the end shifts
     * every later name. Adding one without a matching array entry makes its lookup throw
     * ArrayIndexOutOfBoundsException. Names need not equal their strings, e.g. DebitKeyChange maps
     * to "DebitKeyChangeTransaction".
     */
    public enum XWebTranType {
        CreditSaleTransaction, CreditAuthTransaction, CreditCaptureTransaction, CreditVoidTransaction,
        CreditReturnTransaction, CreditUpdateTransaction,
        DebitSaleTransaction, DebitReturnTransaction, DebitVoidTransaction,
        EBTSaleTransaction, EBTReturnTransaction, EBTVoucherClearTransaction,
        BatchRequestTransaction,
        AliasCreateTransaction, AliasUpdateTransaction, AliasLookupTransaction, AliasDeleteTransaction,
        RecurringCreateTransaction, RecurringUpdateTransaction, RecurringLookupTransaction,
        RecurringCancelTransaction, RecurringPaymentsReportTransaction,
        PublicKeyRetrievalTransaction, DebitKeyChange, BatchTransaction, EmvCAKeyRetrievalTransaction, DebitUpdateTransaction,
        OfflineHealthAuditTransaction, GatewayHealthCheckTransaction,
        BINLookupTransaction, TransactionStatusUpdate, CheckSaleTransaction,
        CheckCreditTransaction, CheckVerificationTransaction,
        CheckAliasCreateTransaction,CheckAliasDeleteTransaction,
        CheckAliasLookupTransaction, Unknown
    }
}
