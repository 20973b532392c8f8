/*
 * Holds the OAuth endpoint and callback strings, and the consumer key and secret as mutable static
 * state that UbiTwitter reads when building its client configuration.
 */
package org.calranor;

public class UbiTwitterConstants
{
	/**
	 * The url's for twitter login/register
	 **/
	// Twitter oauth urls
	public static final String OAUTH_CALLBACK_URL = "callback:///";	
	public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
	public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	
	/**
	 * Consumer key and secret
	 * */
	private static String CONSUMER_KEY = "<FILL IN YOUR CONSUMER KEY FROM TWITTER HERE>";
	private static String CONSUMER_SECRET = "<FILL IN YOUR CONSUMER SECRET FROM TWITTER HERE>";

	/**
	 * Overwrites both values for the whole process; a client built before this call keeps the old
	 * values.
	 */
	public static void SetConsumerKeys(String key, String secret)
	{
		CONSUMER_KEY = key;
		CONSUMER_SECRET = secret;
	}
	
	public static String GetConsumerToken()
	{
		return CONSUMER_KEY;
	}
	
	/**
	 * 	Returns the consumer secret
	 */
	public static String GetConsumerTokenSecret()
	{
		return CONSUMER_SECRET;
	}
}
