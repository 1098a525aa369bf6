package com.telvofen.transactions.jsonresponse;

import com.google.gson.annotations.SerializedName;

/**
 * Payload of an error response: the error body the server sent.
 */
public class ResponsePayload {

    @SerializedName("error")
    public Error error;

    public class Error {

        @SerializedName("code")
        public String code;

        @SerializedName("message")
        public String message;

        @SerializedName("info")
        public String info;

        @SerializedName("detail")
        public Detail detail;

        public class Detail {

            @SerializedName("description")
            public String description;

            @SerializedName("data_path")
            public String dataPath;
        }
    }
}
