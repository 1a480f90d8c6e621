package com.elranix.krest.base;

/**
 * A user as another system (such as LDAP) describes it, before it is matched to a Krest account.
 */
public class SystemUser {

	public enum eAccountType {
		INTERNAL,
		EXTERNAL,
		SYSTEM
	};

	private String userId;
	private String userName;
	private String firstName;
	private String lastName;
	private String email;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
