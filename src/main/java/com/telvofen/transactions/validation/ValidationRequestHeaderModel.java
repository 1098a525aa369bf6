/*
 * Parses the "header" object of a JSON document into a Header, filling in a generated "SDK-"
 * request id and the production environment when either is absent.
 */
package com.telvofen.transactions.validation;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.telvofen.transactions.jsonrequest.Header;
import com.telvofen.transactions.web.TransactionEnum;

import java.util.UUID;

public class ValidationRequestHeaderModel {
    @SerializedName("header")
    private Header header;

    public ValidationRequestHeaderModel(String headerJson){
        // Defaults are written to the same Header object kept in this.header, so they show through
        // getHeader(); a null or empty input leaves header null.
        ValidationRequestHeaderModel model = new Gson().fromJson(headerJson, ValidationRequestHeaderModel.class);
        if (model != null){
            this.header = model.getHeader();
            if (model.getHeader().requestId == null){
                model.getHeader().requestId = "SDK-" + UUID.randomUUID();
            }
            if (model.getHeader().environment == null){
                model.getHeader().environment = TransactionEnum.Environment.prod.toString();
            }
        }
    }

    public Header getHeader() {
        return header;
    }
}
