package com.elranix.spring.security;

/**
 * A PBKDF2 password hash with the salt and iteration count it was made with, both as hex text.
 */
public class PasswordHashDetails {

	private String salt;
	private String hash;
	private int iterations;

	public PasswordHashDetails(String salt, String hash) {
		this.salt = salt;
		this.hash = hash;
	}

	public String getSalt() {
		return salt;
	}

	public String getHash() {
		return hash;
	}

	public int getIterations() {
		return iterations;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}
}
