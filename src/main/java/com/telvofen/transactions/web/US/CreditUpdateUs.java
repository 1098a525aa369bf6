package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.common.CreditUpdate;

/**
* Class that represents a credit card Update transaction for US.
*/
public class CreditUpdateUs extends  CreditUpdate{
}
