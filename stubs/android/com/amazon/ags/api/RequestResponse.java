// Stand-in for Amazon GameCircle's RequestResponse (com.amazon.ags.api): what every response tells, whether the
// request failed.
package com.amazon.ags.api;

public class RequestResponse {
	private final boolean m_error;

	protected RequestResponse(boolean error) {
		m_error = error;
	}

	public boolean isError() {
		return m_error;
	}
}
