package com.telvofen.transactions.jsonrequest;

import com.google.gson.annotations.SerializedName;

/**
 * Object definition of the json Header required for all v2 transactions.
 */
public class Header {

	/**
	 * The identifier for the API key used to authorize the client making the request.
	 */
	@SerializedName("X-GP-Api-Key")
	public String apiKey;

	/**
	 * The authorization tokens for the requesting client.
	 */
	@SerializedName("Authorization")
	public String authorization;

	/**
	 * Identifies the environment the request is to be sent to.
	 * Cert or Prod
	 */
	@SerializedName("X-GP-Environment")
	public String environment;

	/**
	 * Identifies the source application name that originated the request.
	 */
	@SerializedName("X-GP-Source-App-Name")
	public String partnerAppName;

	/**
	 * Identifies the source application version that originated the request.
	 */
	@SerializedName("X-GP-Source-App-Version")
	public String partnerAppVersion;

	/**
	 * The unique identifier for this request.
	 */
	@SerializedName("X-GP-Request-Id")
	public String requestId;

	/**
	 * Whether the hosted pay page is used.
	 */
	@SerializedName("X-GP-HostedPayPage")
	public boolean hostedPayPage;

}
