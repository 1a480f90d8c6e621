-- User "demo", password "demo123": the PBKDF2 hash (4000 iterations) that PasswordHash made of the
-- password's MD5, as KrestAuthenticationProvider checks it when legacyLogin is false.
INSERT INTO krf_user (usr_id, usr_username, usr_password, usr_password_seed, usr_iteration, password_secured, account_type, usr_is_active, is_deleted, usr_firstname, usr_lastname)
VALUES ('demo-1', 'demo', '3995b1791d252b80be7508bcf0ad06d103d6a28b1c6fd244', '3299b5ead55cd31dfe4972123b259c225c8c5e5ef1f73f20', 4000, TRUE, 'INTERNAL', TRUE, FALSE, 'Demo', 'User');
INSERT INTO krf_role (role_id, role_name) VALUES (1, 'ROLE_ADMIN');
INSERT INTO krf_user_role (id, usr_id, role_id) VALUES (1, 'demo-1', 1);
INSERT INTO krf_application_role (app_role_id, app_role_name) VALUES (1, 'APP_VIEWER');
INSERT INTO krf_user_application (id, usr_id, app_role_id) VALUES (1, 'demo-1', 1);

-- Session timeout in minutes.
INSERT INTO glam_system_details (system_session_timeout) VALUES (30);

-- The LDAP server of ldap/example.ldif, and its group "operators" mapped to ROLE_OPERATOR.
INSERT INTO glam_system_ldap (id, ldap_server, ldap_server_port, ldap_encryption, ldap_server_dn, ldap_server_password, ldap_base_dn, ldap_search_base, ldap_role_base, ldap_role_search)
VALUES (1, '127.0.0.1', 10389, 'NONE', 'cn=service,dc=example,dc=com', 'servicepw', 'dc=example,dc=com', 'ou=people', 'dc=example,dc=com', 'ou=groups');
INSERT INTO glam_system_ldap_role (id, role_dn, glam_role, include_base_dn) VALUES (1, 'operators', 'ROLE_OPERATOR', FALSE);
