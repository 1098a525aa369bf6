package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.common.CreditOnlineCaptureEmv;

/**
* Class that represents a credit card OnlineCapture (Emv) transaction for US.
*/
public class CreditOnlineCaptureEmvUs extends CreditOnlineCaptureEmv {

}
