/*
 * Links a user id to an application role entity; UserApplicationDao selects these rows by usrId.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An application role held by a user.
 */
@Entity
@Table(name = "krf_user_application")
public class KrfUserApplication implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "id")
	private Integer id;
	@Column(name = "usr_id")
	private String usrId;
	/**
	 * Despite its name, appRoleId holds the joined KrfApplicationRole entity, which is loaded
	 * eagerly by the ManyToOne default and so stays readable after the session closes.
	 */
	@ManyToOne
	@JoinColumn(name = "app_role_id")
	private KrfApplicationRole appRoleId;

	public KrfApplicationRole getAppRoleId() {
		return appRoleId;
	}
}
