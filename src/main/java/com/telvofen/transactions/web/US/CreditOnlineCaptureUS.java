package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.common.CreditOnlineCapture;

/**
* Class that represents a credit card OnlineCapture transaction for US.
*/
public class CreditOnlineCaptureUS extends CreditOnlineCapture{
}
