package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.common.CreditUpdateEmv;

/**
* Class that represents a credit card UpdateEmv transaction for US.
*/
public class CreditUpdateEmvUs extends CreditUpdateEmv {
}
