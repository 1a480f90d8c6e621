package com.elranix.krest.base;

/**
 * Values of the LDAP settings.
 */
public class LdapSettings {

	/**
	 * How the connection to the LDAP server is protected.
	 */
	public enum eLdapEncryption {
		NONE,
		SSL,
		STARTLS
	};
}
