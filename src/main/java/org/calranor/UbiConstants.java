/*
 * Holds build-wide switches and codes. _DEBUG gates all UbiDebug logging, MARKET_PROVIDER picks
 * the store, and the constants below are request codes for activity results. The two getters map
 * the chosen provider to a fixed string, a text id for the name or the enum's own spelling for the
 * provider.
 */
package org.calranor;

public class UbiConstants {
	/**
	 * Because this is false, every UbiDebug method logs nothing.
	 */
	public static final Boolean _DEBUG =					false;

	//PLATFORM
	// current accepted values: MARKET_GOOGLE_PLAY and MARKET_AMAZON
	public static final MarketProvider MARKET_PROVIDER = MarketProvider.MARKET_GOOGLE_PLAY;

	/**
	 * Each request code has its own value, so a result handler can tell which request a returned
	 * result answers.
	 */
	public static final int ACTIVITY_RESULT_REQUESTCODE_NOTIFICATION =		0x1000;
	public static final int ACTIVITY_RESULT_REQUESTCODE_PRESSED_NOTIFICATION =		0x0600;
	public static final int ACTIVITY_RESULT_REQUESTCODE_CREATE_NOTIFICATION =		0x0500;
	public static final int ACTIVITY_RESULT_REQUESTCODE_DELETE_NOTIFICATION =		0x0550;
	public static final int ACTIVITY_RESULT_REQUESTCODE_FACEBOOK =			64206;
	public static final int ACTIVITY_RESULT_REQUESTCODE_LEADERBOARD =		60126;
	public static final int ACTIVITY_RESULT_REQUESTCODE_ACHIEVEMENTS =		44270;
	public static final int ACTIVITY_RESULT_REQUESTCODE_STORE =				971179;
	
	public static String getMarketName() {
		// Each getter tests both enum values in turn. The final else is only reached for a
		// provider the two tests don't cover.
		if ( MARKET_PROVIDER == MarketProvider.MARKET_GOOGLE_PLAY) 
			return "TID_GEN_SYSTEM_CLOUDNAME_GOOGLE";
		else if (MARKET_PROVIDER == MarketProvider.MARKET_AMAZON)
			return "TID_GEN_SYSTEM_CLOUDNAME_AMAZON";
		else
			return "MARKET_UNKNOWN";
	}

	public static String getMarketProvider() {
		if ( MARKET_PROVIDER == MarketProvider.MARKET_GOOGLE_PLAY) 
			return "MARKET_GOOGLE_PLAY";
		else if (MARKET_PROVIDER == MarketProvider.MARKET_AMAZON)
			return "MARKET_AMAZON";
		else
			return "MARKET_UNKNOWN";
	}
	public enum MarketProvider{		
		MARKET_GOOGLE_PLAY,
		MARKET_AMAZON
	}
}
