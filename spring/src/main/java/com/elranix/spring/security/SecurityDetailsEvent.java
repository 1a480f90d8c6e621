package com.elranix.spring.security;

import org.springframework.context.ApplicationEvent;

/**
 * Tells listeners the session timeout, set in minutes and read in seconds.
 */
public class SecurityDetailsEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private int timeoutMinutes;

	public SecurityDetailsEvent(Object source) {
		super(source);
	}

	public void setTimeoutMinutes(int timeoutMinutes) {
		this.timeoutMinutes = timeoutMinutes;
	}

	public int getTimeoutSeconds() {
		return timeoutMinutes * 60;
	}
}
