package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps an LDAP group, by its name or its full DN, to a Krest role.
 */
@Entity
@Table(name = "glam_system_ldap_role")
public class GlamSystemLdapRole implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "id")
	private Integer id;
	@Column(name = "role_dn")
	private String roleDN;
	@Column(name = "glam_role")
	private String glamRole;
	@Column(name = "include_base_dn")
	private Boolean includeBaseDN;

	public String getRoleDN() {
		return roleDN;
	}

	public String getGlamRole() {
		return glamRole;
	}

	public Boolean getIncludeBaseDN() {
		return includeBaseDN;
	}
}
