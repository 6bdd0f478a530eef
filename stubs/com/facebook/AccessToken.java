// Stand-in for the Facebook SDK 3.x sign-in service: a token string with its expiry.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
	final String token;
	final Date expires;

	private AccessToken(String token, Date expires) {
		this.token = token;
		this.expires = expires;
	}

	/**
	 * Keeps only the token and its expiry; the SDK's AccessToken also keeps the refresh time,
	 * source and permissions.
	 */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, expirationTime);
	}
}
