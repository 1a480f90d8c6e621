package com.elranix.krest.dao;

import com.elranix.krest.manager.dbo.KrfUser;

import java.util.List;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;

/**
 * Reads users. Each query runs in a short session of its own, opened and closed here.
 */
public class BaseUserDao {

	protected SessionFactory sessionFactory;

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * The user with this username, or null.
	 */
	public KrfUser findByUsername(String username) {
		List<KrfUser> users = findBy(KrfUser.class, "usrUsername", username);
		return users.isEmpty() ? null : users.get(0);
	}

	/**
	 * A new random id for a user.
	 */
	public String generateGUID() {
		return UUID.randomUUID().toString();
	}

	@SuppressWarnings("unchecked")
	protected <T> List<T> findBy(Class<T> type, String property, Object value) {
		Session s = sessionFactory.openSession();
		try {
			return s.createCriteria(type).add(Restrictions.eq(property, value)).list();
		} finally {
			s.close();
		}
	}
}
