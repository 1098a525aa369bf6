package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.EmvDataElements;

/**
 * Implemented by transactions that carry EMV data elements.
 */
public interface IEmvTransaction 
{
    /**
	 * Sets EMV data
	 * @param d EmvDataElements
	 */
    void setEmvData(EmvDataElements d);
}
