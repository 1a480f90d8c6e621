/*
 * Links a user id to a KrfRole entity; KrfUserRoleDao selects these rows by usrId.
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
 * A system role held by a user.
 */
@Entity
@Table(name = "krf_user_role")
public class KrfUserRole implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "id")
	private Integer id;
	@Column(name = "usr_id")
	private String usrId;
	/**
	 * ManyToOne loads eagerly by default, so getRole still works after BaseUserDao has closed the
	 * session.
	 */
	@ManyToOne
	@JoinColumn(name = "role_id")
	private KrfRole role;

	public KrfRole getRole() {
		return role;
	}
}
