// Stand-in for the Facebook SDK 3.x sign-in service: a Facebook user.
package com.facebook.model;

/**
 * Only id and name, where the SDK's GraphUser extends GraphObject with many more fields.
 */
public interface GraphUser {
	String getId();

	String getName();
}
