/*
 * Extends Spring Security's User with a database user id, password-hash details (hash, salt,
 * iteration count, secured flag) and an account type. KrestUserService builds instances in
 * loadUserByUsername: it passes the id, username, stored password and authorities to the
 * constructor, then fills salt, iteration, secured flag and account type through setters.
 */
package com.elranix.spring.security;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class KrestUser extends User implements Serializable {

	private static final long serialVersionUID = 201310150759L;
	
	/**
	 * Database id of the user, set only in the constructor and kept apart from the login username
	 * that User holds.
	 */
	private String m_UserId;
	private String m_HashPwd;
	private String salt;
	private int iteration;
	/**
	 * Boxed so it can carry a null straight from the user record.
	 */
	private Boolean passwordSecured;
	private eAccountType accountType;
	
	public enum eAccountType {
		INTERNAL,
		EXTERNAL,
		SYSTEM
	};
	
	
	public eAccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(eAccountType accountType) {
		this.accountType = accountType;
	}

	public KrestUser(String userId, String username, String password,
			boolean enabled, boolean accountNonExpired,
			boolean credentialsNonExpired, boolean accountNonLocked,
			Collection<? extends GrantedAuthority> authorities) {
		super(username, password, enabled, accountNonExpired,
				credentialsNonExpired, accountNonLocked, authorities);
		
		m_UserId = userId;
	}

	public String getHashPwd() { return m_HashPwd; }
	public void setHashPwd( String m_HashPwd ) { this.m_HashPwd = m_HashPwd; }

	public Boolean getPasswordSecured() { return passwordSecured; }
	public void setPasswordSecured( Boolean value ) { passwordSecured = value; }

	public void clearPassword() {
	}
	
	public String getUserId() { return m_UserId; }
    public String getSalt() { return salt; }
    public void setSalt(String salt) { this.salt = salt; }
    public int getIteration() { return iteration; }
    public void setIteration(int iteration) { this.iteration = iteration; }

    /**
     * Two instances are equal only when both have non-null, equal user ids and non-null, equal
     * usernames. Password, hash fields and authorities are not compared, so an instance whose id
     * or username is null equals no instance.
     */
    public boolean equals( Object rhs ) {
    	if ( !(rhs instanceof KrestUser) ) {
    		return false;
    	} else {
    		KrestUser user = (KrestUser)rhs;
    		if ( user.getUserId() != null && m_UserId != null && 
    			 user.getUserId().equals( m_UserId ) &&
    			 user.getUsername() != null && this.getUsername() != null &&
    			 user.getUsername().equals( this.getUsername() )) {
	    		return true;
	    	} else
	    		return false;
    	}
    }
}
