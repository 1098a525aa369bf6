/*
 * Turns a v2 JSON request string into header and payload objects and then flattens them into a
 * LegacyTransactionRequestModel. The constructor parses with Gson, fills in a request id and
 * environment when the header lacks them, and records the transaction type passed in by the
 * caller. mapToLegacyRequestModel then copies each present payload section field by field, using
 * private helpers that combine name and address parts, choose a transaction id, and turn boolean
 * indicators into the string flags the legacy model uses. Both the transaction-type mapping and
 * the reference type depend on the transactionType field, so it must be set before mapping.
 */
package com.telvofen.transactions.jsonrequest;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.transactions.EGWTransactionType;
import com.telvofen.transactions.TransactionType;
import com.telvofen.transactions.legacy.LegacyTransactionRequestModel;
import com.telvofen.transactions.web.TransactionEnum;

import java.util.UUID;

/**
 * V2 Transaction Request Model
 */
@SuppressWarnings("unused")
public class TransactionRequestModel {
    // Log Data related declarations
    private static final String LOG_TAG = "TransactionRequestModel";

    public boolean internalCreditVoid;
    /**
     * Set by the constructor from its argument after parsing, so any value Gson reads for this
     * field is replaced; a null here makes both switches in the mapping throw
     * NullPointerException.
     */
    public TransactionType transactionType;

	/**
	 * A header is the required json format for all v2 transaction requests. Each header consists of a key: value pair.
	 * <hr>
	 */
    @SerializedName("header")
    private Header header;

	/**
	 * A payload is the required json format for all v2 transaction requests. Each payload consists of a key: value pair.
	 * <hr>
	 */
    @SerializedName("payload")
    private Payload payload;

    /**
     * A method to get the header.
     * @return the header
     */
	public Header getHeader() {
		return header;
	}

    /**
     * A method to get the payload.
     * @return the payload
     */
	public Payload getPayload() {
		return payload;
	}

    /**
     * A constructor to assemble the complete request json that is to be sent.
     * @param request A json string request.
     * @param transactionType A transaction type, such as CREATE_SALE
     */
    public TransactionRequestModel(String request, TransactionType transactionType) {
        // Gson returns null for an empty string, so the null check below covers that case;
        // malformed JSON throws from fromJson instead.
        Logger.logEvent(LOG_TAG, "parse request", LogLevel.Info);

        // Parses into a temporary instance, and only its header and payload are copied onto this
        // one; internalCreditVoid is not taken from the parsed copy and stays false.
        TransactionRequestModel model = new Gson().fromJson(request, TransactionRequestModel.class);

        if (model != null) {
            // The header reference is shared with the parsed copy, so the defaults written through
            // model.getHeader() below also show up in this.header.
            this.header = model.getHeader();
            this.payload = model.getPayload();

            // A missing request id gets a random one, e.g. "SDK-" followed by a UUID string; an id
            // already present, even an empty one, is kept.
            if (model.getHeader() != null && model.getHeader().requestId == null) {
                model.getHeader().requestId = "SDK-" + UUID.randomUUID();
            }

            // With no header in the JSON, neither default is applied and the header stays null.
            if ( model.getHeader() != null && model.getHeader().environment == null) {
                model.getHeader().environment = TransactionEnum.Environment.prod.toString();
            }
        }

        this.transactionType = transactionType;
    }

    /**
     * A utility that maps a transaction related fields to a legacy model that is in turn used as base model in contracting the json request
     * @param requestModel     instance of TransactionRequestModel usually set in the constructor.
     * @return a new instance of LegacyTransactionRequestModel populated with the relevant fields of the request model
     */
    public LegacyTransactionRequestModel mapToLegacyRequestModel(TransactionRequestModel requestModel) {

        LegacyTransactionRequestModel legacyTransactionRequestModel = new LegacyTransactionRequestModel();

        // A null argument gives back an empty legacy model with none of its fields set.
        if(requestModel!=null) {
        	// The reference type is read from this instance's transactionType rather than the
        	// argument's, so the two match only when a model maps itself.
        	legacyTransactionRequestModel.refTransactionType = getRefTransactionType();
            legacyTransactionRequestModel.transactionType = mapTransactionType(requestModel.transactionType);

            // Environment and request id are copied as they are, so they carry the defaults the
            // constructor filled in.
            if (requestModel.header != null) {
                legacyTransactionRequestModel.environment = requestModel.header.environment;

            }

            if (requestModel.header != null) {
                legacyTransactionRequestModel.xGpRequestId = requestModel.header.requestId;
            }

            if(requestModel.payload != null) {

                // Runs before the section mappings and only fills transactionID; the sections
                // below never write it.
                mapTransactionId(legacyTransactionRequestModel, requestModel);

                // Purchase order fields are copied only when both payment and purchaseOrder exist;
                // without a payment the amount fields stay unset.
                if (requestModel.payload.payment != null) {
                    //Payment Purchase Order
                    if (requestModel.payload.payment.purchaseOrder != null) {
                        legacyTransactionRequestModel.destinationPostalCode = requestModel.payload.payment.purchaseOrder.destinationPostalCode;
                        legacyTransactionRequestModel.poNumber = requestModel.payload.payment.purchaseOrder.poNumber;
                        legacyTransactionRequestModel.taxAmount = requestModel.payload.payment.purchaseOrder.taxAmount;
                    }
                    //payment
                    legacyTransactionRequestModel.amount = requestModel.payload.payment.amount;
                    legacyTransactionRequestModel.gratuityAmount = requestModel.payload.payment.gratuityAmount;
                    legacyTransactionRequestModel.invoice = requestModel.payload.payment.invoiceNumber;
                    legacyTransactionRequestModel.orderId = requestModel.payload.payment.referenceId;
                    legacyTransactionRequestModel.currencyCode = requestModel.payload.payment.currencyCode;
                }

                // Mapping customer informations
                if (requestModel.payload.customer != null) {
                    // The note goes into customerComments, and a null note is copied as null.
                    legacyTransactionRequestModel.customerComments = requestModel.payload.customer.note;

                    // Customers name.
                    String customerName = buildCustomerName(requestModel);
                    // The legacy name is left as it was when title, first, middle and last name
                    // are all null.
                    if (customerName != null)
                        legacyTransactionRequestModel.name = customerName;

                    legacyTransactionRequestModel.emailAddress = requestModel.payload.customer.email;
                    legacyTransactionRequestModel.mobilePhone = requestModel.payload.customer.phone;

                    if (requestModel.payload.customer.billingAddress != null) {
                        // The call also writes billingAddressLine1 and billingAddressLine2 onto
                        // the legacy model, even when the combined string it returns is null.
                        String builtBillingAddresString = buildBillingAddress(legacyTransactionRequestModel, requestModel);

                        // The combined string is null when AVS is off or nothing is left after
                        // filtering, so billingAddress is then left unset.
                        if (builtBillingAddresString != null) {
                            legacyTransactionRequestModel.billingAddress = builtBillingAddresString;
                        }


                        // enable avs
                        if (isAddressVerificationEnabled(requestModel))
                            legacyTransactionRequestModel.postalCode = requestModel.payload.customer.billingAddress.postalCode;

                        // City, state and country are copied whether or not AVS is on, unlike the
                        // postal code above.
                        legacyTransactionRequestModel.city = requestModel.payload.customer.billingAddress.city;
                        legacyTransactionRequestModel.state = requestModel.payload.customer.billingAddress.state;
                        legacyTransactionRequestModel.country = requestModel.payload.customer.billingAddress.country;
                    }

                }

                // mapping transaction
                if (requestModel.payload.transaction != null) {
                    legacyTransactionRequestModel.softDescriptor = requestModel.payload.transaction.softDescriptor;
                    legacyTransactionRequestModel.countryCode = requestModel.payload.transaction.countryCode;
                    // The language value comes from the helper, not straight from the payload.
                    legacyTransactionRequestModel.language = getLanguage(requestModel);

                    if (requestModel.payload.transaction.processingIndicators != null) {

                        // Partial approval and generateReceipt are primitive booleans, so a JSON
                        // object without those keys maps them as false.
                        legacyTransactionRequestModel.enablePartialApproval = requestModel.payload.transaction.processingIndicators.partialApproval;

                        // set duplicate checking
                        String duplicateChecking = getDuplicateCheckingMode(requestModel);
                        // The helper never returns null, so the duplicate checking mode is always
                        // set once processingIndicators exists.
                        if (duplicateChecking != null)
                            legacyTransactionRequestModel.duplicateCheckingMode = duplicateChecking;

                        // set create alias
                        String createAlias = getCreateAlias(requestModel);
                        if (createAlias != null)
                            legacyTransactionRequestModel.createAlias = createAlias;

                        // set generate receipt
                        legacyTransactionRequestModel.generateReceipt = requestModel.payload.transaction.processingIndicators.generateReceipt;
                    }

                }

                // mapping receipt
                if (requestModel.payload.receipt != null) {
                    // Receipt fields are copied as they are; signatureLine defaults to false when
                    // the JSON omits it.
                    legacyTransactionRequestModel.signatureFormat = requestModel.payload.receipt.signatureFormat;
                    legacyTransactionRequestModel.signatureImage = requestModel.payload.receipt.signatureImage;
                    legacyTransactionRequestModel.clerkID = requestModel.payload.receipt.clerkId;
                    legacyTransactionRequestModel.signatureLine = requestModel.payload.receipt.signatureLine;
                }

                if (requestModel.payload.card != null) {
                    // The card token goes into the legacy alias field and the cardholder name into
                    // receiptCardHolderName.
                    legacyTransactionRequestModel.receiptCardHolderName = requestModel.payload.card.cardholderName;
                    legacyTransactionRequestModel.alias = requestModel.payload.card.token;
                    legacyTransactionRequestModel.cardCode = requestModel.payload.card.cardSecurityCode;
                }

                // map shipping
                if (requestModel.payload.shipping != null) {
                    // The shipping date is copied even when no shipping address is given.
                    legacyTransactionRequestModel.shippingDate = requestModel.payload.shipping.date;

                    if (requestModel.payload.shipping.address != null) {
                        legacyTransactionRequestModel.shippingAddressLine1 = requestModel.payload.shipping.address.addressLine1;
                        legacyTransactionRequestModel.shippingAddressLine2 = requestModel.payload.shipping.address.addressLine2;
                        legacyTransactionRequestModel.shippingCity = requestModel.payload.shipping.address.city;
                        legacyTransactionRequestModel.shippingState = requestModel.payload.shipping.address.state;
                        legacyTransactionRequestModel.shippingCountry = requestModel.payload.shipping.address.country;
                        legacyTransactionRequestModel.shippingPostalCode = requestModel.payload.shipping.address.postalCode;
                    }
                }
            }
        }
        return legacyTransactionRequestModel;
    }

    // AVS is only enabled when the transaction and its processing indicators are present and ask for it
    private boolean isAddressVerificationEnabled(TransactionRequestModel requestModel) {
        return requestModel.payload.transaction != null
                && requestModel.payload.transaction.processingIndicators != null
                && requestModel.payload.transaction.processingIndicators.addressVerificationService;
    }

    /**
     * Maps void and update types to the name of the original transaction they refer to; all other
     * types, creates and returns included, give an empty string.
     */
    private String getRefTransactionType(){

    	switch (transactionType) {
    		case VOID_SALE:
		    case UPDATE_SALE:
		    	 return "CreditSaleTransaction";
		    case VOID_AUTH:
		    case UPDATE_AUTH:
			    return "CreditAuthTransaction";
    		case VOID_CAPTURE:
		    case UPDATE_CAPTURE:
			    return "CreditCaptureTransaction";
		    case VOID_RETURN:
			    return "CreditReturnTransaction";
		    default:
			    return "";
	    }
    }

    /**
     * private method to get the language as supported by the api
     * @param requestModel instance of TransactionRequestModel
     * @return String language supported by the api
     */
    private String getLanguage(TransactionRequestModel requestModel){
        // Only reached when payload.transaction is non-null, which the caller checks before
        // calling.
        String language = requestModel.payload.transaction.language;

        // Returns "ENGLISH" whatever the language field holds, null included.
        if(language!=null){
           language.equals("en-US");
        }
        // default language
        return "ENGLISH";
    }

    /**
     * The first non-null id in the order sale, auth, capture, return wins; e.g. with authID "A1"
     * and captureID "C9" both set, transactionID becomes "A1". With all four null, transactionID
     * is not touched.
     */
    private void mapTransactionId(LegacyTransactionRequestModel legacyTransactionRequestModel, TransactionRequestModel requestModel){
        if (requestModel.payload.saleID != null) {
            legacyTransactionRequestModel.transactionID = requestModel.payload.saleID;
        } else if (requestModel.payload.authID != null) {
            legacyTransactionRequestModel.transactionID = requestModel.payload.authID;
        } else if (requestModel.payload.captureID != null) {
            legacyTransactionRequestModel.transactionID = requestModel.payload.captureID;
        } else if (requestModel.payload.returnID != null) {
            legacyTransactionRequestModel.transactionID = requestModel.payload.returnID;
        }
    }

    /**
     * Requires customer.billingAddress to be non-null, which the caller checks first.
     */
    private String buildBillingAddress(LegacyTransactionRequestModel legacyTransactionRequestModel, TransactionRequestModel requestModel){
        StringBuilder address = new StringBuilder();
        if (requestModel.payload.customer.billingAddress.addressLine1 != null) {
            // Each line is copied onto the legacy model here, before the AVS check, so it is kept
            // even when the method returns null.
            legacyTransactionRequestModel.billingAddressLine1 = requestModel.payload.customer.billingAddress.addressLine1;
            address.append(requestModel.payload.customer.billingAddress.addressLine1);
            address.append(" ");
        }

        if (requestModel.payload.customer.billingAddress.addressLine2 != null) {
            legacyTransactionRequestModel.billingAddressLine2 = requestModel.payload.customer.billingAddress.addressLine2;
            address.append(requestModel.payload.customer.billingAddress.addressLine2);
            address.append(" ");

        }
        // Trims, removes every character that is neither a digit nor whitespace, then collapses
        // runs of spaces; e.g. "123 Main St" and "Apt 4" join to "123 Main St Apt 4", which
        // becomes "123 4".
        String billingAddress = address.toString().trim().replaceAll("[^0-9\\s]", "").replaceAll(" +"," ");

        // Keeps at most the first 50 characters; shorter strings pass through whole.
        String shortenedBillingAddress = billingAddress.substring(0, Math.min(billingAddress.length(),50));

        // Only a non-empty result with AVS on is returned; in every other case the caller gets
        // null.
        if (shortenedBillingAddress.length() != 0) {
            if (isAddressVerificationEnabled(requestModel)) {
                return shortenedBillingAddress;
            }
        }
        return null;
    }

    /**
     * Requires payload.customer to be non-null, which the caller checks.
     */
    private String buildCustomerName(TransactionRequestModel requestModel) {
        StringBuilder nameBuilder = new StringBuilder();

        if (requestModel.payload.customer.title != null) {
            // Each part present is followed by one space, so the result ends in a space; e.g.
            // title "Dr", first "Ann", last "Lee" give "Dr Ann Lee ".
            nameBuilder.append(requestModel.payload.customer.title);
            nameBuilder.append(" ");
        }

        if (requestModel.payload.customer.firstName != null) {
            nameBuilder.append(requestModel.payload.customer.firstName);
            nameBuilder.append(" ");
        }

        if (requestModel.payload.customer.middleName != null) {
            nameBuilder.append(requestModel.payload.customer.middleName);
            nameBuilder.append(" ");
        }

        if (requestModel.payload.customer.lastName != null) {
            nameBuilder.append(requestModel.payload.customer.lastName);
            nameBuilder.append(" ");
        }
        // Null only when all four parts are null; an empty first name still appends a space,
        // giving a one-character result.
        if (nameBuilder.length() == 0) {
            return null;
        }
        return nameBuilder.toString();
    }

    private String getDuplicateCheckingMode (TransactionRequestModel requestModel){
        String duplicateCheckingMode;
        // Allowing duplicates turns checking off: allowDuplicate true gives "CHECKING_OFF", false
        // gives "CHECKING_ON".
        if (requestModel.payload.transaction.processingIndicators.allowDuplicate) {
            duplicateCheckingMode = "CHECKING_OFF";
        } else {
            duplicateCheckingMode = "CHECKING_ON";
        }
        return duplicateCheckingMode;
    }

    private String getCreateAlias(TransactionRequestModel requestModel){
        String createAlias;
        // createToken true gives "TRUE" and false gives "FALSE", so the result is never null.
        if (requestModel.payload.transaction.processingIndicators.createToken) {
            createAlias = "TRUE";
        } else {
            createAlias = "FALSE";
        }
        return createAlias;
    }

    /**
     * Maps transaction types to gateway transaction types.
     * <hr>
     * @param requestedTransactionType   transaction types
     * @return transaction type mapping
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private EGWTransactionType mapTransactionType(TransactionType requestedTransactionType) {
        // Starts from CreditSaleTransaction, so any type the switch does not list maps to a sale.
        EGWTransactionType transactionType = EGWTransactionType.CreditSaleTransaction;

        // All four void types share one gateway type and all three update types share another;
        // which record they refer to comes from the reference type and transactionID instead.
        switch (requestedTransactionType) {
            case VOID_SALE:
            case VOID_AUTH:
            case VOID_CAPTURE:
            case VOID_RETURN:
                transactionType = EGWTransactionType.CreditVoidTransaction;
                break;

            case UPDATE_SALE:
            case UPDATE_AUTH:
            case UPDATE_CAPTURE:
                transactionType = EGWTransactionType.CreditUpdateTransaction;
                break;

            // Returns of a sale and of a capture both map to CreditReturnTransaction.
            case RETURN_SALE:
            case RETURN_CAPTURE:
                transactionType = EGWTransactionType.CreditReturnTransaction;
                break;

            case CREATE_SALE:
                transactionType = EGWTransactionType.CreditSaleTransaction;
                break;

            case CREATE_AUTH:
                transactionType = EGWTransactionType.CreditAuthTransaction;
                break;

            case CAPTURE_AUTH:
                // Capturing an earlier auth maps to the online capture type, not to the plain sale
                // type.
                transactionType = EGWTransactionType.CreditOnlineCaptureTransaction;
                break;
        }

        return transactionType;
    }
}
