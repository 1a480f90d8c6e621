/*
 * Test helpers that give each test its own in-memory H2 database, built from the shipped schema
 * and opened through the shipped Hibernate configuration. They also write and read rows with plain
 * positional SQL. insert and user go through execute, which runs in its own session and
 * transaction. query reads one result in a separate session, so it sees only committed rows.
 */
package com.elranix.spring.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.security.core.GrantedAuthority;

/**
 * A new in-memory H2 database built from the shipped schema, with the shipped Hibernate mappings.
 */
public final class TestDatabase {

	/**
	 * Passed as the table argument of insert, so the values must follow this column order; user
	 * passes exactly these eight.
	 */
	public static final String USER_COLUMNS = "krf_user(usr_id, usr_username, usr_password, usr_password_seed, usr_iteration, password_secured, usr_is_active, account_type)";

	public static SessionFactory create() {
		// The random UUID gives every call a separate database, so tests never share rows.
		// DB_CLOSE_DELAY=-1 keeps the database alive after its last connection closes, and INIT
		// runs the schema script on connect.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:krest-schema.sql'";
		return new Configuration().configure("krest.cfg.xml").setProperty("hibernate.connection.url", url).buildSessionFactory();
	}

	public static void insert(SessionFactory factory, String table, Object... values) {
		// Starts with one mark and adds one per further value, so three values give "?, ?, ?".
		// Zero values still give one mark.
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < values.length; i++) {
			marks.append(", ?");
		}
		execute(factory, "INSERT INTO " + table + " VALUES (" + marks + ")", values);
	}

	public static void execute(SessionFactory factory, String sql, Object... values) {
		Session s = factory.openSession();
		s.beginTransaction();
		// Parameters are bound by position from index 0. The session is closed only after the
		// commit succeeds.
		bind(s.createSQLQuery(sql), values).executeUpdate();
		s.getTransaction().commit();
		s.close();
	}

	public static Object query(SessionFactory factory, String sql, Object... values) {
		Session s = factory.openSession();
		try {
			return bind(s.createSQLQuery(sql), values).uniqueResult();
		} finally {
			s.close();
		}
	}

	/** An active user of the given type whose PBKDF2 hash (1000 iterations) is made from hashedText. */
	public static void user(SessionFactory factory, String id, String username, String hashedText, String type) throws Exception {
		// The same iteration count is written to usr_iteration, so a stored hash and its count
		// always agree.
		PasswordHashDetails hash = PasswordHash.createHash(1000, hashedText);
		insert(factory, USER_COLUMNS, id, username, hash.getHash(), hash.getSalt(), 1000, true, true, type);
	}

	/** The names of the authorities, in their order. */
	public static List<String> names(Collection<? extends GrantedAuthority> authorities) {
		List<String> names = new ArrayList<String>();
		for (GrantedAuthority a : authorities) {
			names.add(a.getAuthority());
		}
		return names;
	}

	private static SQLQuery bind(SQLQuery query, Object... values) {
		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query;
	}
}
