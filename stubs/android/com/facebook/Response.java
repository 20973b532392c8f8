// Stand-in for the Facebook SDK 3 (com.facebook.Response): the stand-in's local graph's answer to a Request,
// either a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(JSONObject body) {
		JSONObject errorBody = body.optJSONObject("error");
		error = (errorBody == null) ? null : new FacebookRequestError(errorBody);
		graphObject = (errorBody == null) ? new JsonGraphObject(body) : null;
	}

	public final FacebookRequestError getError() {
		return error;
	}

	public final GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
	}

	// Any object of the graph; a user's "id" and "name" answer GraphUser's getters.
	static final class JsonGraphObject implements GraphUser {
		private final JSONObject json;

		JsonGraphObject(JSONObject json) {
			this.json = json;
		}

		public JSONObject getInnerJSONObject() {
			return json;
		}

		public String getId() {
			return json.optString("id", null);
		}

		public String getName() {
			return json.optString("name", null);
		}

		@Override
		public String toString() {
			return "GraphObject" + json;
		}
	}
}
