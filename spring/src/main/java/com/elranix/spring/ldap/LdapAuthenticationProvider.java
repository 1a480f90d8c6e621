package com.elranix.spring.ldap;

import com.elranix.krest.base.LdapSettings;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.manager.dbo.GlamSystemLdap;
import com.elranix.krest.manager.dbo.GlamSystemLdapRole;
import com.elranix.spring.security.KrestUser;
import com.elranix.spring.security.KrestUserService;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.StringValue;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.filter.AndNode;
import org.apache.directory.api.ldap.model.filter.EqualityNode;
import org.apache.directory.api.ldap.model.filter.ExprNode;
import org.apache.directory.api.ldap.model.filter.PresenceNode;
import org.apache.directory.api.ldap.model.filter.SubstringNode;
import org.apache.directory.api.ldap.model.message.AliasDerefMode;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.EntryCursorImpl;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.LdapEncoder;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The Class LdapAuthenticationProvider.
 */
public class LdapAuthenticationProvider implements AuthenticationProvider {
	
	/** The Constant logger. */
	private final static Logger logger = LoggerFactory
			.getLogger(LdapAuthenticationProvider.class);

	/** The generate id. */
	private Boolean generateId = true;

	/**
	 * Gets the generate id.
	 *
	 * @return the generate id
	 */
	public Boolean getGenerateId() {
		return generateId;
	}

	/**
	 * Sets the generate id.
	 *
	 * @param generateId
	 *            the new generate id
	 */
	public void setGenerateId(Boolean generateId) {
		this.generateId = generateId;
	}

	/**
	 * Suspend the account on incorrect password.
	 */
	private Boolean suspendAccount = false;

	public Boolean getSuspendAccount() {
		return suspendAccount;
	}

	public void setSuspendAccount(Boolean suspendAccount) {
		this.suspendAccount = suspendAccount;
	}

	/**
	 * _incorrect password max.
	 */
	private Integer incorrectPasswordMax = 3;

	/**
	 * Gets the incorrect password max. The maximum number of times the
	 * password can be incorrectly supplied before the account is suspended
	 * (suspendAccount = true).
	 *
	 * @return the incorrect password max.
	 */
	public Integer getIncorrectPasswordMax() {
		return this.incorrectPasswordMax;
	}

	/**
	 * Sets the incorrect password max. The maximum number of times the password
	 * can be incorrectly supplied before the account is suspended
	 * (suspendAccount = true).
	 *
	 * @param incorrectPasswordMax the new incorrect password max.
	 */
	public void setIncorrectPasswordMax(Integer incorrectPasswordMax) {
		this.incorrectPasswordMax = incorrectPasswordMax;
	}

	/** The dao ldap settings. */
	private DaoLdapSecuritySettings daoLdapSettings;
	
	private IUserHandler userHandler;
	
	/**
	 * Gets the dao ldap settings.
	 *
	 * @return the dao ldap settings
	 */
	public DaoLdapSecuritySettings getDaoLdapSettings() {
		return daoLdapSettings;
	}

	/**
	 * Sets the dao ldap settings.
	 *
	 * @param daoLdapSettings
	 *            the new dao ldap settings
	 */
	public void setDaoLdapSettings(DaoLdapSecuritySettings daoLdapSettings) {
		this.daoLdapSettings = daoLdapSettings;
	}

	
	public IUserHandler getUserHandler() {
		return userHandler;
	}
	
	public void setUserHandler(IUserHandler handler) {
		this.userHandler = handler;
	}

	private KrestUserService m_userDetailsService;
	
	/**
	 * Gets the user details service.
	 *
	 * @return the user details service
	 */
	public KrestUserService getuserDetailsService() {
		return m_userDetailsService;
	}

	/**
	 * Sets the user details service.
	 *
	 * @param detailsService
	 *            the new user details service
	 */
	public void setuserDetailsService(KrestUserService detailsService) {
		this.m_userDetailsService = detailsService;
	}
	
	private boolean useLdapRoles = true;
	
	/**
	 * Determines whether LDAP should be authoritative for role assignment or not. 
	 * If this is set to false, the roles are retrieved from Krest (assuming that they have been defined 
	 * in Krest) and no additional LDAP search is performed to determine roles.
	 *
	 * @return true, if is use LDAP roles
	 */
	public boolean isUseLdapRoles() {
		return useLdapRoles;
	}

	/**
	 * Sets the use LDAP roles. If this is set to false, the roles are retrieved from 
	 * Krest (assuming that they have been defined in Krest) and no additional LDAP search 
	 * is performed to determine roles.
	 *
	 * @param useLdapRoles
	 *            the new use LDAP roles
	 */
	public void setUseLdapRoles(boolean useLdapRoles) {
		this.useLdapRoles = useLdapRoles;
	}

	private Integer iterationMin = 4000; 
	private Integer iterationMax = 5000;	
	private Boolean rehashingEnabled = false;
	private Long timeout = 60000L;
	private String sslVersion = "";
	private Boolean useKeystore = false;
	private String keystorePassword = null;
	private String keystoreFile = null;
	private String enabledProtocols;
	private String cipherSuites;
	
	public String getEnabledProtocols() {
		return enabledProtocols;
	}

	public void setEnabledProtocols(String enabledProtocols) {
		this.enabledProtocols = enabledProtocols;
	}

	public String getCipherSuites() {
		return cipherSuites;
	}

	public void setCipherSuites(String cipherSuites) {
		this.cipherSuites = cipherSuites;
	}

	/**
	 * Gets the iteration min.
	 *
	 * @return the iteration min
	 */
	public Integer getIterationMin()
	{
		return iterationMin;
	}

	/**
	 * Sets the iteration min.
	 *
	 * @param min the new iteration min
	 */
	public void setIterationMin(Integer min)
	{
		this.iterationMin = min;
	}

	/**
	 * Gets the iteration max.
	 *
	 * @return the iteration max
	 */
	public Integer getIterationMax()
	{
		return iterationMax;
	}
	
	/**
	 * Sets the iteration max.
	 *
	 * @param max the new iteration max
	 */
	public void setIterationMax(Integer max)
	{
		this.iterationMax = max;
	}
	
	/**
	 * Gets the rehashing enabled.
	 *
	 * @return the rehashing enabled
	 */
	public Boolean getRehashingEnabled() {
		return rehashingEnabled;
	}
	
	/**
	 * Sets the rehashing enabled.
	 *
	 * @param rehashingEnabled the new rehashing enabled
	 */
	public void setRehashingEnabled(Boolean rehashingEnabled) {
		this.rehashingEnabled = rehashingEnabled;
	}
	
	/**
	 * Gets the ssl version.
	 *
	 * @return the ssl version
	 */
	public String getSslVersion() {
		return sslVersion;
	}

	/**
	 * Sets the ssl version.
	 *
	 * @param version the new ssl version
	 */
	public void setSslVersion(String version) {
		this.sslVersion = version;
	}

	/**
	 * Gets the use keystore.
	 *
	 * @return the use keystore
	 */
	public Boolean getUseKeystore() {
		return useKeystore;
	}

	/**
	 * Sets the use keystore.
	 *
	 * @param useKeystore the new use keystore
	 */
	public void setUseKeystore(Boolean useKeystore) {
		this.useKeystore = useKeystore;
	}

	/**
	 * Gets the keystore password.
	 *
	 * @return the keystore password
	 */
	public String getKeystorePassword() {
		return keystorePassword;
	}

	/**
	 * Sets the keystore password.
	 *
	 * @param keystorePassword the new keystore password
	 */
	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	/**
	 * Gets the keystore file.
	 *
	 * @return the keystore file
	 */
	public String getKeystoreFile() {
		return keystoreFile;
	}

	/**
	 * Sets the keystore file.
	 *
	 * @param keystoreFile the new keystore file
	 */
	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	/**
	 * Sets the timeout seconds.
	 *
	 * @param seconds the new timeout seconds
	 */
	public void setTimeoutSeconds(int seconds) {
		if (logger.isInfoEnabled())
			logger.info("Setting LDAP timeout to " + seconds + " seconds.");
		timeout = seconds * 1000L;
	}
	
	/**
	 * Gets the timeout seconds.
	 *
	 * @return the timeout seconds
	 */
	public int getTimeoutSeconds() {
		return (int)(timeout / 1000L);
	}

	/**
	 * Setup connection.
	 *
	 * @param ldapSettings the ldap settings
	 * @return the ldap connection
	 */
	public LdapConnection setupConnection(GlamSystemLdap ldapSettings ) {
		LdapConnectionConfig ldapConfig = new LdapConnectionConfig();

		ldapConfig.setLdapHost(ldapSettings.getLdapServer());
		ldapConfig.setLdapPort(ldapSettings.getLdapServerPort());

		if (ldapSettings.getLdapEncryption() == LdapSettings.eLdapEncryption.SSL) {
			if (logger.isDebugEnabled())
				logger.debug("Configured to use SSL");

			ldapConfig.setUseSsl(true);

			if (!sslVersion.isEmpty()) {
				logger.info("Configure SSL Protocol to: [" + sslVersion + "]");
				ldapConfig.setSslProtocol(sslVersion);
			}
			
			if (enabledProtocols != null && enabledProtocols.length() > 0) {
				logger.info("Configured to use the following protocols: [" + enabledProtocols + "]");
				String[] split = enabledProtocols.split(",");
				ldapConfig.setEnabledProtocols(split);
			}
			
			if (cipherSuites != null && cipherSuites.length() > 0) {
				logger.info("Configured to use the following cipher suites: [" + cipherSuites + "]");
				String[] split = cipherSuites.split(",");
				ldapConfig.setEnabledCipherSuites(split);
			}
			
			if (useKeystore) {

				try {
					if (logger.isDebugEnabled())
						logger.debug("Using keystore");
					KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
					FileInputStream fis = new FileInputStream(keystoreFile);
					char[] pwd = keystorePassword.toCharArray();
					ks.load(fis, pwd);

					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
					keyManagerFactory.init(ks, pwd);
					KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
					ldapConfig.setKeyManagers(keyManagers);

				} catch (KeyStoreException ex) {
					logger.error("Keystore error: " + ex);
				} catch (Exception ex) {
					logger.error("Keystore error: " + ex);
				}
			}
		} else if (ldapSettings.getLdapEncryption() == LdapSettings.eLdapEncryption.STARTLS) {
			if (logger.isDebugEnabled())
				logger.debug("Configured to use STARTLS");
			ldapConfig.setUseTls(true);

		} else {
			if (ldapSettings.getLdapProtocol() != null && !ldapSettings.getLdapProtocol().isEmpty()) {
				ldapConfig.setEnabledProtocols(new String[] { ldapSettings.getLdapProtocol() });
			}
		}

		ldapConfig.setTimeout(timeout);
		return new LdapNetworkConnection(ldapConfig);

	}
	
	/**
	 * Builds the search DN.
	 *
	 * @param ldapSettings the ldap settings
	 * @return the string
	 */
	public String buildSearchDN(GlamSystemLdap ldapSettings) {

		StringBuilder systemDn = new StringBuilder();
		systemDn.append(ldapSettings.getLdapSearchBase());
		if (ldapSettings.getLdapSearchBase() != null
				&& !ldapSettings.getLdapSearchBase().endsWith(",")) {
			systemDn.append(",");
		}
		systemDn.append(ldapSettings.getLdapBaseDn());

		if (logger.isDebugEnabled())
			logger.debug("LDAP DN: " + systemDn.toString());
		return systemDn.toString();
	}
	
	/**
	 * Builds the user search string.
	 *
	 * @param username the username
	 * @param ldapSettings the ldap settings
	 * @return the string
	 */
	public String buildUserSearchString(String username, GlamSystemLdap ldapSettings) {

		String attrUid = ldapSettings.getLdapAttrUserId() == null ? "uid" : ldapSettings.getLdapAttrUserId();

		if (ldapSettings.getLdapObjectClass() != null && ldapSettings.getLdapObjectClass().isEmpty()) {
			
		} else {

		}

		String findUser = "(&(objectclass=*)(" + attrUid + "=" + username + "))";

		if (username != null && !username.isEmpty()) {
			findUser = "(&(objectclass=*)(" + attrUid + "=" + LdapEncoder.filterEncode(username) + "))";
		} else {
			findUser = "(objectclass=*)";
		}

		return findUser;
	}

	/**
	 * Builds the user search request custom filter.
	 *
	 * @param username the username
	 * @param ldapSettings the ldap settings
	 * @return the search request
	 * @throws LdapException the ldap invalid dn exception, or a user filter that cannot be parsed
	 */
	public SearchRequest buildUserSearchRequestCustomFilter(String username,GlamSystemLdap ldapSettings) throws LdapException {
		String attrUid = ldapSettings.getLdapAttrUserId() == null ? "uid" : ldapSettings.getLdapAttrUserId();
		SearchRequest sr = new SearchRequestImpl();
		sr.setBase(new Dn(new String[]{ buildSearchDN(ldapSettings)}));

		String userSearch = ldapSettings.getLdapUserFilter() == null
				? "(&(uid=$uid)(objectClass=person))"
				: ldapSettings.getLdapUserFilter();

		// TODO: Add a $email replacement too
		try {
			if (userSearch.contains("$uid")) {
				userSearch = userSearch.replace("$uid", LdapEncoder.filterEncode(username));
			}

			
			sr.setFilter(userSearch);

		} catch (LdapException ex) {
			logger.error("Could not parse user search filter. ");
			ex.printStackTrace();
			throw ex;
		}
		
		sr.setScope(SearchScope.ONELEVEL);
		sr.addAttributes("*");
		sr.setDerefAliases(AliasDerefMode.DEREF_ALWAYS);

		return sr;

	}
	
	/**
	 * Builds the user search request.
	 *
	 * @param username the username
	 * @param ldapSettings the ldap settings
	 * @return the search request
	 * @throws LdapInvalidDnException the ldap invalid dn exception
	 */
	public SearchRequest buildUserSearchRequest(String username,GlamSystemLdap ldapSettings) throws LdapInvalidDnException {
		SearchRequest sr = new SearchRequestImpl();
		String attrUid = ldapSettings.getLdapAttrUserId() == null ? "uid" : ldapSettings.getLdapAttrUserId();

		// We may add more than one filter
		List<ExprNode> nodes = new ArrayList<ExprNode>();
		
		/*
		 * Apply a filter on objectClass if it's line filled out. E.g.
		 * (objectClass=person)
		 * 
		 * But, if objectClass isn't filled out, then we have a presence
		 * filter. E.g. (objectClass=*)
		 */
		ExprNode objectClass = null;

		if (ldapSettings.getLdapObjectClass() != null
				&& !ldapSettings.getLdapObjectClass().isEmpty()) {
			StringValue sv = new StringValue(ldapSettings.getLdapObjectClass());
			objectClass = new EqualityNode("objectclass", sv);
		} else {
			objectClass = new PresenceNode("objectclass");
		}

		nodes.add(objectClass);
		
		/*
		 * Apply a filter based on what the user has entered (username)
		 * 
		 * TODO: User ID & email address logins
		 */
		if (username != null && !username.isEmpty()) {
			StringValue sv = new StringValue(username);
			nodes.add ( new EqualityNode(attrUid, sv));		
		
		}
		/*
		 * Apply any user defined filters specified in at Glam.
		 * 
		 * TODO: Allow $username & $passowrd substitution
		 * 
		 * E.g. A user defined filter might look like: $username=*
		 * 
		 */

		if (ldapSettings.getLdapUserFilter() != null && !ldapSettings.getLdapUserFilter().isEmpty()) {
			nodes.add( new SubstringNode(ldapSettings.getLdapUserFilter()));
		}
		
		if (nodes.size() <= 1) {
			// If we've only got one filter then we don't need a group
			sr.setFilter(objectClass);
		} else {
			AndNode andNode = new AndNode();
			for (ExprNode n : nodes) {
				andNode.addNode(n);
			}
			sr.setFilter(andNode);
		}
		
		sr.setBase(new Dn(new String[]{ buildSearchDN(ldapSettings)}));
		sr.setScope(SearchScope.ONELEVEL);
		sr.addAttributes("*");
			
		// Will dereference aliases in the result.
		sr.setDerefAliases(AliasDerefMode.DEREF_ALWAYS);

		return sr;

	}
	
	/**
	 * Gets the field.
	 *
	 * @param entry the entry
	 * @param defaultAttribute the default attribute
	 * @param configuredAttribute the configured attribute
	 * @return the field
	 */
	public String getStringAttribute(Entry entry, String defaultAttribute, String configuredAttribute) {
		String attrField = defaultAttribute;
		if (StringUtils.isNotEmpty(configuredAttribute)) {
			attrField = configuredAttribute;			
		}

		Attribute attribute = entry.get(attrField);
		if (attribute != null) {
			try {
				return attribute.getString();
			} catch (LdapInvalidAttributeValueException ex) {
				logger.error("Attribute for " + attribute.getId() + " was not a String!");
			}
		}
		
		return null;		
	}
		
	/**
	 * Creates the user.
	 *
	 * @param entry the entry
	 * @param ldapSettings the ldap settings
	 * @return the SystemUser
	 */
	public SystemUser createUser(Entry entry, GlamSystemLdap ldapSettings) {
		
		SystemUser glamUser = new SystemUser();
		String firstName = null;
		String lastName = null;
		String email = null;
		String username = null;
		
		firstName = getStringAttribute(entry, "givenName", ldapSettings.getLdapAttrUserFirstName());
		lastName  = getStringAttribute(entry, "sn", ldapSettings.getLdapAttrUserLastName());
		email  = getStringAttribute(entry, "mail", ldapSettings.getLdapAttrUserMail());
		username  = getStringAttribute(entry, "uid", ldapSettings.getLdapAttrUserId());
		
		glamUser.setFirstName(firstName);
		glamUser.setLastName(lastName);
		glamUser.setEmail(email);
		glamUser.setUserName(username);
		
		return glamUser;
	}
	
	/**
	 * Builds the role search DN.
	 *
	 * @param ldapSettings the ldap settings
	 * @return the string
	 */
	public String buildRoleSearchDN(GlamSystemLdap ldapSettings) {

		StringBuilder systemDn = new StringBuilder();
		systemDn.append(ldapSettings.getLdapRoleSearch());
		if (ldapSettings.getLdapRoleSearch() != null
				&& !ldapSettings.getLdapRoleSearch().endsWith(",")) {
			systemDn.append(",");
		}
		systemDn.append(ldapSettings.getLdapRoleBase());

		if (logger.isDebugEnabled())
			logger.debug("LDAP Role DN: " + systemDn.toString());
		return systemDn.toString();
	}
	
	/**
	 * Build role search.
	 *
	 * @param ldapSettings the ldap settings
	 * @param uid the user id
	 * @param dn the dn
	 * @return the search request
	 * @throws LdapInvalidDnException the ldap invalid dn exception
	 */
	public SearchRequest buildRoleSearch(GlamSystemLdap ldapSettings, String uid, String dn) throws LdapInvalidDnException {
		SearchRequest sr = new SearchRequestImpl();
		sr.setBase(new Dn(new String[]{ buildRoleSearchDN(ldapSettings)}));
		
		String roleSearch = ldapSettings.getLdapGroupSearchFilter() == null
				? "(&(cn=*)(memberUid=$uid))"
				: ldapSettings.getLdapGroupSearchFilter();

		// TODO: Add a $email replacement too
		try {
			
			if (roleSearch.contains("$uid")) {
				roleSearch = roleSearch.replace("$uid", uid);
			} else if (roleSearch.contains("$dn")) {
				String escapedDN = LdapEncoder.filterEncode(dn);
				roleSearch = roleSearch.replace("$dn", escapedDN);
			}
						
			sr.setFilter(roleSearch);

		} catch (LdapException ex) {
			logger.error("Could not parse filter specified for roles. ");
			ex.printStackTrace();
		}
		
		sr.setScope(SearchScope.ONELEVEL);
		sr.addAttributes("*");
		sr.setDerefAliases(AliasDerefMode.DEREF_ALWAYS);
		
		return sr;
	}
		
	private String[] getUserRoles() {
		
		SearchRequest sr = new SearchRequestImpl();

		
		return null;
		
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.security.authentication.AuthenticationProvider#
	 * authenticate
	 * (org.springframework.security.core.Authentication)
	 */

	/**
	 * Authenticate.
	 *
	 * @param authentication the authentication request
	 * @return the authentication
	 * @throws AuthenticationException the authentication exception
	 */
	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {

		LdapConnection systemLdapConnection = null;
		EntryCursorImpl impl = null;
		SearchRequest filterRequest;
		GlamSystemLdap ldapSettings = daoLdapSettings.getLdapSettings();
		
		if (ldapSettings == null) {
			logger.warn("No LDAP settings defined.");
			return null;
		}

		/*
		 * User entered credentials
		 */
		UsernamePasswordAuthenticationToken auth = (UsernamePasswordAuthenticationToken) authentication;
		String username = String.valueOf(auth.getPrincipal());
		String password = String.valueOf(auth.getCredentials());

		if (StringUtils.isEmpty(password)) {
			logger.error("Could not authenticate |" + username + "| against LDAP: no password supplied.");
			return null;
		}

		systemLdapConnection = setupConnection(ldapSettings);

		buildSearchDN(ldapSettings);

		try {

			systemLdapConnection.bind(ldapSettings.getLdapServerDn(),
					ldapSettings.getLdapServerPassword());

			filterRequest = buildUserSearchRequestCustomFilter(username, ldapSettings);

			impl = new EntryCursorImpl(systemLdapConnection.search(filterRequest));

			try {

				while (impl.next()) {
					Entry entry = impl.get();
					Dn dnAttribute = entry.getDn();
					if (dnAttribute == null) {

						logger.warn("'dn' attribute was null");

					} else {

						String userDn = dnAttribute.toString();

						if (logger.isDebugEnabled())
							logger.debug("User CN: " + userDn);

						SystemUser glamUser = createUser(entry, ldapSettings);

						/*
						 * Attempt to bind as the authenticated user.
						 */
						try {
							
							systemLdapConnection.bind(dnAttribute, password);

							// At this point we've established the user is OK, 
							// so we may now generate the glam user id.

							if (logger.isDebugEnabled())
								logger.debug("User authentication worked!");
							
							List<GrantedAuthority> userRoles = new ArrayList<GrantedAuthority>();
							
							KrestUserService.SupplementaryInfo additionalInfo = m_userDetailsService.createOrRetrieveDetails(glamUser, generateId);
							if (additionalInfo == null) {
								logger.error("Could not create base Glam user for " + username);
								return null;
							}
							
							String userId = additionalInfo.getUserId();
							glamUser.setUserId(userId);
												
							// Use Glams roles instead
							if (!useLdapRoles) {
								// Use local Glam defined roles rather than ldap defined roles
								
								if (logger.isDebugEnabled())
									logger.debug("Using Glam defined roles instead of LDAP roles.");
								
								if (additionalInfo.isCreated()) {
									if (logger.isInfoEnabled())
										logger.info("Creating new user with Approver role");
									
									// Hook / trigger to handle newly created user
									List<GrantedAuthority> newUserRoles = new ArrayList<GrantedAuthority>();
									newUserRoles.add(new GrantedAuthorityImpl("GLAM_NOC"));
									if (userHandler != null) {
										userHandler.handleUser(glamUser, newUserRoles);
									}
								}

								// Load all of the user's roles
								UserDetails sysDetails = m_userDetailsService.loadUserByUsername(username);
								if (sysDetails != null && sysDetails.getAuthorities() != null) {
									
									Iterator<GrantedAuthority> it = sysDetails.getAuthorities().iterator();
									while (it.hasNext()) {
										GrantedAuthority glamRole = it.next();
										if (logger.isDebugEnabled())
											logger.debug("Adding Glam Role: " + glamRole.getAuthority());
										userRoles.add(glamRole);
									}
								}

								boolean accountActive = true;
								
								if (suspendAccount) {
									if (!additionalInfo.isActive()) {
										throw new DisabledException("User account disabled for ", userDn);
									} else
										accountActive = additionalInfo.isActive();
								}
								
								KrestUser userDetails = new KrestUser(userId, glamUser.getUserName(), "",
										accountActive, true, true, true, userRoles);
								
								UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(
										userDetails, null, userDetails.getAuthorities());
								return authToken;
								
							} else {
								
								if (logger.isDebugEnabled())
									logger.debug("Handle login request. ID: |" + userId +
											"| Firstname: |" + glamUser.getFirstName() + "|, Lastname: |"  + glamUser.getLastName() + "|. UID=" + glamUser.getUserName());	

								SearchRequest roleSearchRequest = buildRoleSearch(ldapSettings, glamUser.getUserName(), userDn);

								systemLdapConnection
										.bind(ldapSettings.getLdapServerDn(),
												ldapSettings.getLdapServerPassword());

								EntryCursorImpl roleImpl = new EntryCursorImpl(systemLdapConnection.search(roleSearchRequest));

								try {
									
									List<GlamSystemLdapRole> ldapGlamRoles = daoLdapSettings.getLdapRoles();

									while (roleImpl.next()) {
										Entry roleEntry = roleImpl.get();
										Dn roleDN = roleEntry.getDn();
										
										if (roleDN == null) {

											logger.warn("'dn' attribute was null");

										} else {

											String roleString = roleDN.toString();
											if (logger.isDebugEnabled())
												logger.debug("Role CN: " + roleString);
											
											String roleName = getStringAttribute(roleEntry, "cn", ldapSettings.getLdapRoleDn());
											
											for (GlamSystemLdapRole glamLdapRole : ldapGlamRoles) {
												
												// TODO: IMPROVEMENT : Add switch for point based roles or direct matching on roles!
												
												if (glamLdapRole.getIncludeBaseDN() != null && glamLdapRole.getIncludeBaseDN()) {
													// If the returned DN is the same as the configured DN 
													// then apply the role from Glam's settings
													// Otherwise the returned DN does not match the configured DN
													// so continue looking for a match
													if (StringUtils.equals(roleString, glamLdapRole.getRoleDN())) {
														if (logger.isDebugEnabled())
															logger.debug("Full role DN: " + roleString + " matched to " + glamLdapRole.getGlamRole());
														userRoles.add(new GrantedAuthorityImpl(glamLdapRole.getGlamRole()));
													}
													
												} else {
													// If we're only interest in the base selector of the returned result
													// i.e. most common case will be where the attribute "CN" was requested 
													// from the remote server for comparison
													if (StringUtils.equals(roleName, glamLdapRole.getRoleDN())) {
														if (logger.isDebugEnabled())
															logger.debug("Role name: " + roleName + " matched to " + glamLdapRole.getGlamRole());
														userRoles.add(new GrantedAuthorityImpl(glamLdapRole.getGlamRole()));
													}												
												}
											}
										}
									}

									/*
									 * Hook / trigger to handle user.
									 */

									if (userHandler != null) {
										userHandler.handleUser(glamUser, userRoles);
									}
									
									/**
									 * If we're applying password suspension then 
									 * check the user is active. If they're not active, then 
									 * raise a "DisabledException".
									 */
									boolean accountActive = true;
									
									if (suspendAccount) {
										if (!additionalInfo.isActive()) {
											throw new DisabledException("User account disabled for ", userDn);
										} else
											accountActive = additionalInfo.isActive();
									}
			
									/*
									 * Build Glam user and send it back.
									 */
									KrestUser userDetails = new KrestUser(userId, glamUser.getUserName(), "",
											accountActive, true, true, true, userRoles);
									UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(
											userDetails, null, userDetails.getAuthorities());
									
		
									return authToken;

								} catch (LdapException ex) {
									logger.error("Could not retrieve user roles for [" + userDn + "]");
									ex.printStackTrace();
								} catch (CursorException ex) {
									logger.error("Error using result cursor. " + ex.getMessage());
									ex.printStackTrace();
								} catch (DisabledException ex) {
									logger.error("Account is disabled. " + ex.getMessage());
									ex.printStackTrace();
									throw ex;
								} catch (Exception ex) {
									logger.error("General exception while determining user and user's roles. " + ex.getMessage());
									ex.printStackTrace();
								}							
							}						

						} catch (LdapAuthenticationException ex) {
							logger.error("Could not authenticate |" + username + "| against LDAP.");
							ex.printStackTrace();
							if (suspendAccount && glamUser != null) {
								m_userDetailsService.incorrectPasswordByUsername(glamUser.getUserName(), incorrectPasswordMax);
							}
						} catch (LdapException ex) {
							logger.error("General LDAP exception when logging in user " + username + ". " + ex);
							ex.printStackTrace();
						}

					}
				}

				return null;

			} catch (LdapException ex) {
				logger.error("General LDAP exception when logging in Glam System account" + "on AD. " + username + ". " + ex);
				ex.printStackTrace();
				return null;
			} catch (CursorException ex) {
				logger.error("Cursor exception: " + ex);
				return null;
			} catch (DisabledException ex) {
				throw ex;
			} catch (Exception ex) {
				logger.error("General exception when authenticating: " + ex);
				ex.printStackTrace();
				return null;
			} finally {
				systemLdapConnection.unBind();
			}

		} catch (LdapException ex) {
			logger.error("System bind handler: " + ex);
			ex.printStackTrace();
			return null;
		} finally {
			try {

				if (systemLdapConnection.isConnected()) {
					systemLdapConnection.close();
				}
			} catch (IOException ex) {
				logger.error("Could not close Glam LDAP credentials: " + ex);
			}
		}
	}

	/**
	 * Supports.
	 *
	 * @param type the type
	 * @return true, if successful
	 */
	public boolean supports(Class<? extends Object> type) {
		return (UsernamePasswordAuthenticationToken.class
				.isAssignableFrom(type));
	}
}
