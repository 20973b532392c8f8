// Stand-in for Amazon GameCircle's AmazonGamesStatus (com.amazon.ags.api): why the service is not ready.
package com.amazon.ags.api;

public enum AmazonGamesStatus {
	// The GameCircle service app is not installed on the device.
	CANNOT_BIND
}
