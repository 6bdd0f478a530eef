// Stand-in for the Facebook SDK 3.x sign-in service.
package com.facebook;

/**
 * Has one value, where the SDK's enum has several logging behaviours.
 */
public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
