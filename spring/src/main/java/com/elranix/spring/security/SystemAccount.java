/*
 * Holds a system account's username, a timeout stored in seconds and a flag for MD5 passwords. The
 * one-argument constructor uses 60 seconds and true.
 */
package com.elranix.spring.security;

public class SystemAccount {

	private String username;
	private int timeout;
	private boolean passwordInMD5 = true;

	public SystemAccount(String username, int timeout, boolean passwordInMd5) {
		this.username = username;
		this.timeout = timeout;
		this.passwordInMD5 = passwordInMd5;
	}

	public SystemAccount(String username) {
		this(username, 60, true);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getTimeoutSeconds() {
		return timeout;
	}

	public int getTimeoutMinutes() {
		// Integer division drops the remainder, so 90 seconds gives 1 minute and 59 gives 0.
		return timeout / 60;
	}

	public void setTimeoutSeconds(int timeout) {
		this.timeout = timeout;
	}

	public boolean isPasswordInMD5() {
		return passwordInMD5;
	}

	public void setPasswordInMD5(boolean passwordInMD5) {
		this.passwordInMD5 = passwordInMD5;
	}

}
