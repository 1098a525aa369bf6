package com.telvofen.transactions.jsonresponse;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the hosted pay page setup response (HTTP 201).
 */
public class PayPageResponse {
    @SerializedName("pay_page_url")
    public String payPageUrl;

    @SerializedName("payment")
    public Payment payment;

    public class Payment {
        @SerializedName("reference_id")
        public String referenceId;
    }
}
