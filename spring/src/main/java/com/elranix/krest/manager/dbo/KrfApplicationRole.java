/*
 * Maps krf_application_role rows to an id and a name, with only the name readable;
 * KrfUserApplication joins to this entity through app_role_id.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An application role.
 */
@Entity
@Table(name = "krf_application_role")
public class KrfApplicationRole implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "app_role_id")
	private Integer appRoleId;
	@Column(name = "app_role_name")
	private String appRoleName;

	public String getAppRoleName() {
		return appRoleName;
	}
}
