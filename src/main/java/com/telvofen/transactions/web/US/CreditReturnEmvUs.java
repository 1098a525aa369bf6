package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.common.CreditReturnEmv;

/**
* Class that represents a credit card ReturnEmv transaction for US.
*/
public class CreditReturnEmvUs extends  CreditReturnEmv {}
