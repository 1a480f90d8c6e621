/*
 * Maps rows of glam_system_ldap to an entity that offers only getters, so its values can be read
 * but not set here. Hibernate fills the private fields directly because the mapping annotations
 * sit on the fields, so no setters are needed; the implicit default constructor is enough.
 */
package com.elranix.krest.manager.dbo;

import com.elranix.krest.base.LdapSettings;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The LDAP settings: the server, the service account, where and how users and their groups are
 * searched, and which attributes hold a user's details.
 */
@Entity
@Table(name = "glam_system_ldap")
public class GlamSystemLdap implements Serializable {

	/**
	 * Fixed, so serialized instances stay compatible as long as the field set does not change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * No generator is declared, so a row must be inserted with an explicit id.
	 */
	@Id
	@Column(name = "id")
	private Integer id;
	@Column(name = "ldap_server")
	private String ldapServer;
	/**
	 * A primitive int cannot take SQL NULL, so this column must hold a value for the row to load.
	 */
	@Column(name = "ldap_server_port")
	private int ldapServerPort;
	/**
	 * Stored by constant name, so the column holds NONE, SSL or STARTLS; renaming a constant would
	 * leave existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "ldap_encryption")
	private LdapSettings.eLdapEncryption ldapEncryption;
	@Column(name = "ldap_protocol")
	private String ldapProtocol;
	@Column(name = "ldap_server_dn")
	private String ldapServerDn;
	@Column(name = "ldap_server_password")
	private String ldapServerPassword;
	@Column(name = "ldap_base_dn")
	private String ldapBaseDn;
	@Column(name = "ldap_search_base")
	private String ldapSearchBase;
	@Column(name = "ldap_user_filter")
	private String ldapUserFilter;
	@Column(name = "ldap_object_class")
	private String ldapObjectClass;
	@Column(name = "ldap_attr_user_id")
	private String ldapAttrUserId;
	@Column(name = "ldap_attr_user_name")
	private String ldapAttrUserName;
	@Column(name = "ldap_attr_user_first_name")
	private String ldapAttrUserFirstName;
	@Column(name = "ldap_attr_user_last_name")
	private String ldapAttrUserLastName;
	@Column(name = "ldap_attr_user_mail")
	private String ldapAttrUserMail;
	@Column(name = "ldap_role_base")
	private String ldapRoleBase;
	@Column(name = "ldap_role_search")
	private String ldapRoleSearch;
	@Column(name = "ldap_role_dn")
	private String ldapRoleDn;
	@Column(name = "ldap_group_search_filter")
	private String ldapGroupSearchFilter;

	public String getLdapServer() {
		return ldapServer;
	}

	public int getLdapServerPort() {
		return ldapServerPort;
	}

	public LdapSettings.eLdapEncryption getLdapEncryption() {
		return ldapEncryption;
	}

	public String getLdapProtocol() {
		return ldapProtocol;
	}

	public String getLdapServerDn() {
		return ldapServerDn;
	}

	public String getLdapServerPassword() {
		return ldapServerPassword;
	}

	public String getLdapBaseDn() {
		return ldapBaseDn;
	}

	public String getLdapSearchBase() {
		return ldapSearchBase;
	}

	public String getLdapUserFilter() {
		return ldapUserFilter;
	}

	public String getLdapObjectClass() {
		return ldapObjectClass;
	}

	public String getLdapAttrUserId() {
		return ldapAttrUserId;
	}

	public String getLdapAttrUserName() {
		return ldapAttrUserName;
	}

	public String getLdapAttrUserFirstName() {
		return ldapAttrUserFirstName;
	}

	public String getLdapAttrUserLastName() {
		return ldapAttrUserLastName;
	}

	public String getLdapAttrUserMail() {
		return ldapAttrUserMail;
	}

	public String getLdapRoleBase() {
		return ldapRoleBase;
	}

	public String getLdapRoleSearch() {
		return ldapRoleSearch;
	}

	public String getLdapRoleDn() {
		return ldapRoleDn;
	}

	public String getLdapGroupSearchFilter() {
		return ldapGroupSearchFilter;
	}
}
