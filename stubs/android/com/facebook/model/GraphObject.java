// Stand-in for the Facebook SDK 3 (com.facebook.model.GraphObject): an object of the stand-in's local graph.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
