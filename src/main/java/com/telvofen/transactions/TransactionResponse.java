/*
 * Pairs a result status with a data payload, both of which can be replaced after construction.
 */
package com.telvofen.transactions;

import com.telvofen.settings.ResultCode;

public class TransactionResponse {
    private ResultCode status;
    /**
     * Held as Object: the constructor accepts any type, but setData accepts only a String.
     */
    private Object data;

    public TransactionResponse(ResultCode status, Object data) {
        this.status = status;
        this.data = data;
    }

    public ResultCode getStatus() {
        return status;
    }

    public void setStatus(ResultCode status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
