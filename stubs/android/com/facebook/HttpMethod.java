// Stand-in for the Facebook SDK 3 (com.facebook.HttpMethod): how a stand-in Request acts on the local graph.
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
