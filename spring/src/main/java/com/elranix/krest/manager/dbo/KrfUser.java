/*
 * Maps krf_user rows to an account holding its login name, password material, hashing iteration
 * count, account type, active and deleted flags, names, contact email, failed-login count and last
 * login time. Hibernate reads and writes the private fields directly because the annotations sit
 * on the fields, so getters and setters exist only where other code uses them. The id is a string
 * that must be assigned before saving, because no generator is declared.
 */
package com.elranix.krest.manager.dbo;

import com.elranix.krest.base.SystemUser;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A Krest user account: login name, stored password or PBKDF2 hash, and account state.
 */
@Entity
@Table(name = "krf_user")
public class KrfUser implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "usr_id")
	private String usrId;
	@Column(name = "usr_username")
	private String usrUsername;
	@Column(name = "usr_password")
	private String usrPassword;
	@Column(name = "usr_password_seed")
	private String usrPasswordSeed;
	/**
	 * As a primitive int it cannot hold a NULL column, and a newly built object starts at 0.
	 */
	@Column(name = "usr_iteration")
	private int usrIteration;
	/**
	 * A boxed Boolean, so it can be null as well as true or false; check for null before unboxing
	 * it.
	 */
	@Column(name = "password_secured")
	private Boolean passwordSecured;
	/**
	 * Stored by constant name, such as INTERNAL, so renaming a SystemUser.eAccountType constant
	 * would break existing rows.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "account_type")
	private SystemUser.eAccountType accountType;
	@Column(name = "usr_is_active")
	private Boolean usrIsActive;
	@Column(name = "is_deleted")
	private Boolean isDeleted;
	@Column(name = "usr_firstname")
	private String usrFirstname;
	@Column(name = "usr_lastname")
	private String usrLastname;
	@Column(name = "usr_contact_email")
	private String usrContactEmail;
	/**
	 * Boxed, so a row can hold null here rather than zero; code that counts upward must handle
	 * that case.
	 */
	@Column(name = "usr_password_incorrect_count")
	private Integer usrPasswordIncorrectCount;
	/**
	 * TIMESTAMP keeps both the date and the time of day in the column.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "usr_last_login")
	private Date usrLastLogin;

	public String getUsrId() {
		return usrId;
	}

	/**
	 * Writes usrId; there is no setter named setUsrId.
	 */
	public void setId(String usrId) {
		this.usrId = usrId;
	}

	public void setUsrUsername(String usrUsername) {
		this.usrUsername = usrUsername;
	}

	public String getUsrPassword() {
		return usrPassword;
	}

	public void setUsrPassword(String usrPassword) {
		this.usrPassword = usrPassword;
	}

	public String getUsrPasswordSeed() {
		return usrPasswordSeed;
	}

	public void setUsrPasswordSeed(String usrPasswordSeed) {
		this.usrPasswordSeed = usrPasswordSeed;
	}

	public int getUsrIteration() {
		return usrIteration;
	}

	public void setUsrIteration(int usrIteration) {
		this.usrIteration = usrIteration;
	}

	public Boolean getPasswordSecured() {
		return passwordSecured;
	}

	public SystemUser.eAccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(SystemUser.eAccountType accountType) {
		this.accountType = accountType;
	}

	public Boolean getUsrIsActive() {
		return usrIsActive;
	}

	public void setUsrIsActive(Boolean usrIsActive) {
		this.usrIsActive = usrIsActive;
	}

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setUsrFirstname(String usrFirstname) {
		this.usrFirstname = usrFirstname;
	}

	public void setUsrLastname(String usrLastname) {
		this.usrLastname = usrLastname;
	}

	public void setUsrContactEmail(String usrContactEmail) {
		this.usrContactEmail = usrContactEmail;
	}

	public Integer getUsrPasswordIncorrectCount() {
		return usrPasswordIncorrectCount;
	}

	public void setUsrPasswordIncorrectCount(Integer usrPasswordIncorrectCount) {
		this.usrPasswordIncorrectCount = usrPasswordIncorrectCount;
	}

	public void setUsrLastLogin(Date usrLastLogin) {
		this.usrLastLogin = usrLastLogin;
	}

	/**
	 * Makes the account inactive, which disables its login.
	 */
	public void invalidate() {
		// Only the active flag changes; isDeleted and the failed-login count keep their values.
		usrIsActive = false;
	}
}
