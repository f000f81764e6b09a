/*
 * Declares the system-level operations that SystemFacadeRemote exposes to remote clients: server
 * information and database cleaning, seat count, change records, login sessions, authentication
 * identities and passwords, identity services and their mappings, events and reports. Every method
 * takes Credentials and declares both EspException and RemoteException, so callers must handle
 * both kinds of failure. Credentials come first in every method except getChanges and
 * deleteChanges, which take them last.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

public interface SystemFacadeIF
{
    public Collection getServerInfo(Credentials creds) throws EspException,RemoteException;
    public void cleanDatabase(Credentials creds) throws EspException,RemoteException;
    
    /**
     * The count is returned boxed as Integer rather than as an int.
     */
    public Integer seatCount(Credentials creds) throws EspException,RemoteException;

	  /**
	   * Both change methods select records by an Attribute[] of conditions and put creds last,
	   * unlike the rest of this interface.
	   */
	  public Change[] getChanges(Attribute[] conditions, Credentials creds) throws EspException,RemoteException;
	  public void deleteChanges(Attribute[] conditions, Credentials creds) throws EspException, RemoteException;

      /**
       * Both login overloads take a LoginSession and return a String; the second adds the boolean
       * ignoreEspdMaxConnections.
       */
      public String login(Credentials creds, LoginSession session) throws EspException,RemoteException;
      public String login(Credentials creds, LoginSession session, boolean ignoreEspdMaxConnections) throws EspException,RemoteException;
      public void logout(Credentials creds) throws EspException,RemoteException;
      /**
       * forceLogouts selects sessions by an array of GUID strings, while getLoginSessions selects
       * them by attribute conditions.
       */
      public void forceLogouts(Credentials creds, String[] sessionGuids) throws EspException,RemoteException;
      public LoginSession[] getLoginSessions(Credentials creds, Attribute[] conditions) throws EspException,RemoteException;

      /**
       * The add, update and delete identity methods take whole AuthenticationIdentity arrays,
       * while getAuthIdentities takes only creds.
       */
      public void addAuthIdentities(Credentials creds, AuthenticationIdentity[] identities) throws EspException,RemoteException;
      public void updateAuthIdentities(Credentials creds, AuthenticationIdentity[] identities) throws EspException,RemoteException;
      public AuthenticationIdentity[] getAuthIdentities(Credentials creds) throws EspException,RemoteException;
      public void deleteAuthIdentities(Credentials creds, AuthenticationIdentity[] identities) throws EspException,RemoteException;
      /**
       * changePassword takes only the new password besides creds, and checkUserName takes nothing
       * but creds.
       */
      public void changePassword(Credentials creds, String password) throws EspException,RemoteException;
      public String checkUserName(Credentials creds) throws EspException,RemoteException;

      /**
       * deleteIdentityService and getIdentityMappingsForService name a service by String, while
       * createIdentityService and updateIdentityService take a whole description; mappings are
       * deleted by GUID strings.
       */
      public IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException,RemoteException;
      public IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings) throws EspException,RemoteException;
      public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) throws EspException,RemoteException;
      public IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceName) throws EspException,RemoteException;
      public void updateIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException,RemoteException;
      public void updateIdentityMapping(Credentials creds, IdentityMapping mapping) throws EspException,RemoteException;
      public void deleteIdentityService(Credentials creds, String serviceName) throws EspException,RemoteException;
      public void deleteIdentityMappings(Credentials creds, String[] guids) throws EspException,RemoteException;

      /**
       * Takes a service description plus conditions and attribute names, and returns a single
       * IdentityServiceQueryResult.
       */
      public IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service, Attribute[] conditions, String[] attributeNames) throws EspException,RemoteException;
      public Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service) throws EspException,RemoteException;
      /**
       * Lists RemoteException before EspException; the order makes no difference to callers.
       */
      public void handleLDAPObjectChanges(Credentials creds, Entity[] entities) throws RemoteException, EspException;
 	  public void synchronizeIdentityMappings(Credentials creds, String[] guids, Attribute[] conditions) throws EspException, RemoteException;
      /**
       * addEvents carries a boxed Long named emitted alongside the Event array.
       */
      public void addEvents(Credentials creds, Event[] events, Long emitted) throws EspException, RemoteException;
      /**
       * regenerateReport names a report configuration by String and returns nothing, while
       * generateReport takes a ReportConfiguration object and returns an Entity.
       */
      public void regenerateReport(Credentials creds, String reportConfigurationName) throws EspException, RemoteException;
      public Entity generateReport(Credentials creds, ReportConfiguration config) throws EspException, RemoteException;
}
