/*
 * Checks two things. SessionInitializer sets a new session's timeout first from
 * glam_system_details, where 30 minutes becomes 1800 seconds, and then from a
 * SecurityDetailsEvent, where 5 becomes 300. SessionTimeoutFilter passes every request down the
 * chain and invalidates a session whose recorded last access is older than its max inactive
 * interval.
 */
package com.elranix.spring.security;

import static org.junit.Assert.*;

import com.elranix.spring.filter.SessionTimeoutFilter;

import java.util.Date;

import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.web.session.HttpSessionCreatedEvent;

public class SessionTest {

	/**
	 * Publishes a session-created event through the context, so the registered initializer sees
	 * it, and then reads the timeout the session was given.
	 */
	private static int newSessionTimeout(GenericApplicationContext context) {
		MockHttpSession session = new MockHttpSession();
		context.publishEvent(new HttpSessionCreatedEvent(session));
		return session.getMaxInactiveInterval();
	}

	@Test
	public void sessionTimeoutComesFromTheDatabaseThenFromEvents() {
		SessionFactory db = TestDatabase.create();
		TestDatabase.insert(db, "glam_system_details", 30);
		SessionInitializer initializer = new SessionInitializer();
		initializer.setSessionFactory(db);
		SimpleApplicationEventMulticaster caster = new SimpleApplicationEventMulticaster();
		initializer.setEventCaster(caster);

		GenericApplicationContext context = new GenericApplicationContext();
		// The initializer is registered before refresh, so the context can deliver the
		// session-created event to it.
		context.getBeanFactory().registerSingleton("sessionInitializer", initializer);
		context.refresh();
		assertEquals(1800, newSessionTimeout(context));

		SecurityDetailsEvent event = new SecurityDetailsEvent(this);
		event.setTimeoutMinutes(5);
		// The event goes through the initializer's own caster, not the context, and sets the
		// timeout for later sessions.
		caster.multicastEvent(event);
		assertEquals(300, newSessionTimeout(context));
	}

	@Test
	public void timeoutFilterPassesRequestsOnAndEndsASessionIdleLongerThanItsTimeout() throws Exception {
		SessionTimeoutFilter filter = new SessionTimeoutFilter();
		MockFilterChain chain = new MockFilterChain();
		// A request with no session is still passed on.
		filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest());

		MockHttpSession session = new MockHttpSession();
		session.setMaxInactiveInterval(60);
		for (int i = 0; i < 3; i++) {
			if (i == 2) {
				assertFalse(session.isInvalid());
				// Before the third request, the last access is set 61 seconds back, past the
				// 60-second interval. That request is still passed on, but the session ends up
				// invalid.
				session.setAttribute("x_SESSION_LAST_ACCESS_IDENTIFIER", new Date(System.currentTimeMillis() - 61000));
			}
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.setSession(session);
			chain = new MockFilterChain();
			Thread.sleep(5);
			filter.doFilter(request, new MockHttpServletResponse(), chain);
			assertNotNull(chain.getRequest());
		}
		assertTrue(session.isInvalid());
	}
}
