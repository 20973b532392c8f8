// Stand-in for the Facebook SDK 3 (com.facebook.FacebookException): the error the stand-in SDK reports.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
