/*
 * Holds an access token, its secret and an expiry value as a serializable record; all three are
 * set in the constructor and only read afterward.
 */
package com.dorsaren.entity;

import java.io.Serializable;

/**
 * A stored Weibo access token, read by AppConfig.getAccessInfo.
 */
public class AccessInfo implements Serializable {

	private static final long serialVersionUID = 6134825237640427331L;

	private String accessToken;
	private String accessSecret;
	private long expiresIn;

	public AccessInfo(String accessToken, String accessSecret, long expiresIn) {
		this.accessToken = accessToken;
		this.accessSecret = accessSecret;
		this.expiresIn = expiresIn;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccessSecret() {
		return accessSecret;
	}

	public long getExpiresIn() {
		return expiresIn;
	}
}
