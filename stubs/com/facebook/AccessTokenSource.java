// Stand-in for the Facebook SDK 3.x sign-in service.
package com.facebook;

/**
 * Has one value, where the SDK's enum has several sources.
 */
public enum AccessTokenSource {
	FACEBOOK_APPLICATION_NATIVE
}
