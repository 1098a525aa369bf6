package com.telvofen.transactions.jsonrequest;

import com.google.gson.annotations.SerializedName;

/**
 * Object definition of the Payload required for all v2 transactions.
 */
public class Payload {

    /**
	 * Payload Incoming Fields
	 **/
    @SerializedName("sale_id") protected String saleID;
    /**<Unique identifier of the transaction to update.*/

    @SerializedName("auth_id") protected String authID;
    /**<Unique identifier of the auth to update.*/

    @SerializedName("capture_id") protected String captureID;
    /**<Unique identifier of the capture to update/ void.*/

    @SerializedName("return_id") protected String returnID;
    /**<Unique identifier of the return to update.*/


    /**
	 * Payload Outgoing Fields
	 **/
	@SerializedName("payment")
  protected Payment payment;
    /**Object containing a valid payment request.*/

    @SerializedName("transaction")
    protected Transaction transaction;
    /**Object containing a valid transaction request.*/

    @SerializedName("card")
    protected Card card;
    /**<Object containing card information.*/

    @SerializedName("customer")
    protected Customer customer;
    /**Object containing a valid customer request.*/

    @SerializedName("receipt")
	protected Receipt receipt;
	/**Object containing receipt information.*/

	@SerializedName("shipping")
	protected Shipping shipping;
    /**Object containing shipment information including shipment address.*/

    /**
     * Class to hold request specific payment information.
     * <hr>
     */
    class Payment {
        @SerializedName("amount") protected String amount;
        /**<Amount of the transaction.*/

        @SerializedName("gratuity_amount") protected String gratuityAmount;
        /**<Gratuity amount to be added.*/

        @SerializedName("currency_code") protected String currencyCode;
        /**<ISO 4217 currency code.*/

        @SerializedName("invoice_number") protected String invoiceNumber;
        /**<Invoice number/identifier associated with the transaction.*/

        @SerializedName("reference_id") protected String referenceId;
        /**<Order identifier.*/

        @SerializedName("purchase_order") protected PurchaseOrder purchaseOrder;
        /**Object containing purchase order information used in L2/L3 data processing.*/
    }

    /**
     * Class to hold request specific PurchaseOrder information.
     * <hr>
     */
    class PurchaseOrder {
        @SerializedName("destination_postal_code") protected String destinationPostalCode;
        /**<The destination ZIP code to use in L2/L3 data processing.*/

        @SerializedName("po_number") protected String poNumber;
        /**<Purchase order number.*/

        @SerializedName("tax_amount") protected String taxAmount;
        /**<Amount of taxes to be added to the transaction.*/
    }

    /**
     * Class to hold request specific Customer information.
     * <hr>
     */
    class Customer {
        @SerializedName("title") protected String title;
        /**<Customer's title.*/

        @SerializedName("first_name") protected String firstName;
        /**<Customer's first name.*/

        @SerializedName("middle_name") protected String middleName;
        /**<Customer's middle name.*/

        @SerializedName("last_name") protected String lastName;
        /**<Customer's last name.*/

        @SerializedName("email") protected String email;
        /**<Customer's email address.*/

        @SerializedName("phone") protected String phone;
        /**<Customer's phone number.*/

        @SerializedName("note") protected String note;
        /**<Customer's provided note.*/

        @SerializedName("billing_address") protected BillingAddress billingAddress;
        /**Customer billing address object.*/
    }

    /**
     * Class to hold request specific BillingAddress information.
     * <hr>
     */
    class BillingAddress {
        @SerializedName("line1") protected String addressLine1;
        /**<Customer's first line address.*/

        @SerializedName("line2") protected String addressLine2;
        /**<Customer's second line address.*/

        @SerializedName("city") protected String city;
        /**<City in customer address.*/

        @SerializedName("state") protected String state;
        /**<State in customer address.*/

        @SerializedName("country") protected String country;
        /**<Country in customer address.*/

        @SerializedName("postal_code") protected String postalCode;
        /**<Postal Code in customer address.*/
    }

    /**
     * Class to hold request specific Shipping information.
     * <hr>
     */
    class Shipping {
        @SerializedName("address") protected ShippingAddress address;
        /**Object containing recipient address details.*/

        @SerializedName("date") protected String date;
        /**<Shipment date.*/
    }

    /**
     * Class to hold request specific ShippingAddress information.
     * <hr>
     */
    class ShippingAddress {
        @SerializedName("line1") protected String addressLine1;
        /**<Shipping recipient's address.*/

        @SerializedName("line2") protected String addressLine2;
        /**<Shipping recipient's address.*/

        @SerializedName("city") protected String city;
        /**<City of shipping recipient.*/

        @SerializedName("state") protected String state;
        /**<State of shipping recipient.*/

        @SerializedName("country") protected String country;
        /**<Country of shipping recipient.*/

        @SerializedName("postal_code") protected String postalCode;
        /**<Postal Code of shipping recipient.*/
    }

	/**
	 * Class to hold request specific Card information.
	 * <hr>
	 */
	class Card {
		@SerializedName("cardholder_name") protected String cardholderName;
		/**<The cardholder's name.*/

        @SerializedName("token") protected String token;
		/**<A tokenized version of a card.*/

		@SerializedName("card_security_code") protected String cardSecurityCode;
		/**<Card verification code (CVV2, CVC2, CID, etc.).*/
	}

	/**
	 * Class to hold request specific Receipt information.
	 * <hr>
	 */
	class Receipt {
		@SerializedName("clerk_id") protected String clerkId;
		/**<Clerk identifier.*/

		@SerializedName("signature_format") protected String signatureFormat;
		/**<Format of the signature image.*/

		@SerializedName("signature_image") protected String signatureImage;
		/**<Signature image.*/

		@SerializedName("signature_line") protected boolean signatureLine;
		/**<Whether to print a line for the customer's signature.*/
	}

	/**
	 * Class to hold request specific Transaction information.
	 * <hr>
	 */
	class Transaction {
		@SerializedName("country_code") protected String countryCode;
		/**<Country code.*/

		@SerializedName("language") protected String language;
		/**<Language used.*/

		@SerializedName("processing_indicators") protected ProcessingIndicators processingIndicators;
		/**Object containing transaction processing indicators to be sent with a transaction.*/

		@SerializedName("soft_descriptor") protected String softDescriptor;
		/**<An additional descriptor to accompany transactions.*/
	}

	/**
	 * Class to hold request specific ProcessingIndicators information.
	 * <hr>
	 */
	class ProcessingIndicators {
		@SerializedName("address_verification_service") protected boolean addressVerificationService;
		/**<Whether the address should be sent for AVS verification.*/

		@SerializedName("allow_duplicate") protected boolean allowDuplicate;
		/**<Whether to disable duplicate checking for this transaction.*/

		@SerializedName("generate_receipt") protected boolean generateReceipt;
		/**<Whether a receipt should be generated for the transaction.*/

		@SerializedName("create_token") protected boolean createToken;
		/**<Whether to generate an alias for the credit card used in the current transaction.*/

		@SerializedName("partial_approval") protected boolean partialApproval;
		/**<Whether this transaction is acceptable as a partial transaction.*/
	}
}
