/*
 * Declares the remote operations of the core service as a java.rmi.Remote interface, so every
 * method declares RemoteException alongside EspException. Each method takes Credentials as its
 * first argument, and entity, attribute, query and identity DTOs carry the rest of each request.
 * The operations cover domains, entities and their attributes, asset creation, changes, login
 * sessions, queries, access controls, identity services and mappings, events and reports. The
 * interface holds declarations only and enforces no order of calls.
 */
package dalveza.esp.core.service;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Extending Remote marks this as an RMI remote interface, so any method added here must also
 * declare RemoteException, or a superclass of it, to be valid as a remote method.
 */
public interface CoreServiceIF extends Remote
{

    public Domain[] getDomains(Credentials credentials, String[] domainType) throws EspException, RemoteException;

    /**
     * Returns an Entity array, while deleteEntities and updateEntities return nothing, so only the
     * add hands entities back to the caller.
     */
    public Entity[] addEntities(Credentials credentials, Entity[] entities) throws EspException, RemoteException;

    public void deleteEntities(Credentials credentials, Entity[] entities) throws EspException, RemoteException;

    public void deleteAttributesFromEntities(Credentials credentials, Entity[] entityAttributes) throws EspException, RemoteException;

    /**
     * Takes the same Entity array as deleteAttributesFromEntities and differs only in returning an
     * Attribute array; updateEntitiesEx pairs with updateEntities in the same way.
     */
    public Attribute[] deleteAttributesFromEntitiesEx(Credentials credentials, Entity[] entityAttributes) throws EspException, RemoteException;

    public void updateEntities(Credentials credentials, Entity[] entities) throws EspException, RemoteException;

    public Attribute[] updateEntitiesEx(Credentials credentials, Entity[] entities) throws EspException, RemoteException;

    public Entity getCascadedPermissionSet(Credentials credentials, String guid) throws EspException, RemoteException;

    public Entity[] prepareToAddAssets(Credentials credentials, Entity[] fileEntityNames) throws EspException, RemoteException;

    public void abortAddAssets(Credentials credentials, Entity[] files) throws EspException, RemoteException;

    public Entity[] createAssetsWithData(Credentials credentials, Entity[] files) throws EspException, RemoteException;

    public Change[] getChanges(Credentials credentials, Attribute[] options) throws EspException, RemoteException;

    public void deleteChanges(Credentials credentials, Attribute[] changes) throws EspException, RemoteException;

    public Attribute[] getServerInfo(Credentials credentials) throws EspException, RemoteException;

    public void cleanDatabase(Credentials credentials) throws EspException, RemoteException;

    /**
     * Returns a boxed Integer, so a remote caller must allow for null, whereas queryForCount
     * returns a primitive long that cannot be null.
     */
    public Integer seatCount(Credentials credentials) throws EspException, RemoteException;

    public String checkUserName(Credentials credentials) throws EspException, RemoteException;

    /**
     * login returns a String while logout and forceLogouts return nothing; forceLogouts names its
     * targets by session id strings rather than by LoginSession objects.
     */
    public String login(Credentials credentials, LoginSession loginSession) throws EspException, RemoteException;

    public void logout(Credentials credentials) throws EspException, RemoteException;

    public void forceLogouts(Credentials credentials, String[] sessionIds) throws EspException, RemoteException;

    public LoginSession[] getLoginSessions(Credentials credentials, Attribute[] options) throws EspException, RemoteException;

    public void changePassword(Credentials credentials, String newPassword) throws EspException, RemoteException;

    /**
     * The query methods take either a QueryTerm or an example Entity as the filter;
     * queryForEntities and queryByExample also take a returnEntity and an options array, while
     * queryForGuids returns only guid strings.
     */
    public Entity[] queryForEntities(Credentials credentials, QueryTerm query, Entity returnEntity, Attribute[] options) throws EspException, RemoteException;

    public String[] queryForGuids(Credentials credentials, QueryTerm baseQuery, Attribute[] filterSet) throws EspException, RemoteException;

    public long queryForCount(Credentials credentials, QueryTerm query, Attribute[] parameters) throws EspException, RemoteException;

    public Entity[] queryByExample(Credentials credentials, Entity example, Entity returnEntity, Attribute[] options) throws EspException, RemoteException;

    public AccessControl[] addAccessControls(Credentials credentials, AccessControl[] accessControls) throws EspException, RemoteException;

    public void deleteAccessControls(Credentials credentials, String[] accessControlGuids) throws EspException, RemoteException;

    public void updateAccessControls(Credentials credentials, AccessControl[] accessControls) throws EspException, RemoteException;

    public AccessControl[] getAccessControls(Credentials credentials, Attribute[] options) throws EspException, RemoteException;

    public IdentityServiceDescription createIdentityService(Credentials credentials, IdentityServiceDescription serviceDescription) throws EspException, RemoteException;

    public IdentityMapping[] createIdentityMappings(Credentials credentials, IdentityMapping[] mappings) throws EspException, RemoteException;

    public IdentityServiceDescription[] getIdentityServiceDescription(Credentials credentials) throws EspException, RemoteException;

    public IdentityMapping[] getIdentityMappingsForService(Credentials credentials, String serviceId) throws EspException, RemoteException;

    public void updateIdentityService(Credentials credentials, IdentityServiceDescription serviceDescription) throws EspException, RemoteException;

    public void updateIdentityMapping(Credentials credentials, IdentityMapping mapping) throws EspException, RemoteException;

    public void deleteIdentityService(Credentials credentials, String serviceName) throws EspException, RemoteException;

    public void deleteIdentityMappings(Credentials credentials, String[] mappingGuids) throws EspException, RemoteException;

    /**
     * Takes a service description plus extra attributes and a whitelist of group types, and
     * returns a single IdentityServiceQueryResult rather than an array.
     */
    public IdentityServiceQueryResult queryIdentityService(Credentials credentials, IdentityServiceDescription mapping, Attribute[] additionalAttributes, String[] groupTypeWhitelistIn) throws EspException, RemoteException;

    @Deprecated
    public Entity[] updateWorkgroupsFromMappings(Credentials credentials, IdentityServiceDescription mapping) throws EspException, RemoteException;

    public void synchronizeIdentityMappings(Credentials credentials, String[] mappingGuids, Attribute[] options) throws EspException, RemoteException;

    /**
     * Declares its two exceptions in the opposite order to the other methods; the order of a
     * throws clause has no effect in Java.
     */
    public void handleLDAPObjectChanges(Credentials credentials, Entity[] entities) throws java.rmi.RemoteException, EspException;

    public void addEvents(Credentials credentials, Event[] events, Long eventType) throws EspException, RemoteException;

    @Deprecated
    public void regenerateReport(Credentials credentials, String reportId) throws EspException, RemoteException;

    public Entity generateReport(Credentials credentials, ReportConfiguration reportConfiguration) throws EspException, RemoteException;

}
