// Stand-in for Facebook's Graph API, used by the stand-in Request: an in-memory graph, one per application, of the
// device's local account (its id and name kept in SharedPreferences) that keeps what is posted and answers reads.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalGraph {
	static final String ACCOUNT_PREFERENCES = "com.facebook.LocalAccount";

	private static final Map<Context, LocalGraph> graphs = new WeakHashMap<Context, LocalGraph>();

	private final JSONObject account;
	private final String accountId;
	// "<id>/<edge>" to the objects posted there, oldest first.
	private final Map<String, List<JSONObject>> edges = new HashMap<String, List<JSONObject>>();
	private int lastObjectNumber;

	static synchronized LocalGraph of(Context context) {
		Context application = context.getApplicationContext();
		LocalGraph graph = graphs.get(application);
		if (graph == null) {
			graph = new LocalGraph(application);
			graphs.put(application, graph);
		}
		return graph;
	}

	// The account's id is made once and kept; its name is the stored one, else made from the id.
	private LocalGraph(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE);
		String id = preferences.getString("id", null);
		if (id == null) {
			id = String.valueOf(100000000000000L + (long) (new SecureRandom().nextDouble() * 900000000000000L));
			preferences.edit().putString("id", id).apply();
		}
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("id", id);
		fields.put("name", preferences.getString("name", "User " + id));
		accountId = id;
		account = new JSONObject(fields);
	}

	static JSONObject error(int code, String type, String message) {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("message", message);
		fields.put("type", type);
		fields.put("code", code);
		return new JSONObject(Collections.singletonMap("error", new JSONObject(fields)));
	}

	// GET <id> gives the account, <id>/<edge> its list (newest first), <id>/<edge>/<other id> the list's entries
	// with that id. POST <id>/<edge> keeps the parameters' strings as a new object (kept under <id>/posts too for
	// feed and photos); POST <id>/likes adds <id> to the account's likes.
	synchronized JSONObject answer(String graphPath, HttpMethod method, Bundle parameters, List<String> permissions) {
		String[] path = graphPath.replaceFirst("^/", "").split("/");
		if (path[0].equals("me")) {
			path[0] = accountId;
		}
		if (method == HttpMethod.POST) {
			return post(graphPath, path, parameters, permissions);
		}
		if (path.length == 1) {
			return path[0].equals(accountId) ? account
					: error(803, "OAuthException", "(#803) Some of the aliases you requested do not exist: " + path[0]);
		}
		if (path.length > 3) {
			return unknownPath(graphPath);
		}
		List<JSONObject> data = new ArrayList<JSONObject>();
		for (JSONObject object : edge(path[0] + "/" + path[1])) {
			if ((path.length == 2) || path[2].equals(object.optString("id"))) {
				data.add(0, object);
			}
		}
		return new JSONObject(Collections.singletonMap("data", new JSONArray(data)));
	}

	private JSONObject post(String graphPath, String[] path, Bundle parameters, List<String> permissions) {
		if (path.length != 2) {
			return unknownPath(graphPath);
		}
		// App requests need no publishing permission.
		if (!path[1].equals("apprequests") && !permissions.contains("publish_actions")) {
			return error(200, "OAuthException", "(#200) The user hasn't authorized the application to perform this action");
		}
		if (path[1].equals("likes")) {
			List<JSONObject> likes = edge(accountId + "/likes");
			boolean liked = false;
			for (JSONObject like : likes) {
				liked |= like.optString("id").equals(path[0]);
			}
			if (!liked) {
				likes.add(new JSONObject(Collections.singletonMap("id", path[0])));
			}
			return new JSONObject(Collections.singletonMap("success", true));
		}
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value instanceof String) {
				fields.put(key, value);
			}
		}
		String id = path[0] + "_" + (++lastObjectNumber);
		fields.put("id", id);
		fields.put("from", account);
		JSONObject object = new JSONObject(fields);
		edge(path[0] + "/" + path[1]).add(object);
		if (path[1].equals("feed") || path[1].equals("photos")) {
			edge(path[0] + "/posts").add(object);
		}
		return new JSONObject(Collections.singletonMap("id", id));
	}

	private List<JSONObject> edge(String key) {
		List<JSONObject> list = edges.get(key);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			edges.put(key, list);
		}
		return list;
	}

	private static JSONObject unknownPath(String graphPath) {
		return error(2500, "OAuthException", "Unknown path components: /" + graphPath);
	}
}
