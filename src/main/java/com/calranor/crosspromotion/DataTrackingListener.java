package com.calranor.crosspromotion;

import java.util.Map;

/**
 * Listener of the client that logs the tracking events of the cross-promotion components.
 */
public interface DataTrackingListener
{
    void onLogEvent(String event);

    void onLogEvent(String event, Map<String, String> parameters);
}
