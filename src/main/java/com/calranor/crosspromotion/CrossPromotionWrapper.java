package com.calranor.crosspromotion;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;

/**
 * Entry point of the cross-promotion module: creates the Urgent News, Web News
 * and Info Badge components for the current activity, gives them their
 * addresses on the news server and their update intervals, and starts them.
 */
public class CrossPromotionWrapper
{
    // string resource holding the base address of the news server
    private static final String SERVER_URL_RESOURCE = "crosspromotion_server_url";
    // duration in milliseconds of the info badge's slide in and out
    private static final long INFO_BADGE_SLIDE_DURATION = 500;

    private static CrossPromotionWrapper mInstance = null;
    private static Activity mCurrentActivity = null;

    private CrossPromotionWrapper()
    {
    }

    public static CrossPromotionWrapper getInstance()
    {
        if( mInstance == null )
        {
            mInstance = new CrossPromotionWrapper();
        }
        return mInstance;
    }

    /**
     * Sets the activity the components are created for and show their UI on.
     */
    public static void setCurrentActivity(Activity activity)
    {
        mCurrentActivity = activity;
    }

    /**
     * Creates the components for the current activity; their content is
     * stored under the activity's package name.
     */
    public void init()
    {
        String packageName = mCurrentActivity.getPackageName();
        UrgentNews.createInstance(mCurrentActivity, packageName);
        WebNews.createInstance(mCurrentActivity, packageName);
        InfoBadge.createInstance(mCurrentActivity, packageName);
    }

    /**
     * Gives each component its address on the news server: the server's base
     * address (a resource setting) with the component's file and the given
     * parameters as query.
     */
    public static void setURL(String platform, String lang, String family, String extraTag, String game)
    {
        int id = mCurrentActivity.getResources().getIdentifier(SERVER_URL_RESOURCE, "string", mCurrentActivity.getPackageName());
        String base = mCurrentActivity.getString(id);
        UrgentNews.getInstance().setURL(buildURL(base, "urgentNews.json", platform, lang, family, extraTag, game));
        WebNews.getInstance().setURL(buildURL(base, "webNews.html", platform, lang, family, extraTag, game));
        InfoBadge.getInstance().setURL(buildURL(base, "infoBadge.json", platform, lang, family, extraTag, game));
    }

    private static String buildURL(String base, String file, String platform, String lang, String family, String extraTag, String game)
    {
        return Uri.parse(base).buildUpon()
                .appendPath(file)
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("lang", lang)
                .appendQueryParameter("family", family)
                .appendQueryParameter("extraTag", extraTag)
                .appendQueryParameter("game", game)
                .build().toString();
    }

    /**
     * Sets the minimum interval between two fetches of each component, in
     * milliseconds (the period of the components' timers).
     */
    public static void setUpdateTimeInterval(long urgentNewsInterval, long webNewsInterval, long infoBadgeInterval)
    {
        UrgentNews.getInstance().setMinimumUpdateIntervalSeconds(urgentNewsInterval / 1000);
        WebNews.getInstance().setMinimumUpdateIntervalSeconds(webNewsInterval / 1000);
        InfoBadge.getInstance().setMinimumUpdateIntervalSeconds(infoBadgeInterval / 1000);
    }

    /**
     * Starts the components asked for. This module has no about component.
     */
    public static void startComponents(boolean about, boolean webNews, boolean urgentNews)
    {
        if( webNews )
        {
            WebNews.getInstance().startComponent();
        }
        if( urgentNews )
        {
            UrgentNews.getInstance().startComponent();
        }
    }

    /**
     * Sets the info badge's alignment, margin, position and slide animation,
     * then starts the info badge.
     */
    public static void setInfoBadgeParameters(int alignment, int marginX, int marginY, int positionX, int positionY)
    {
        InfoBadge infoBadge = InfoBadge.getInstance();
        infoBadge.setAlignment(alignment);
        infoBadge.setMargin(new Point(marginX, marginY));
        infoBadge.setPosition(new Point(positionX, positionY));
        CustomAnimator animator = new SlideInAnimator();
        animator.setDuration(INFO_BADGE_SLIDE_DURATION);
        infoBadge.setAnimator(animator);
        infoBadge.startComponent();
    }

    public static void showWebNewsDialog()
    {
        WebNews.getInstance().showWebNewsDialog();
    }

    public static boolean showUrgentNewsDialog()
    {
        return UrgentNews.getInstance().showUrgentNewsDialog();
    }

    public static void showInfoBadge()
    {
        InfoBadge.getInstance().showInfoBadge(mCurrentActivity);
    }

    public static void hideInfoBadge()
    {
        InfoBadge.getInstance().hideInfoBadge();
    }
}
