/*
 * Callback that receives a system user together with the authorities granted to it.
 */
package com.elranix.spring.ldap;

import com.elranix.krest.base.SystemUser;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public interface IUserHandler {
    void handleUser(SystemUser user, Collection<? extends GrantedAuthority> authorities);
}
