// Stand-in for Amazon GameCircle's AmazonGamesCallback (com.amazon.ags.api): told whether the service could be
// reached after AmazonGamesClient.initialize.
package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceReady(AmazonGamesClient client);
	void onServiceNotReady(AmazonGamesStatus status);
}
