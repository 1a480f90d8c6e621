/*
 * Returns every KrfUserApplication row whose usrId equals the given id, using the base class's
 * short-lived session.
 */
package com.elranix.krest.dao;

import com.elranix.krest.manager.dbo.KrfUserApplication;

import java.util.List;

/**
 * Reads the application roles of users.
 */
public class UserApplicationDao extends BaseUserDao {

	public List<KrfUserApplication> findForUserId(String userId) {
		return findBy(KrfUserApplication.class, "usrId", userId);
	}
}
