package com.elranix.krest.dao;

import com.elranix.krest.manager.dbo.KrfUserRole;

import java.util.List;

/**
 * Reads the system roles of users.
 */
public class KrfUserRoleDao extends BaseUserDao {

	public List<KrfUserRole> findForUserId(String userId) {
		return findBy(KrfUserRole.class, "usrId", userId);
	}
}
