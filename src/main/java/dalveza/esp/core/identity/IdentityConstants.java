/*
 * Shared string constants for directory work: LDAP attribute and object-class names for Active
 * Directory and Open Directory, root-DSE attributes, service and authentication type names, and
 * JNDI environment keys and values. It also derives the user attribute definition names used for
 * identity-service data by appending fixed suffixes to the canonical user definition name. A
 * static initializer looks that canonical name up through ProductImplLookup when the class loads.
 * The derived names are therefore computed at runtime rather than being compile-time constants.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.db.persistor.CanonicalNamesIF;
import dalveza.esp.util.ProductImplLookup;

public class IdentityConstants {
  public static final String EXCEPTION_UNKNOWNIDENTITYSERVICE = "UnknownIdentityService";
  
  // LDAP attributes
  public static final String LDAPATTR_DISTINGUISHEDNAME = "distinguishedName";
  public static final String LDAPATTR_CN = "cn";
  public static final String LDAPATTR_OBJECTCLASS = "objectClass";
  public static final String LDAPATTR_NAME = "name";
  public static final String LDAPATTR_MAIL = "mail";
  public static final String LDAPATTR_AD_ACCOUNTNAME = "sAMAccountName";
  public static final String LDAPATTR_MEMBEROF = "memberOf";

  //group membership attributes
  public static final String LDAPATTR_MEMBER = "member";
  //member attribute name when the values are returned in ranges
  public static final String LDAPATTR_MEMBER_WITH_RANGE = "member;range";
  
  public static final String LDAPATTR_USERPRINCIPALNAME = "userPrincipalName";
  
  //AD
  public static final String LDAPATTR_GROUPTYPE = "groupType";
  
  //OD
  public static final String LDAPATTR_UID = "uid";
  /**
   * Same string as LDAPATTR_OD_GUID, so either constant names the same attribute.
   */
  public static final String LDAPATTR_APPLEGUID = "apple-generateduid";
  public static final String LDAPATTR_MEMBERUID = "memberUid";
  
  //group membership attributes based on GUID
  public static final String LDAPATTR_APPLEMEMBERGUID = "apple-group-memberguid"; 
  public static final String LDAPATTR_APPLENESTEDGROUP = "apple-group-nestedgroup"; 
  //for OD 
  public static final String LDAPATTR_APPLE_GROUP_NAME = "apple-group-realname";
  public static final String LDAPATTR_AUTHAUTHORITY = "authAuthority";
  public static final String LDAPATTR_APPLEMAILATTRIBUTE = "apple-user-mailattribute";
  
  public static final String LDAPATTR_AD_GUID = "objectGUID";
  public static final String LDAPATTR_OD_GUID = "apple-generateduid";
  /**
   * Same value as LDAPATTR_MEMBER; likewise LDAPATTR_AD_MEMBEROF equals LDAPATTR_MEMBEROF and
   * LDAPATTR_OD_GROUPMEMBERUUID equals LDAPATTR_APPLEMEMBERGUID.
   */
  public static final String LDAPATTR_AD_GROUPMEMBERDN = "member";
  public static final String LDAPATTR_OD_GROUPMEMBERUUID = "apple-group-memberguid";
  public static final String LDAPATTR_AD_MEMBEROF = "memberOf";
  
  // Root-DSE (server) attributes
  public static final String LDAPATTR_NAMINGCONTEXTS = "namingContexts";
  public static final String LDAPATTR_DEFAULTNAMINGCONTEXT = "defaultNamingContext";
  public static final String LDAPATTR_LDAPSERVICENAME = "ldapServiceName";
  public static final String LDAPATTR_KRB5NAME = "krbName";
  public static final String LDAPATTR_SUPPORTEDSASLMECHANISMS = "supportedSASLMechanisms";
  /**
   * The OD and AD host-name constants differ only in letter case; LDAP matches attribute names
   * without regard to case, but Java String.equals does not, so Java comparisons need the matching
   * spelling or equalsIgnoreCase.
   */
  public static final String LDAPATTR_DNSHOSTNAME_OD = "dNSHostName";
  public static final String LDAPATTR_DNSHOSTNAME_AD = "dnsHostName";
  
  
  // time and change-tracking attributes
  public static final String LDAPATTR_AD_CURRENTTIME = "currentTime";
  public static final String LDAPATTR_AD_WHENCHANGED = "whenChanged";
  public static final String LDAPATTR_OD_MODIFYTIMESTAMP = "modifyTimestamp";
  public static final String LDAPATTR_AD_USERACCOUNTCONTROL = "userAccountControl";
  //LDAP objectclass constants
  public static final String LDAP_OBJECTCLASS_USER = "user";
  public static final String LDAP_OBJECTCLASS_PERSON = "person";
  public static final String LDAP_OBJECTCLASS_COMPUTER = "computer";
  public static final String LDAP_OBJECTCLASS_GROUP = "group";
  public static final String LDAP_OBJECTCLASS_POSIXGROUP = "posixGroup";
  public static final String LDAP_OBJECTCLASS_ORGANIZATIONALUNIT = "organizationalUnit";

  //<editor-fold defaultstate="collapsed" desc="Useful strings for user data">
  public static final String USER_EMAIL_ATTR_DEF = "esp.user.email";
  /**
   * These fixed names do not depend on the canonical user definition, unlike the derived
   * definitions further down.
   */
  public static final String USER_SHORTHAME_ATTR_DEF = "esp.user.shortname";
  public static final String USER_FULLNAME_ATTR_DEF = "esp.user.fullname";

  /**
   * Set once by the static initializer below and read only while USER_ENTITY_DEF is initialized.
   */
  private static CanonicalNamesIF canonicalNames_ = null;  

  //The following attribute defs start with the canonical user definition, followed by a suffix indicating its relationship to the identity services
  public static final String USER_IDENTSVCUUID_ATTR_SUFFIX = ".identSvcUuid";
  /**
   * Each suffix is appended to USER_ENTITY_DEF below; for a canonical name D, the source-DN
   * attribute definition is D followed by .ldapSourceDN.
   */
  public static final String USER_LDAPSOURCEDN_ATTR_SUFFIX = ".ldapSourceDN";
  public static final String USER_LDAPSOURCEUID_ATTR_SUFFIX = ".ldapSourceUid";  
  public static final String USER_FROMLDAP_ATTR_SUFFIX = ".fromLdap";
  public static final String USER_USESSSO_ATTR_SUFFIX = ".usesSSO";
  public static final String USER_SSOPRINCIPAL_ATTR_SUFFIX = ".ssoPrincipal";
     
  //<editor-fold defaultstate="collapsed" desc="Canonical names lookup">

  static {
      // Java runs static blocks and static field initializers in source order, so this block must
      // stay above USER_ENTITY_DEF for canonicalNames_ to be assigned when that field is computed.
      try {
        canonicalNames_ = (CanonicalNamesIF)ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.CANONICAL_DEF_NAMES);
      } catch (Exception e){
        // a failed lookup leaves canonicalNames_ null
      }
  }
  //</editor-fold>
  
  public static final String USER_ENTITY_DEF = canonicalNames_.getCanonicalUserDefname();
  /**
   * Built by concatenation at class load after USER_ENTITY_DEF, so these are not compile-time
   * constants and cannot serve as switch case labels or annotation values.
   */
  public static final String USER_IDENTSVCUUID_ATTR_DEF = USER_ENTITY_DEF + USER_IDENTSVCUUID_ATTR_SUFFIX;
  public static final String USER_LDAPSOURCEDN_ATTR_DEF = USER_ENTITY_DEF + USER_LDAPSOURCEDN_ATTR_SUFFIX;
  public static final String USER_LDAPSOURCEUID_ATTR_DEF = USER_ENTITY_DEF + USER_LDAPSOURCEUID_ATTR_SUFFIX;
  public static final String USER_FROMLDAP_ATTR_DEF = USER_ENTITY_DEF + USER_FROMLDAP_ATTR_SUFFIX;
  public static final String USER_USESSSO_ATTR_DEF = USER_ENTITY_DEF + USER_USESSSO_ATTR_SUFFIX;
  public static final String USER_SSOPRINCIPAL_ATTR_DEF = USER_ENTITY_DEF + USER_SSOPRINCIPAL_ATTR_SUFFIX;

  /**
   * Typed Object although it holds a String, so callers that need a String must cast it or call
   * toString.
   */
  public static final Object DEFAULT_ROLE_NAME = "Regular User";
  //</editor-fold>
  
  //LDAP Service types
  public static final String LDAP_SERVICETYPE_ACTIVEDIRECTORY = "ActiveDirectory";
  public static final String LDAP_SERVICETYPE_OPENDIRECTORY = "OpenDirectory";

  //LDAP authentication types
  public static final String LDAP_AUTHTYPE_SIMPLE = "simple";
  /**
   * simple is a value for the JNDI authentication setting, while CRAM-MD5 and DIGEST-MD5 are SASL
   * mechanism names.
   */
  public static final String LDAP_AUTHTYPE_CRAM_MD5 = "CRAM-MD5";
  public static final String LDAP_AUTHTYPE_DIGEST_MD5 = "DIGEST-MD5";

  // JNDI constants
  public static final String JNDI_LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
  /**
   * follow and ignore are values for the JNDI referral setting, and ssl is a value for the JNDI
   * security protocol setting.
   */
  public static final String JNDI_LDAP_REFFERAL_FOLLOW = "follow";
  public static final String JNDI_LDAP_REFFERAL_IGNORE = "ignore";
  public static final String JNDI_LDAP_PROTOCOL_SSL = "ssl";
  /**
   * Environment key naming the socket factory class for the JDK LDAP provider named above; the
   * next constant is the key for the SASL realm.
   */
  public static final String JNDI_LDAP_ENV_SOCKET_FACTORY = "java.naming.ldap.factory.socket";
  public static final String JNDI_LDAP_ENV_SASL_REALM = "java.naming.security.sasl.realm";

}
