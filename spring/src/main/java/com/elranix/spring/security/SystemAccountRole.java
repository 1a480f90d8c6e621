/*
 * Holds a role name and a timeout that is stored in seconds and can also be read in whole minutes.
 */
package com.elranix.spring.security;

/**
 * Timeout setting keyed by role name.
 */
public class SystemAccountRole {

	private String role;
	private int timeout;

	public SystemAccountRole(String role, int timeout) {
		this.role = role;
		this.timeout = timeout;
	}

	/**
	 * Default timeout 60.
	 */
	public SystemAccountRole(String role) {
		this(role, 60);
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public int getTimeoutSeconds() {
		return timeout;
	}

	/**
	 * Integer division truncates, so 90 seconds gives 1 minute and anything under 60 gives 0.
	 */
	public int getTimeoutMinutes() {
		return timeout / 60;
	}

	/**
	 * Takes seconds, the same unit getTimeoutSeconds returns.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
