package com.telvofen.transactions.web.common;

/**
 * Class that represents an EMV-based Credit Card based Online Capture.
 */
public class CreditOnlineCaptureEmv extends  CreditOnlineCapture{

}
