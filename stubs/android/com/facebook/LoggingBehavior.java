// Stand-in for the Facebook SDK 3 (com.facebook.LoggingBehavior): INCLUDE_ACCESS_TOKENS lets Session.toString
// show the access token.
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
