// Stand-in for the Facebook SDK 3 (com.facebook.model.GraphUser): a user of the stand-in's local graph.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
