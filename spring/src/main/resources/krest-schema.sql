-- Tables of the Krest users, their roles, the LDAP settings and the system details.
CREATE TABLE IF NOT EXISTS krf_user (
  usr_id VARCHAR(64) PRIMARY KEY,
  usr_username VARCHAR(255) NOT NULL,
  usr_password VARCHAR(255),
  usr_password_seed VARCHAR(255),
  usr_iteration INT DEFAULT 0 NOT NULL,
  password_secured BOOLEAN,
  account_type VARCHAR(16) DEFAULT 'INTERNAL' NOT NULL,
  usr_is_active BOOLEAN,
  is_deleted BOOLEAN,
  usr_firstname VARCHAR(255),
  usr_lastname VARCHAR(255),
  usr_contact_email VARCHAR(255),
  usr_password_incorrect_count INT,
  usr_last_login TIMESTAMP
);

CREATE TABLE IF NOT EXISTS krf_role (
  role_id INT PRIMARY KEY,
  role_name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS krf_user_role (
  id INT PRIMARY KEY,
  usr_id VARCHAR(64) NOT NULL REFERENCES krf_user(usr_id),
  role_id INT NOT NULL REFERENCES krf_role(role_id)
);

CREATE TABLE IF NOT EXISTS krf_application_role (
  app_role_id INT PRIMARY KEY,
  app_role_name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS krf_user_application (
  id INT PRIMARY KEY,
  usr_id VARCHAR(64) NOT NULL REFERENCES krf_user(usr_id),
  app_role_id INT NOT NULL REFERENCES krf_application_role(app_role_id)
);

CREATE TABLE IF NOT EXISTS glam_system_ldap (
  id INT PRIMARY KEY,
  ldap_server VARCHAR(255),
  ldap_server_port INT DEFAULT 389 NOT NULL,
  ldap_encryption VARCHAR(16),
  ldap_protocol VARCHAR(32),
  ldap_server_dn VARCHAR(255),
  ldap_server_password VARCHAR(255),
  ldap_base_dn VARCHAR(255),
  ldap_search_base VARCHAR(255),
  ldap_user_filter VARCHAR(255),
  ldap_object_class VARCHAR(255),
  ldap_attr_user_id VARCHAR(64),
  ldap_attr_user_name VARCHAR(64),
  ldap_attr_user_first_name VARCHAR(64),
  ldap_attr_user_last_name VARCHAR(64),
  ldap_attr_user_mail VARCHAR(64),
  ldap_role_base VARCHAR(255),
  ldap_role_search VARCHAR(255),
  ldap_role_dn VARCHAR(64),
  ldap_group_search_filter VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS glam_system_ldap_role (
  id INT PRIMARY KEY,
  role_dn VARCHAR(255) NOT NULL,
  glam_role VARCHAR(255) NOT NULL,
  include_base_dn BOOLEAN
);

-- Session timeout in minutes.
CREATE TABLE IF NOT EXISTS glam_system_details (
  system_session_timeout INT
);
