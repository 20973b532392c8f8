// Stand-in for the Facebook SDK 3 (com.facebook.TokenCachingStrategy): where a stand-in Session loads, saves and
// clears its access token and permissions.
package com.facebook;

import android.os.Bundle;

public abstract class TokenCachingStrategy {
	public static final String TOKEN_KEY = "com.facebook.TokenCachingStrategy.Token";
	public static final String PERMISSIONS_KEY = "com.facebook.TokenCachingStrategy.Permissions";

	public abstract Bundle load();

	public abstract void save(Bundle bundle);

	public abstract void clear();
}
