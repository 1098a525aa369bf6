/*
 * Models the payload section of a JSON response so Gson can fill it field by field: each
 * @SerializedName maps a snake_case key to a public field, and nested JSON objects map to inner
 * classes for the error, card, transaction with its EMV block, payment and receipt. Keys absent
 * from the JSON leave their fields at Java defaults, null for every String and object and false
 * for the single primitive boolean. getTransactionID is the only logic, picking one id out of four
 * id fields, and TraciResult holds an instance of this class under its payload key.
 */
package com.telvofen.transactions.traci;

import com.google.gson.annotations.SerializedName;

/**
 * All nested classes are non-static inner classes, so code that builds one by hand needs an
 * enclosing instance, for example payload.new Card(), and the deeper classes need their own outer
 * objects in turn.
 */
public class TraciPayload {

    /**
     * Kept as the raw text of the status key; nothing here maps it to ResultCode or to any other
     * type.
     */
    @SerializedName("status")
    public String status;

    /**
     * Null whenever the error key is absent or JSON null, so readers must check it before touching
     * code, message or detail.
     */
    @SerializedName("error")
    public Error error;

    @SerializedName("card")
    public Card card;

    /**
     * Stored as its own top-level string; the receipt's labeled cardsecurity_response_code is a
     * separate field filled from a different key.
     */
    @SerializedName("cardsecurity_response")
    public String cardsecurityResponse;

    @SerializedName("avs_response_description")
    public String avsResponseDescription;

    @SerializedName("processor_response")
    public String processorResponse;

    /**
     * Top-level approval_code; the receipt also has an approval_code inside labeled_attributes,
     * and the two are parsed independently, so one can be present while the other is null.
     */
    @SerializedName("approval_code")
    public String approvalCode;

    /**
     * avs_response holds the code and avs_response_description its text; Gson fills each from its
     * own key and never checks that they agree.
     */
    @SerializedName("avs_response")
    public String avsResponse;

    /**
     * Holds batch and tracking data plus the EMV block, so EMV values are reached as
     * payload.transaction.emv, and transaction itself can be null before emv is even consulted.
     */
    @SerializedName("transaction")
    public Transaction transaction;

    @SerializedName("payment")
    public Payment payment;

    /**
     * The four id fields from here are the candidates getTransactionID chooses among.
     */
    @SerializedName("sale_id")
    public String saleId;

    @SerializedName("auth_id")
    public String authId;

    @SerializedName("capture_id")
    public String captureId;

    @SerializedName("return_id")
    public String returnId;

    /**
     * Null when the receipt key is absent; all receipt text, attributes and labeled attributes
     * hang beneath it.
     */
    @SerializedName("receipt")
    public Receipt receipt;


    /**
     * Returns the first non-null of saleId, authId, returnId and captureId, in that order, which
     * is not the declaration order: returnId is tried before captureId. For example, with auth_id
     * A1 and capture_id C1 in the JSON, saleId is null so trxId becomes A1 and the later checks
     * leave it alone. If all four are null the result is null.
     */
    public String getTransactionID() {
        //Null check should be done by caller
        String trxId = saleId;
        // Each check can change trxId only while no id has been found, because a non-null trxId
        // makes every later condition false.
        if (trxId == null) {
            trxId = authId;
        }
        if (trxId == null) {
            trxId = returnId;
        }
        if (trxId == null) {
            trxId = captureId;
        }
        return trxId;
    }

    /**
     * Carries the error key's code, message and info as raw strings, with an optional detail
     * object that stays null when absent.
     */
    public class Error {

        @SerializedName("code")
        public String code;

        @SerializedName("message")
        public String message;

        @SerializedName("info")
        public String info;

        @SerializedName("detail")
        public Detail detail;

        /**
         * Pairs a description with the data_path text from the response; no path is resolved or
         * checked here.
         */
        public class Detail {

            @SerializedName("description")
            public String description;

            @SerializedName("data_path")
            public String dataPath;
        }
    }

    /**
     * Card fields are all strings, so values keep their exact text; an expiry_month sent as "05"
     * keeps its leading zero.
     */
    public class Card {

        @SerializedName("masked_card_number")
        public String maskedCardNumber;

        @SerializedName("type")
        public String type;

        @SerializedName("expiry_month")
        public String expiryMonth;

        @SerializedName("expiry_year")
        public String expiryYear;

        @SerializedName("token")
        public String token;

        @SerializedName("cardholder_name")
        public String cardholderName;

        /**
         * Balance stays a string; any numeric use needs parsing by whoever reads it.
         */
        @SerializedName("balance")
        public String balance;
    }

    /**
     * Batch amount and number are kept as sent; nothing here converts, sums or compares them.
     */
    public class Transaction {

        @SerializedName("batch_amount")
        public String batchAmount;

        @SerializedName("batch_number")
        public String batchNumber;

        @SerializedName("entry_type")
        public String entryType;

        @SerializedName("tracking_id")
        public String trackingId;

        @SerializedName("language")
        public String language;

        @SerializedName("emv")
        public Emv emv;

        /**
         * EMV response data nested under the transaction key, not at the payload's top level.
         */
        public class Emv {

            @SerializedName("ca_key_version")
            public String caKeyVersion;

            @SerializedName("dedicated_file_name")
            public String dedicatedFileName;

            /**
             * The only primitive field in the payload: when fallback_indicator is absent it stays
             * false, which cannot be told apart from an explicit false.
             */
            @SerializedName("fallback_indicator")
            public boolean fallbackIndicator;

            @SerializedName("issuer_authentication_data")
            public String issuerAuthenticationData;

            /**
             * The two issuer script templates come from two distinct keys and are never merged.
             */
            @SerializedName("issuer_script_template1")
            public String issuerScriptTemplate1;

            @SerializedName("issuer_script_template2")
            public String issuerScriptTemplate2;

            @SerializedName("response_code")
            public String responseCode;
        }
    }

    /**
     * Amount, gratuity and tax are strings; tax sits one level down under purchase_order, so its
     * path is payment.purchaseOrder.taxAmount and purchaseOrder can be null on its own even when
     * payment is present.
     */
    public class Payment {

        @SerializedName("type")
        public String type;

        @SerializedName("amount")
        public String amount;

        @SerializedName("gratuity_amount")
        public String gratuityAmount;

        @SerializedName("invoice_number")
        public String invoiceNumber;

        @SerializedName("currency_code")
        public String currencyCode;

        /**
         * Separate from the labeled reference_id in the receipt; each is filled only from its own
         * key.
         */
        @SerializedName("reference_id")
        public String referenceId;

        @SerializedName("purchase_order")
        public PurchaseOrder purchaseOrder;

        public class PurchaseOrder {

            @SerializedName("tax_amount")
            public String taxAmount;
        }
    }

    /**
     * Receipt data comes in three shapes: ready-made customer and merchant receipt text, flat
     * string attributes, and labeled attributes where each entry is an object holding a value and
     * a label.
     */
    public class Receipt {

        @SerializedName("id")
        public String id;

        @SerializedName("text")
        public Text text;

        @SerializedName("attributes")
        public Attributes attributes;

        @SerializedName("labeled_attributes")
        public LabeledAttributes labeledAttributes;

        /**
         * Each receipt copy arrives as one string; nothing here splits it into lines or formats
         * it.
         */
        public class Text {

            @SerializedName("customer_receipt")
            public String customerReceipt;

            @SerializedName("merchant_receipt")
            public String merchantReceipt;
        }

        /**
         * Every attribute is a plain string, unlike LabeledAttributes, where each key holds a
         * small object.
         */
        public class Attributes {

            @SerializedName("copy_label_customer")
            public String copyLabelCustomer;

            @SerializedName("copy_label_merchant")
            public String copyLabelMerchant;

            @SerializedName("merchant_name")
            public String merchantName;

            @SerializedName("merchant_address")
            public String merchantAddress;

            @SerializedName("merchant_phone")
            public String merchantPhone;

            @SerializedName("merchant_header")
            public String merchantHeader;

            @SerializedName("merchant_footer")
            public String merchantFooter;

            @SerializedName("merchant_policy")
            public String merchantPolicy;

            @SerializedName("signature_line")
            public String signatureLine;

            @SerializedName("signature_text")
            public String signatureText;

            @SerializedName("authorization_agreement")
            public String authorizationAgreement;

            @SerializedName("verbiage")
            public String verbiage;

            @SerializedName("call_issuer")
            public String callIssuer;

            @SerializedName("pin_verification_text")
            public String pinVerificationText;
        }

        /**
         * Each key here maps to its own value/label class. A missing key leaves its member null,
         * so reading labeledAttributes.amount.value when amount is absent throws
         * NullPointerException. If the JSON gives a bare string where one of these objects is
         * expected, Gson rejects the whole parse rather than filling value.
         */
        public class LabeledAttributes {

            @SerializedName("entry_method")
            public EntryMethod entryMethod;

            @SerializedName("payment_type")
            public PaymentType paymentType;

            @SerializedName("card_type")
            public CardType cardType;

            @SerializedName("merchant_id")
            public MerchantId merchantId;

            @SerializedName("avs_response_code")
            public AvsResponseCode avsResponseCode;

            @SerializedName("tax_amount")
            public TaxAmount taxAmount;

            /**
             * The number key is read into the same MerchantId class as merchant_id, which fits
             * because every pair class has the same value and label fields.
             */
            @SerializedName("number")
            public MerchantId number;

            @SerializedName("batch_number")
            public BatchNumber batchNumber;

            @SerializedName("total_amount")
            public TotalAmount totalAmount;

            @SerializedName("subtotal_amount")
            public SubtotalAmount subtotalAmount;

            /**
             * amount, subtotal_amount, total_amount, gratuity_amount and tax_amount are separate
             * keys, each read only from its own entry, with no arithmetic tying them together.
             */
            @SerializedName("amount")
            public Amount amount;

            @SerializedName("gratuity_amount")
            public GratuityAmount gratuityAmount;

            @SerializedName("original_auth_code")
            public OriginalAuthCode originalAuthCode;

            @SerializedName("card_balance")
            public CardBalance cardBalance;

            @SerializedName("reference_id")
            public ReferenceId referenceId;

            @SerializedName("sequence_number")
            public SequenceNumber sequenceNumber;

            /**
             * Beginning and ending balances are independent strings; nothing checks them against
             * card_balance or the card's balance field.
             */
            @SerializedName("beginning_balance")
            public BeginningBalance beginningBalance;

            @SerializedName("ending_balance")
            public EndingBalance endingBalance;

            @SerializedName("clerk_id")
            public ClerkId clerkId;

            /**
             * The date and time stay as the received text; no date parsing happens here.
             */
            @SerializedName("transaction_datetime")
            public TransactionDatetime transactionDatetime;

            @SerializedName("masked_card_number")
            public MaskedCardNumber maskedCardNumber;

            @SerializedName("approval_code")
            public ApprovalCode approvalCode;

            @SerializedName("authorization_response_code")
            public AuthorizationResponseCode authorizationResponseCode;

            @SerializedName("transaction_id")
            public TransactionId transactionId;

            @SerializedName("entry_legend")
            public EntryLegend entryLegend;

            /**
             * This TransactionType is the nested value/label class declared below, not
             * com.telvofen.transactions.TransactionType, which this file does not import.
             */
            @SerializedName("transaction_type")
            public TransactionType transactionType;

            @SerializedName("receipt_number")
            public ReceiptNumber receiptNumber;

            @SerializedName("transaction_status_information")
            public TransactionStatusInformation transactionStatusInformation;

            @SerializedName("validation_code")
            public ValidationCode validationCode;

            @SerializedName("cardsecurity_response_code")
            public CardsecurityResponseCode cardsecurityResponseCode;

            @SerializedName("from_account_number")
            public FromAccountMumber fromAccountMumber;

            @SerializedName("to_account_number")
            public ToAccountNumber toAccountNumber;

            @SerializedName("application_identifier")
            public ApplicationIdentifier applicationIdentifier;

            @SerializedName("application_label")
            public ApplicationLabel applicationLabel;

            @SerializedName("application_preferred_name")
            public ApplicationPreferredName applicationPreferredName;

            @SerializedName("application_cryptogram")
            public ApplicationCryptogram applicationCryptogram;

            @SerializedName("application_transaction_counter")
            public ApplicationTransactionCounter applicationTransactionCounter;

            @SerializedName("terminal_verification_results")
            public TerminalVerificationResults terminalVerificationResults;

            @SerializedName("transaction_reference_number")
            public TransactionReferenceNumber transactionReferenceNumber;

            /**
             * EMV tags arrive as one value string; nothing here splits it into individual tags.
             */
            @SerializedName("emv_tags")
            public EmvTags emvTags;

            /**
             * Every class from here down has the same two fields, value and label, and they differ
             * only by name, so Gson handles them alike and a new labeled key can follow the same
             * pattern.
             */
            public class TransactionReferenceNumber {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class EmvTags {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class TerminalVerificationResults {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ApplicationTransactionCounter {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ApplicationCryptogram {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ApplicationPreferredName {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ApplicationLabel {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ApplicationIdentifier {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ToAccountNumber {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class FromAccountMumber {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class CardsecurityResponseCode {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ValidationCode {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class TransactionStatusInformation {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ReceiptNumber {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class TransactionType {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class EntryLegend {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class TransactionId {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class AuthorizationResponseCode {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ApprovalCode {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class MaskedCardNumber {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class TransactionDatetime {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ClerkId {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class EndingBalance {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class BeginningBalance {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class SequenceNumber {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class ReferenceId {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class SubtotalAmount {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class OriginalAuthCode {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class GratuityAmount {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class Amount {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class TotalAmount {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class BatchNumber {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class TaxAmount {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class AvsResponseCode {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class CardType {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class PaymentType {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class EntryMethod {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class MerchantId {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }

            public class CardBalance {
                @SerializedName("value")
                public String value;

                @SerializedName("label")
                public String label;
            }
        }
    }
}
