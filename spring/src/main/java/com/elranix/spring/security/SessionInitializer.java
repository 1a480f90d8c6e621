/*
 * Keeps the HTTP session timeout in seconds and applies it to each new session. On context refresh
 * it reads the timeout in minutes from the database, converts it and broadcasts it as a
 * SecurityDetailsEvent through the configured multicaster, then registers itself with that
 * multicaster. A later SecurityDetailsEvent replaces the stored value, and each
 * HttpSessionCreatedEvent gets the current value as its inactive interval.
 */
package com.elranix.spring.security;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.security.web.session.HttpSessionCreatedEvent;

public class SessionInitializer implements ApplicationListener<ApplicationEvent> {

	private static final Logger logger = LoggerFactory.getLogger(SessionInitializer.class);
	/**
	 * Held in seconds. It is 1200 (20 minutes) until the database value is read, and stays
	 * unchanged when the query returns no numeric row.
	 */
	private int sessionTimeout = 1200;

	private SessionFactory sessionFactory;
	private SimpleApplicationEventMulticaster eventCaster;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	public SimpleApplicationEventMulticaster getEventCaster() {
		return eventCaster;
	}

	public void setEventCaster(SimpleApplicationEventMulticaster eventCaster) {
		this.eventCaster = eventCaster;
	}

	protected void updateSessionDetails() {
		
		// Without a session factory the timeout goes back to the 1200-second default and no event
		// is sent.
		if ( sessionFactory == null ) {
			logger.warn( "Session factory NOT defined! Setting default session timeout." );
			this.sessionTimeout = 1200;
		} else {
			Session s = null;
			
			try {
				s = sessionFactory.openSession();
				SQLQuery sqlQuery = s.createSQLQuery( "SELECT system_session_timeout FROM glam_system_details LIMIT 1" );
				@SuppressWarnings("unchecked")
				List<Object> results = sqlQuery.list();
				for ( Object item : results ) {
					
					if ( item instanceof Number ) {
						// For example, 30 minutes in the table gives 1800 seconds here, while the
						// event carries the minute value 30.
						int timeoutMinutes = ((Number)item).intValue();
						this.sessionTimeout = timeoutMinutes * 60; // N.B. - DB is defined in minutes. Tomcat works with seconds...
						if ( logger.isDebugEnabled() )
							logger.debug( "Session timeout in " + this.sessionTimeout + " seconds." );
						
						SecurityDetailsEvent evt = new SecurityDetailsEvent( this );
						evt.setTimeoutMinutes( timeoutMinutes );
						
						if ( this.eventCaster == null ) {
							logger.warn( "Could not notify everything else of session timeout!" );
						} else {
							this.eventCaster.multicastEvent( evt );
						}
					}
				}
				
			} catch ( HibernateException ex ) {
				logger.error( "Could not retrieve session details. " + ex );
			} finally {
				if ( s != null ) {
					s.flush();
					s.close();
				}
			}
		}
	}
	
	@Override
	public void onApplicationEvent(ApplicationEvent e) {
		if ( e instanceof ContextRefreshedEvent ) {
			if ( logger.isDebugEnabled() )
				logger.debug( "context refreshed..." );
			
			updateSessionDetails();
			
			if ( eventCaster != null ) {
				// Registration comes after the query, so the event just multicast by
				// updateSessionDetails reaches this instance only if it was registered earlier.
				eventCaster.addApplicationListener( this );
			}
		} else if ( e instanceof HttpSessionCreatedEvent ) {
			if ( logger.isDebugEnabled() )
				logger.debug( "New session created with timeout of: " + sessionTimeout + " seconds!" );
			
			((HttpSessionCreatedEvent)e).getSession().setMaxInactiveInterval( sessionTimeout );
		} else if ( e instanceof SecurityDetailsEvent ) {
			// Takes the seconds value the event reports as the timeout for sessions created from
			// now on; sessions that already exist keep their interval.
			SecurityDetailsEvent se = (SecurityDetailsEvent)e;
			int timeout = se.getTimeoutSeconds();
			
			if ( logger.isDebugEnabled() )
				logger.debug( "Update session timeout from: " + this.sessionTimeout + " seconds to: " + timeout );
			
			this.sessionTimeout = timeout;
		}
		
	}

}
