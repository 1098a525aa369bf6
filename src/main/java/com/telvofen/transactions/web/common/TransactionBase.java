/*
 * Holds the credentials, terminal settings and customer details shared by gateway requests, and
 * renders them as the header part of a request body. A subclass supplies getRequest, starting with
 * getHeader or a parent's getRequest, and processRequest wraps that body in an XML declaration and
 * a GatewayRequest root. getHeader chooses credentials by precedence: platform token, then auth
 * key, then user id and password. It adds the transaction-specific block only for Full headers and
 * ends with the transaction id and optional receipt fields. State is set through setters or public
 * fields before the request is built.
 */
package com.telvofen.transactions.web.common;

import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.TransactionEnum.Countries;
import com.telvofen.transactions.web.TransactionEnum.Currencies;
import com.telvofen.transactions.web.TransactionEnum.XWebHeaderType;
import com.telvofen.transactions.web.TransactionEnum.XWebReceiptCopyLabel;
import com.telvofen.transactions.web.TransactionEnum.XWebReceiptFormat;
import com.telvofen.transactions.web.TransactionEnum.XWebRequestFields;
import com.telvofen.transactions.web.TransactionEnum.XWebTrackCapabilities;
import com.telvofen.transactions.web.TransactionEnum.XWebTranType;
import com.telvofen.transactions.web.TransactionHelper;
import com.telvofen.transactions.web.TransactionUtility;
import com.telvofen.transactions.web.XWebTypeStrings;

/**
 * Fields stay null until set; getHeader skips most empty optional ones by checking each with
 * EmvUtils.isStringNullOrEmpty, but passes credentials, terminal id and order id on as they are.
 */
public abstract class TransactionBase
{
	
	private 		String 						xWebId;
	private 		String 						authKey;
	private 		String 						otk;
	private 		String 						terminalId;
	private 		String 						transactionId;
	private 		String 						userId;
	private 		String 						password;
	protected 		String 						orderId;
	protected 					String 			specVersion = "XWeb3.9";
	private 		String 						connectionType = "WEBSOCKET";
	private 		String 						applicationName = "SDK_MOBILE_ANDROID";
	/**
	 * Subclass constructors set this; while it stays Unknown, a Full header carries no
	 * TransactionType or RefTransactionType.
	 */
	protected 		XWebTranType 				tranType = XWebTranType.Unknown;
	private			boolean						pinCapable = false;
	private			XWebTrackCapabilities		trackCapabilities = XWebTrackCapabilities.CHIP;
	private			String 						trackingId = "XCharge.Transactions";
	private			String 						posType = "MOBILE";
	protected Boolean contactlessCapabilities = false;
	private String 				refTransactionType;
	protected Countries country;
	protected Currencies currency;
	/**
	 * A non-empty token replaces the auth key, user credentials, XWeb id and terminal id in the
	 * header.
	 */
	private 		String 						platformToken;
	/**
	 * When true, getHeader appends the receipt format and copy label after the transaction id.
	 */
	private boolean generateReceipt = false;
	private			String 						customerName;
	private			String 						customerEmailAddress;
	private			String 						customerPhoneNumber;
	private			String 						billingAddress1;
	private			String 						billingAddress2;
	private			String 						address;
	private			String 						billingCity;
	private			String 						billingState;
	private			String 						billingPostalCode;
	private			String 						billingCountry;
	private			String 						zipCode;
	private 		String 						requestId;
	private			String						customerComments;
	
	/**
	 * Sent through the enum's toString, and only when generateReceipt is set.
	 */
	public XWebReceiptFormat receiptFormat = XWebReceiptFormat.TEXT_AND_XML;
	public XWebReceiptCopyLabel receiptCopyLabel = XWebReceiptCopyLabel.BOTH;

	
	/**
	 * Wraps the subclass body in an XML declaration and a GatewayRequest root element, joining the
	 * strings exactly as getRequest produced them.
	 */
	public String processRequest()
    {
        return "<?xml version='1.0'?><GatewayRequest>" + getRequest() + "</GatewayRequest>";
    }
	
	/**
	 * Each subclass builds its body here, so the header parameters come before the subclass's own.
	 */
	abstract String getRequest ();
	
	/**
	 * Builds the header as a run of parameters from getParamValue. A Full header adds transaction
	 * type, device capabilities, customer details, application name and order id, while other
	 * types such as Function carry only credentials, request id, transaction id and receipt
	 * fields.
	 */
	public String getHeader(XWebHeaderType headerType)
	{
		String out = "";
		
		out += TransactionHelper.getParamValue(XWebRequestFields.SpecVersion, specVersion);
			
		// With platformToken "t1" and authKey "k1" both set, only PlatformToken is sent, and
		// authKey, xWebId and terminalId are dropped.
		if (!EmvUtils.isStringNullOrEmpty(platformToken))
		{
			out += TransactionHelper.getParamValue(XWebRequestFields.PlatformToken, platformToken);
		}
		else
		{
			if (!EmvUtils.isStringNullOrEmpty(authKey))
			{
				out += TransactionHelper.getParamValue(XWebRequestFields.AuthKey, authKey);
			}
			else
			{
				// Without an auth key, the user id and password are passed even if null or empty,
				// and getParamValue decides how they render.
				out += TransactionHelper.getParamValue(XWebRequestFields.UserID, userId);
			    out += TransactionHelper.getParamValue(XWebRequestFields.Password, password); 		
			}
			
			// XWeb id and terminal id go with the auth key or user credentials, never with the
			// platform token.
			out += TransactionHelper.getParamValue(XWebRequestFields.XWebID, xWebId);
			out += TransactionHelper.getParamValue(XWebRequestFields.TerminalID, terminalId);
		}
		
		if (!EmvUtils.isStringNullOrEmpty(requestId))
		{
			out += TransactionHelper.getParamValue(XWebRequestFields.RequestID, requestId);		
		}
		
		if (headerType == XWebHeaderType.Full)
		{
			if(tranType != XWebTranType.Unknown)
			{
				out += TransactionHelper.getParamValue(XWebRequestFields.TransactionType, XWebTypeStrings.getXWebTypeString(tranType));
				// The reference type is sent whenever the type is known, even if
				// refTransactionType was never set.
				out += TransactionHelper.getParamValue(XWebRequestFields.RefTransactionType, this.refTransactionType);
			}
			
			// Device capabilities are part of every Full header, with booleans converted through
			// BoolToXWebStr and the track capability through XWebTypeStrings.
			out += TransactionHelper.getParamValue(XWebRequestFields.PinCapabilities, TransactionUtility.BoolToXWebStr(pinCapable));
			out += TransactionHelper.getParamValue(XWebRequestFields.TrackCapabilities, XWebTypeStrings.getXWebTypeString(trackCapabilities));
			out += TransactionHelper.getParamValue(XWebRequestFields.ContactlessCapabilities, TransactionUtility.BoolToXWebStr(contactlessCapabilities));
			out += TransactionHelper.getParamValue(XWebRequestFields.POSType, posType);
			out += TransactionHelper.getParamValue(XWebRequestFields.TrackingID, trackingId);
			// For a CreditVoidTransaction the customer, billing and address fields are skipped
			// even when set; for other types each is sent only when non-empty.
			if(tranType != XWebTranType.CreditVoidTransaction) 
			{					
				if(!EmvUtils.isStringNullOrEmpty(customerEmailAddress)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.CustomerEmailAddress, customerEmailAddress);
				}  
				if(!EmvUtils.isStringNullOrEmpty(billingAddress1)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.BillingAddress1, billingAddress1);
				} 
				if(!EmvUtils.isStringNullOrEmpty(billingAddress2)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.BillingAddress2, billingAddress2);
				} 
				if(!EmvUtils.isStringNullOrEmpty(billingCity)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.BillingCity, billingCity);
				}
				if(!EmvUtils.isStringNullOrEmpty(billingState)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.BillingState, billingState);
				} 
				if(!EmvUtils.isStringNullOrEmpty(billingPostalCode)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.BillingPostalCode, billingPostalCode);
				}
				if(!EmvUtils.isStringNullOrEmpty(billingCountry)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.BillingCountry, billingCountry);
				}
				if (!EmvUtils.isStringNullOrEmpty(customerName)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.CustomerName, customerName);
				}
				if (!EmvUtils.isStringNullOrEmpty(customerPhoneNumber)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.CustomerPhoneNumber, customerPhoneNumber);
				}
				if (!EmvUtils.isStringNullOrEmpty(customerComments)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.CustomerComments, customerComments);
				}
				
				if(!EmvUtils.isStringNullOrEmpty(address)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.Address, address);
				}
				if(!EmvUtils.isStringNullOrEmpty(zipCode)) 
				{
					out += TransactionHelper.getParamValue(XWebRequestFields.ZipCode, zipCode);
				}
				
			}	
			
			// Application name and a fixed version string follow the customer block, and the order
			// id closes the Full part.
			out += TransactionHelper.getParamValue(XWebRequestFields.ApplicationName, applicationName);
			out += TransactionHelper.getParamValue(XWebRequestFields.ApplicationVersion, "1.1");
			// Passed for every Full header, even when orderId is null; the check below decides on
			// the transaction id by looking for this tag in the output.
			out += TransactionHelper.getParamValue(XWebRequestFields.OrderID, orderId);
			
		}
		
		// The transaction id is only sent when no order id is present
		if(!out.contains("<"+XWebRequestFields.OrderID.toString()+">"))
		{
			// Always reached for non-Full headers, since only the Full branch adds an order id;
			// for a Full header it depends on whether getParamValue wrote the OrderID opening tag.
			out += TransactionHelper.getParamValue(XWebRequestFields.TransactionID, getTransactionID());
		}
		
		if(generateReceipt)
		{
			out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptFormat, receiptFormat.toString());
			out += TransactionHelper.getParamValue(XWebRequestFields.ReceiptCopyLabel   , receiptCopyLabel.toString());
		}
		
		return out;
	}

	public Currencies getCurrency() {
		return currency;
	}

	public void setCurrency(Currencies currency) {
		this.currency = currency;
	}
	
	public String getSpecVersion() {
		return specVersion;
	}

	public void setSpecVersion(String specVersion) {
		this.specVersion = specVersion;
	}
	
	public String getRefTransactionType() {
		return refTransactionType;
	}

	public void setRefTransactionType(String refTransactionType) {
		this.refTransactionType = refTransactionType;
	}
	
	public String getxWebId() {
		return xWebId;
	}

	public void setxWebId(String xWebId) {
		this.xWebId = xWebId;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}
	
	public String getPlatformToken() {
		return platformToken;
	}

	public void setPlatformToken(String platformToken) {
		this.platformToken = platformToken;
	}

	public String getOtk() {
		return otk;
	}

	public void setOtk(String otk) {
		this.otk = otk;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * Read only by getHeader, and sent only when no OrderID tag appears before it.
	 */
	public void setTransactionID(String transactionID) 
	{
        this.transactionId = transactionID;
    }

	public String getTransactionID()
	{
        return this.transactionId;
    }

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public XWebTranType getTranType() {
		return tranType;
	}
	
	/**
	 * Overrides the type chosen by the subclass constructor: Unknown suppresses the type fields,
	 * and CreditVoidTransaction suppresses the customer block.
	 */
	public void setTranType(XWebTranType tranType) {
		this.tranType = tranType;
	}
	
	public boolean isPinCapable() {
		return pinCapable;
	}

	public void setPinCapable(boolean pinCapable) {
		this.pinCapable = pinCapable;
	}

	public XWebTrackCapabilities getTrackCapabilities() {
		return trackCapabilities;
	}

	public void setTrackCapabilities(XWebTrackCapabilities trackCapabilities) {
		this.trackCapabilities = trackCapabilities;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getPosType() {
		return posType;
	}

	public void setPosType(String posType) {
		this.posType = posType;
	}

	public Countries getCountry() {
		return country;
	}

	public void setCountry(Countries country) {
		this.country = country;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerEmailAddress() {
		return customerEmailAddress;
	}

	public void setCustomerEmailAddress(String customerEmailAddress) {
		this.customerEmailAddress = customerEmailAddress;
	}

	public String getCustomerPhoneNumber() {
		return customerPhoneNumber;
	}

	public void setCustomerPhoneNumber(String customerPhoneNumber) {
		this.customerPhoneNumber = customerPhoneNumber;
	}

	public String getBillingAddress1() {
		return billingAddress1;
	}

	public void setBillingAddress1(String billingAddress1) {
		this.billingAddress1 = billingAddress1;
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBillingCity() {
		return billingCity;
	}

	public void setBillingCity(String billingCity) {
		this.billingCity = billingCity;
	}

	public String getBillingState() {
		return billingState;
	}

	public void setBillingState(String billingState) {
		this.billingState = billingState;
	}

	public String getBillingPostalCode() {
		return billingPostalCode;
	}

	public void setBillingPostalCode(String billingPostalCode) {
		this.billingPostalCode = billingPostalCode;
	}

	public String getCustomerComments() {
		return customerComments;
	}

	public void setCustomerComments(String customerComments) {
		this.customerComments = customerComments;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
	
	/**
	 * In a Full header a set order id can suppress the TransactionID parameter, because getHeader
	 * checks for the OrderID tag.
	 */
	public void setOrderId(String orderID) {
		this.orderId = orderID;
	}

	/**
	 * Toggles the receipt fields at the end of getHeader, which come from the public receiptFormat
	 * and receiptCopyLabel fields.
	 */
	public void setGenerateReceipt(boolean generateReceipt) {
		this.generateReceipt = generateReceipt;
	}

	public String getBillingCountry() {
		return billingCountry;
	}

	public void setBillingCountry(String billingCountry) {
		this.billingCountry = billingCountry;
	}

	public String getBillingAddress2() {
		return billingAddress2;
	}

	public void setBillingAddress2(String billingAddress2) {
		this.billingAddress2 = billingAddress2;
	}

	public String getRequestId() {
		return requestId;
	}
	
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
