/*
 * Maps krf_role rows to an id and a name, with only the name readable; KrfUserRole joins to this
 * entity through its role_id column.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A system role.
 */
@Entity
@Table(name = "krf_role")
public class KrfRole implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "role_id")
	private Integer roleId;
	@Column(name = "role_name")
	private String roleName;

	public String getRoleName() {
		return roleName;
	}
}
