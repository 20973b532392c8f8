// Stand-in for Google Play services' Status (com.google.android.gms.common.api): the status code of a result,
// 0 being success.
package com.google.android.gms.common.api;

public class Status {
	private final int m_statusCode;

	public Status(int statusCode) {
		m_statusCode = statusCode;
	}

	public boolean isSuccess() {
		return m_statusCode == 0;
	}
}
