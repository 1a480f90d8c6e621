/*
 * Reads LDAP configuration and LDAP role rows from the database through sessions opened on the
 * Hibernate factory, which must be set by constructor or setter before any read. The no-argument
 * getLdapSettings wraps the Session overload in its own transaction. Both public readers log a
 * HibernateException, roll back any active transaction and return their default instead of
 * throwing. Each opened session is cleared and closed in finally.
 */
package com.elranix.spring.ldap;

import com.elranix.krest.manager.dbo.GlamSystemLdap;
import com.elranix.krest.manager.dbo.GlamSystemLdapRole;
import com.elranix.spring.security.KrestUserService;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoLdapSecuritySettings
{

    private static final Logger logger = LoggerFactory.getLogger(DaoLdapSecuritySettings.class);

    protected SessionFactory factory;
    private KrestUserService m_userDetailsService;

    public DaoLdapSecuritySettings()
    {
    }

    public DaoLdapSecuritySettings(SessionFactory factory)
    {
        this.factory = factory;
    }

    public SessionFactory getSessionFactory()
    {
        return factory;
    }

    public void setSessionFactory(SessionFactory factory)
    {
        this.factory = factory;
    }

    public KrestUserService getuserDetailsService()
    {
        return m_userDetailsService;
    }

    public void setuserDetailsService(KrestUserService m_userDetailsService)
    {
        this.m_userDetailsService = m_userDetailsService;
    }

    public GlamSystemLdap getLdapSettings()
    {
        GlamSystemLdap settings = null;
        Session session = null;
        try
        {
            session = factory.openSession();
            session.beginTransaction();
            // Commit runs only after the lookup succeeds; on failure settings stays null and the
            // caller gets null.
            settings = getLdapSettings(session);
            session.getTransaction().commit();
        }
        catch (HibernateException ex)
        {
            logger.error("{}", ex);
            if (session != null && session.getTransaction() != null && session.getTransaction().isActive())
            {
                session.getTransaction().rollback();
            }
        }
        finally
        {
            if (session != null)
            {
                // Clearing drops the session's cached entities before it is closed.
                session.clear();
                session.close();
            }
        }

        return settings;
    }

    public GlamSystemLdap getLdapSettings(Session s) throws HibernateException
    {
        GlamSystemLdap setting = null;

        // Ordering by id descending with one result picks the row with the highest id, e.g. ids 3
        // and 7 yield 7; an empty table yields null. The caller owns the session and its
        // transaction.
        List<GlamSystemLdap> settings = s.createCriteria(GlamSystemLdap.class).setMaxResults(1).addOrder(Order.desc("id")).list();
        if (settings != null && !settings.isEmpty())
        {
            setting = settings.get(0);
        }
        return setting;
    }

    public List<GlamSystemLdapRole> getLdapRoles()
    {
        // Starts as an empty list so a failed query returns an empty list rather than null; this
        // read begins no transaction of its own.
        List<GlamSystemLdapRole> roles = new ArrayList<>();

        Session session = null;
        try
        {
            session = factory.openSession();
            roles = session.createCriteria(GlamSystemLdapRole.class).list();
        }
        catch (HibernateException ex)
        {
            logger.error("{}", ex);
            if (session != null && session.getTransaction() != null && session.getTransaction().isActive())
            {
                session.getTransaction().rollback();
            }
        }
        finally
        {
            if (session != null)
            {
                session.clear();
                session.close();
            }
        }

        return roles;
    }

}
