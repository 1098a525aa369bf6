package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.TransactionEnum.XWebTranType;

/**
 * Class for CreditSale transaction type.
 */
public class CreditSale extends CreditCardPurchaseTransaction 
{
	/**
	 * Constructor for CreditSale
	 */
	public CreditSale()
	{
		this.tranType = XWebTranType.CreditSaleTransaction;
	}
}
