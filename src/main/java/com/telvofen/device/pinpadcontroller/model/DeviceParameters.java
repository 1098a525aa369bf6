package com.telvofen.device.pinpadcontroller.model;

import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.transactions.EGWTransactionType;

/*
    This class represents type of cards to look for and amount of time before returning
    data if nothing is swiped/inserted. Also indicates what type of transaction was requested.
 */
public class DeviceParameters {

    public DeviceEnums.Currencies currency;
    public DeviceEnums.CardReadMode cardReadMode;
    public EGWTransactionType transactionType;
    public String amount;
    public String cashBackAmount;
    public int cardTimeOut;

    public DeviceParameters()
    {
        this.currency = DeviceEnums.Currencies.USD;
        this.cardReadMode = DeviceEnums.CardReadMode.SWIPE;
    }
}
