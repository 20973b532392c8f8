// Stand-in for the Facebook SDK 3 (com.facebook.FacebookRequestError): the error a request got from the stand-in's
// local graph, read from the answer's "error" object as the Graph API sends it.
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {
	private final int errorCode;
	private final String errorType;
	private final String errorMessage;
	private final String errorUserTitle;

	FacebookRequestError(JSONObject error) {
		errorCode = error.optInt("code");
		errorType = error.optString("type");
		errorMessage = error.optString("message");
		errorUserTitle = error.optString("error_user_title", null);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorUserTitle() {
		return errorUserTitle;
	}

	// The user is to be told when the answer carries a title meant for the user.
	public boolean shouldNotifyUser() {
		return errorUserTitle != null;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError errorCode: " + errorCode + ", errorType: " + errorType
				+ ", errorMessage: " + errorMessage + "}";
	}
}
