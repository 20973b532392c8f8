// Stand-in for the Facebook SDK 3 (com.facebook.Request): a request to the stand-in's local graph (LocalGraph),
// answered with an error when its session is not open.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = (parameters != null) ? parameters : new Bundle();
		this.httpMethod = (httpMethod != null) ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public final void setCallback(Callback callback) {
		this.callback = callback;
	}

	// Runs the callback on the calling thread, as the SDK does for executeAndWait.
	public final Response executeAndWait() {
		Response response = send();
		deliver(response);
		return response;
	}

	Response send() {
		JSONObject body;
		// A null session is handled like an unopened one, and both get this error body without
		// reaching LocalGraph.
		if ((session == null) || !session.isOpened()) {
			body = LocalGraph.error(2500, "OAuthException",
					"An active access token must be used to query information about the current user.");
		} else {
			// Answers come from the in-process LocalGraph, which checks publish_actions against
			// the session's granted list itself, so no request goes over the network or fails for
			// connectivity.
			body = LocalGraph.of(session.context).answer(graphPath, httpMethod, parameters, session.getPermissions());
		}
		return new Response(body);
	}

	void deliver(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, null, callback);
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, null, new Callback() {
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for (int i = 0; (data != null) && (i < data.length()); i++) {
						users.add(new Response.JsonGraphObject(data.optJSONObject(i)));
					}
				}
				if (callback != null) {
					callback.onCompleted(users, response);
				}
			}
		});
	}

	// The request runs in a RequestAsyncTask; the callback comes on the main thread.
	public static RequestAsyncTask executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		Request request = new Request(session, "me", null, null, new Callback() {
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted((GraphUser) response.getGraphObject(), response);
				}
			}
		});
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
		return task;
	}
}
