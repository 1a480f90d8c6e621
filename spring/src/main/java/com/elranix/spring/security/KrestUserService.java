/*
 * Reads and updates user records through Hibernate for Spring Security login. loadUserByUsername
 * turns a stored user that is not flagged deleted into a KrestUser. Its authorities combine system
 * role names and application role names, each fetched through a DAO given this service's session
 * factory, and the other lookups reuse parts of that path. createOrRetrieveDetails returns the id,
 * active state and account type for a username, and inserts an external user when none exists. The
 * four update methods each open their own session, load one user, change password or login fields
 * and commit, rolling back on HibernateException; setSessionFactory must be called first.
 */
package com.elranix.spring.security;

import com.elranix.krest.base.SystemUser;
import com.elranix.krest.dao.BaseUserDao;
import com.elranix.krest.dao.KrfUserRoleDao;
import com.elranix.krest.dao.UserApplicationDao;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserRole;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class KrestUserService implements UserDetailsService {
	
	
	/**
	 * Result of createOrRetrieveDetails; created is true only when that call inserted a new user
	 * row.
	 */
	public static final class SupplementaryInfo {
		
		private String userId;
		private boolean active;
		private KrestUser.eAccountType accountType;
		private boolean created = false;
		
		public SupplementaryInfo(String userId, boolean active, KrestUser.eAccountType accountType) {
			this.userId = userId;
			this.active = active;
			this.accountType = accountType;
		}
		
		public boolean isActive() {
			return active;
		}
		public void setActive(boolean active) {
			this.active = active;
		}
		public KrestUser.eAccountType getAccountType() {
			return accountType;
		}
		public void setAccountType(KrestUser.eAccountType accountType) {
			this.accountType = accountType;
		}
		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
		
		public boolean isCreated() {
			return created;
		}

		public void setCreated(boolean created) {
			this.created = created;
		}
	}
	
	private static final Logger logger = LoggerFactory.getLogger(KrestUserService.class);
	/**
	 * Shared by every DAO built in this class and by the sessions opened directly. Each method
	 * opens and closes its own session or DAOs, so no session state is kept between calls.
	 */
	protected SessionFactory sessionFactory = null;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	

	@Override
	public UserDetails loadUserByUsername(String username)
			throws UsernameNotFoundException, DataAccessException {
		
		if ( logger.isDebugEnabled() )
			logger.debug( "Retrieving user details for: " + username );
		
		KrestUser userDetails = null;
		BaseUserDao daoBaseUser = new BaseUserDao();
		daoBaseUser.setSessionFactory(sessionFactory);
		KrfUser user = daoBaseUser.findByUsername(username);
		// A null deleted flag counts as not deleted. A missing or deleted user leaves userDetails
		// null, and null is what the method then returns.
		if ( user != null && (user.getIsDeleted() == null || user.getIsDeleted() == false)  ) {
			
			if ( logger.isDebugEnabled() )
				logger.debug( "User found, retrieving roles..." );
			 
			//Get all system roles for the user:
			List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
			
			// System role names go into the list first, then application role names. ArrayList
			// keeps duplicates, so a name held both ways appears twice.
			KrfUserRoleDao daoSysRole = new KrfUserRoleDao();
			daoSysRole.setSessionFactory( sessionFactory );
			List<KrfUserRole> userRoles = daoSysRole.findForUserId(user.getUsrId());
			if ( userRoles != null ) {
				for ( KrfUserRole role : userRoles ) {
					if ( logger.isDebugEnabled() )
						logger.debug( "System role: " + role.getRole().getRoleName()  );
					
					authorities.add( new GrantedAuthorityImpl(role.getRole().getRoleName()  ));
				}
			}
			
			
			UserApplicationDao daoUserAppRoles = new UserApplicationDao();
			daoUserAppRoles.setSessionFactory( sessionFactory );
			List<KrfUserApplication> userAppRoles = daoUserAppRoles.findForUserId(user.getUsrId());
			if ( userAppRoles != null ) {
				for ( KrfUserApplication appRole : userAppRoles ) {
					if ( logger.isDebugEnabled() )
						logger.debug( "Application role: " + appRole.getAppRoleId().getAppRoleName()  );
					
					authorities.add( new GrantedAuthorityImpl(appRole.getAppRoleId().getAppRoleName()  ));
				}
			}
			
			// Only the enabled flag comes from the record, and a null active flag counts as
			// active. The three non-expired and non-locked flags passed below are always true.
			boolean active = (user.getUsrIsActive() == null) ? true : user.getUsrIsActive().booleanValue();
			// Spring's User constructor rejects a null password, so a user with no stored password
			// gets a random UUID string instead.
			userDetails = new KrestUser( user.getUsrId(), username, (user.getUsrPassword() == null ? UUID.randomUUID().toString() : user.getUsrPassword()), active, true, true, true, authorities );
			userDetails.setSalt( user.getUsrPasswordSeed() );
			userDetails.setIteration( user.getUsrIteration() );
			userDetails.setPasswordSecured( user.getPasswordSecured() );
			
			// SYSTEM and EXTERNAL map by name onto KrestUser's enum; every other stored type
			// becomes INTERNAL.
			switch ( user.getAccountType() ) {
			case SYSTEM:
				userDetails.setAccountType( KrestUser.eAccountType.SYSTEM );
				break;
			case EXTERNAL:
				userDetails.setAccountType( KrestUser.eAccountType.EXTERNAL );
				break;
			default:
				userDetails.setAccountType( KrestUser.eAccountType.INTERNAL );
					
			}
			
			
		}
		
		return userDetails;
	}
	
	/**
	 * Gathers roles the same way loadUserByUsername does, but by user id, without checking that
	 * the user exists or is not deleted. An id with no roles yields an empty list.
	 */
	public List<GrantedAuthority> getRolesForUserId( String id ) {

		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		
		KrfUserRoleDao daoSysRole = new KrfUserRoleDao();
		daoSysRole.setSessionFactory( sessionFactory );
		List<KrfUserRole> userRoles = daoSysRole.findForUserId(id);
		if ( userRoles != null ) {
			for ( KrfUserRole role : userRoles ) {
				if ( logger.isDebugEnabled() )
					logger.debug( "System role: " + role.getRole().getRoleName()  );
				
				authorities.add( new GrantedAuthorityImpl(role.getRole().getRoleName()  ));
			}
		}
		
		UserApplicationDao daoUserAppRoles = new UserApplicationDao();
		daoUserAppRoles.setSessionFactory( sessionFactory );
		List<KrfUserApplication> userAppRoles = daoUserAppRoles.findForUserId(id);
		if ( userAppRoles != null ) {
			for ( KrfUserApplication appRole : userAppRoles ) {
				if ( logger.isDebugEnabled() )
					logger.debug( "Application role: " + appRole.getAppRoleId().getAppRoleName()  );
				
				authorities.add( new GrantedAuthorityImpl(appRole.getAppRoleId().getAppRoleName()  ));
			}
		}
		
		return authorities;
	}
	
	/**
	 * Returns application role names only, with no system roles. A missing or deleted user gives
	 * an empty list rather than an exception.
	 */
	public List<GrantedAuthority> findUserApplicationRolesByUsername( String username ) throws UsernameNotFoundException, DataAccessException {
		
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		
		if ( logger.isDebugEnabled() )
			logger.debug( "Retrieving user details for: " + username );
		
		BaseUserDao daoBaseUser = new BaseUserDao();
		daoBaseUser.setSessionFactory(sessionFactory);
		KrfUser user = daoBaseUser.findByUsername(username);
		if ( user != null && (user.getIsDeleted() == null || user.getIsDeleted() == false)  ) {
			
			if ( logger.isDebugEnabled() )
				logger.debug( "User found, retrieving roles..." );
			
			UserApplicationDao daoUserAppRoles = new UserApplicationDao();
			daoUserAppRoles.setSessionFactory( sessionFactory );
			List<KrfUserApplication> userAppRoles = daoUserAppRoles.findForUserId(user.getUsrId());
			if ( userAppRoles != null ) {
				for ( KrfUserApplication appRole : userAppRoles ) {
					if ( logger.isDebugEnabled() )
						logger.debug( "Application role: " + appRole.getAppRoleId().getAppRoleName()  );
					
					authorities.add( new GrantedAuthorityImpl(appRole.getAppRoleId().getAppRoleName()  ));
				}
			}
			
		}
		
		return authorities;
	}
	
	
	
	/**
	 * Returns the database id for the username, or null when the user is missing or flagged
	 * deleted.
	 */
	public String getUserIdByUsername( String username ) throws UsernameNotFoundException, DataAccessException {
		
		if ( logger.isDebugEnabled() )
			logger.debug( "Retrieving userId details for: " + username );
		
		BaseUserDao daoBaseUser = new BaseUserDao();
		daoBaseUser.setSessionFactory(sessionFactory);
		KrfUser user = daoBaseUser.findByUsername(username);
		if ( user != null && (user.getIsDeleted() == null || user.getIsDeleted() == false) ) {
			return user.getUsrId();
		}
		
		return null;
	}
	
	
	/**
	 * Unlike the lookups above, this username query ignores the deleted flag, so a deleted user
	 * still yields details. uniqueResult throws when several rows share the username; that
	 * HibernateException is caught and the method returns null, as it does for any other Hibernate
	 * failure.
	 */
	public SupplementaryInfo createOrRetrieveDetails( SystemUser user, boolean generateId ) throws UsernameNotFoundException, DataAccessException {
		
		if ( logger.isDebugEnabled() )
			logger.debug( "Retrieving user details for: " + user.getUserName() );
		
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			KrfUser baseUser = (KrfUser)s.createCriteria(KrfUser.class)
										 .add( Expression.eq("usrUsername", user.getUserName()))
										 .uniqueResult();
			
			if ( baseUser != null ) {
				if ( logger.isDebugEnabled() )
					logger.debug( "Glam user found for " + user.getUserName() + " with ID " + baseUser.getUsrId() );
				
				boolean active = (baseUser.getUsrIsActive() == null) ? true : baseUser.getUsrIsActive().booleanValue();
				// The switch below always replaces this starting value, and its default gives
				// INTERNAL.
				KrestUser.eAccountType accountType = KrestUser.eAccountType.EXTERNAL;

				switch ( baseUser.getAccountType() ) {
				case SYSTEM:
					accountType = KrestUser.eAccountType.SYSTEM;
					break;
				case EXTERNAL:
					accountType = KrestUser.eAccountType.EXTERNAL;
					break;
				default:
					accountType = KrestUser.eAccountType.INTERNAL;
						
				}
				
				return new SupplementaryInfo(baseUser.getUsrId(), active, accountType );
			} else {
				if ( logger.isDebugEnabled() ) logger.debug( "Need to create Glam user for " + user.getUserName() );
				
				// A transaction is opened only on this insert branch; the read above runs outside
				// one.
				s.beginTransaction();
				
				BaseUserDao daoBaseUser = new BaseUserDao();
				baseUser = new KrfUser();
				// The id is a generated GUID when generateId is set. Otherwise it is the caller's
				// user id, falling back to the username when that id is null or empty; for
				// example, user id "" with username "jdoe" stores the id "jdoe".
				if (generateId) {
					baseUser.setId( daoBaseUser.generateGUID() );
				} else if ((user.getUserId() == null) || user.getUserId().isEmpty()) {
					baseUser.setId(user.getUserName());
				} else {
					baseUser.setId(user.getUserId());
				}
				baseUser.setUsrIsActive(true);
				baseUser.setAccountType(SystemUser.eAccountType.EXTERNAL);
				baseUser.setIsDeleted(false);
				baseUser.setUsrFirstname(user.getFirstName());
				baseUser.setUsrLastname(user.getLastName());
				baseUser.setUsrUsername(user.getUserName());
				// New users get the fixed password "NA" and no salt or iteration count.
				baseUser.setUsrPassword("NA");
				baseUser.setUsrContactEmail(user.getEmail());
				s.save(baseUser);
				
				s.getTransaction().commit();
				
				// Reported as active and EXTERNAL, matching the values just written, with created
				// set so callers can tell an insert from a lookup.
				SupplementaryInfo info = new SupplementaryInfo(baseUser.getUsrId(), true, KrestUser.eAccountType.EXTERNAL);
				info.setCreated(true);
				
				return info;
			}
		} catch ( HibernateException ex ) {
			logger.error( "Could not update user password incorrect count: " + ex );
			// The lookup runs before the transaction begins, so there may be none to roll back.
			if ( s != null && s.getTransaction() != null && s.getTransaction().isActive() )
				s.getTransaction().rollback();
			
		} finally {
			if ( s != null ) {
				// clear detaches the loaded entities before close, so nothing from this session
				// outlives the call.
				s.clear();
				s.close();
			}
		}

		return null;
	}
	
	
	/**
	 * Stores a new salt, hash and iteration count for the user with this id and resets its
	 * failed-attempt count to 0. If no row matches, the empty transaction is still committed.
	 * Failures are logged and rolled back, not thrown.
	 */
	public void updateUserHash( KrestUser user, PasswordHashDetails newHashDetails ) {
		

		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			KrfUser baseUser = (KrfUser)s.createCriteria(KrfUser.class)
										 .add( Expression.eq("usrId", user.getUserId() ))
										 .uniqueResult();
			
			if ( baseUser != null ) {
				baseUser.setUsrPasswordSeed( newHashDetails.getSalt() );
				baseUser.setUsrPassword( newHashDetails.getHash() );
				baseUser.setUsrIteration( newHashDetails.getIterations() );
				baseUser.setUsrPasswordIncorrectCount(0);
				s.save(baseUser);
			}
			s.getTransaction().commit();
		} catch ( HibernateException ex ) {
			logger.error( "Could not update user password details: " + ex );
			if ( s != null && s.getTransaction() != null ) 
				s.getTransaction().rollback();
		} finally {
			if ( s != null ) {
				s.clear();
				s.close();
			}
		}
	}
	
	
	/**
	 * Adds one to the stored failed-attempt count, with null counting as 0, and calls invalidate
	 * on the record once the count reaches maxcount. With maxcount 3 and a stored count of 2, the
	 * count becomes 3 and the user is invalidated; with maxcount 0 or less, the first failure
	 * already invalidates.
	 */
	public void incorrectPassword( KrestUser user, int maxcount) {
		
		 Session s = null;
		
		 try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			KrfUser baseUser = (KrfUser)s.createCriteria(KrfUser.class)
										 .add( Expression.eq("usrId", user.getUserId()))
										 .uniqueResult();
			
			if ( baseUser != null ) {
				int currentCount = (baseUser.getUsrPasswordIncorrectCount() == null) ? 0 : baseUser.getUsrPasswordIncorrectCount().intValue();
				++currentCount;
				baseUser.setUsrPasswordIncorrectCount(currentCount);
				if ( currentCount >= maxcount ) baseUser.invalidate();
				s.save(baseUser);
			}
			
			s.getTransaction().commit();
			
		 } catch ( HibernateException ex ) {
			logger.error( "Could not update user password incorrect count: " + ex );
			if ( s != null && s.getTransaction() != null ) 
				s.getTransaction().rollback();
			
		 } finally {
			if ( s != null ) {
				s.clear();
				s.close();
			}
		 }
		
	}
	
	/**
	 * Counts failures the same way as incorrectPassword, but finds the user by username, for
	 * callers that have no KrestUser.
	 */
	public void incorrectPasswordByUsername( String username, int maxcount) {
		
		 Session s = null;
		
		 try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			KrfUser baseUser = (KrfUser)s.createCriteria(KrfUser.class)
										 .add( Expression.eq("usrUsername", username))
										 .uniqueResult();
			
			if ( baseUser != null ) {
				int currentCount = (baseUser.getUsrPasswordIncorrectCount() == null) ? 0 : baseUser.getUsrPasswordIncorrectCount().intValue();
				++currentCount;
				baseUser.setUsrPasswordIncorrectCount(currentCount);
				if ( currentCount >= maxcount ) baseUser.invalidate();
				s.save(baseUser);
			}
			
			s.getTransaction().commit();
			
		 } catch ( HibernateException ex ) {
			logger.error( "Could not update user password incorrect count: " + ex );
			if ( s != null && s.getTransaction() != null ) 
				s.getTransaction().rollback();
			
		 } finally {
			if ( s != null ) {
				s.clear();
				s.close();
			}
		 }
		
	}
	
	/**
	 * Marks a successful login by setting the failed-attempt count back to 0 and the last-login
	 * time to the current time.
	 */
	public void lastLogin( KrestUser user ) {
		Session s = null;
		
		 try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			KrfUser baseUser = (KrfUser)s.createCriteria(KrfUser.class)
										 .add( Expression.eq("usrId", user.getUserId()))
										 .uniqueResult();
			
			if ( baseUser != null ) {
				baseUser.setUsrPasswordIncorrectCount(0);
				baseUser.setUsrLastLogin( Calendar.getInstance().getTime() );
				s.save(baseUser);
			}
			
			s.getTransaction().commit();
			
		 } catch ( HibernateException ex ) {
			logger.error( "Could not update user password incorrect count: " + ex );
			if ( s != null && s.getTransaction() != null ) 
				s.getTransaction().rollback();
			
		 } finally {
			if ( s != null ) {
				s.clear();
				s.close();
			}
		 }
	}
}
