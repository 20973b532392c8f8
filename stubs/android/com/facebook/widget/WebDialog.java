// Stand-in for the Facebook SDK 3 (com.facebook.widget.WebDialog): a plain dialog showing the request's message;
// Send posts the app request to the stand-in's local graph, Cancel or back cancels it.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Unlike the SDK's WebDialog, which loads Facebook's requests page in a WebView, this stub is an
 * AlertDialog showing only the "message" parameter, and Send itself posts to me/apprequests on the
 * local graph, waiting for the answer.
 */
public class WebDialog extends AlertDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, final Session session, final Bundle parameters,
			final OnCompleteListener listener) {
		super(context);
		setMessage(parameters.getString("message"));
		setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Response response = new Request(session, "me/apprequests", parameters, HttpMethod.POST).executeAndWait();
				if (listener == null) {
				} else if (response.getError() != null) {
					listener.onComplete(null, new FacebookException(response.getError().getErrorMessage()));
				} else {
					Bundle values = new Bundle();
					values.putString("request", response.getGraphObject().getInnerJSONObject().optString("id"));
					listener.onComplete(values, null);
				}
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					// Cancelling gives a plain FacebookException here, where the SDK reports a
					// FacebookOperationCanceledException.
					listener.onComplete(null, new FacebookException("User canceled the request."));
				}
			}
		});
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			if ((session == null) || !session.isOpened()) {
				throw new FacebookException("Attempted to use a Session that was not open.");
			}
			this.context = context;
			this.session = session;
			this.parameters = (parameters != null) ? parameters : new Bundle();
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}
}
