/*
 * Stores and reads access controls, authentication identities, changes, events, login sessions,
 * identity mappings and identity service descriptions through Hibernate, and leaves entity
 * creation, update, deletion and lookup to subclasses. Each public operation builds an anonymous
 * HibernateTransaction. The value given to doTransaction is seen inside doDatabaseTransaction as
 * inputObject, and whatever the body assigns to returnObject becomes the result. Most DTO saves,
 * updates and deletes go through the protected hibernate* wrappers, while the identity mapping and
 * identity service methods call the Session directly. A static cache maps each login session's
 * UUID to its primary key; create adds to it and delete removes from it. Identity service
 * credentials go through StringKobbler.kobble before they are stored and through unkobble after a
 * detached read.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.exception.AccessControlUndefinedException;
import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.IllegalAccessControlException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationCardinalityViolationException;
import dalveza.esp.db.exception.RelationDefUndefinedException;
import dalveza.esp.db.exception.UniqueAttributeValueAlreadyExistsException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.db.persistor.hibernate.HibernateTransaction;
import dalveza.esp.db.persistor.hibernate.LoginSessionsQueries;
import dalveza.esp.db.persistor.hibernate.hard.DomainHelper;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.DTO;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.StringKobbler;
import dalveza.esp.util.UUID;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Abstract because subclasses must supply createEntity, deleteEntity, updateEntity and
 * getEntityForGuid. The concrete operations here rely on getEntityForGuid for subject checks and
 * entity reads, and on the inherited persistor for definitions, utilities and permission queries.
 */
public abstract class HibernateCrud extends HibernateAbstractSubinterface implements CrudIF {    

    /**
     * Used solely for cache access impl within this class.
     */
    private static Cache loginSessionIdsByGuid = CacheManagerFactory.getInstance().get(
            "db.LoginSessionIdsByGuid");

    /**
     * WILDCARD_SET below holds this same asterisk as its only element, for callers that test name
     * sets with contains.
     */
    public static final String WILDCARD = "*";
    public static final Set<String> WILDCARD_SET = new HashSet<String>(Arrays.asList(new String[] { "*" }));

    @Override
    public abstract Entity createEntity(Entity entity, Credentials creds) throws PersistenceException;

    @Override
    public abstract void deleteEntity(String entityDefName, String guid, Credentials creds) throws PersistenceException;

    public abstract void updateEntity(Entity entity, boolean replace, Credentials creds) throws PersistenceException;

    /**
     * createAccessControl calls this inside its open session to load the subject permission set,
     * passing null name sets. readEntity calls it with the sets built from a return template. Both
     * pass strict as true.
     */
    protected abstract Entity getEntityForGuid(String entityDefName, String guid, Session session,
            Set<String> attributeNames, Set<String> relationNames, boolean strict, Credentials creds)
            throws UnknownEntityException, PersistenceException;
        
    /**
     * Only hands the persistor to the superclass; the persistor field used throughout this class
     * is not assigned here.
     */
    public HibernateCrud(PersistorIF persistor) {
        super(persistor);
    }
    
    /**
     * The fresh GUID is set on the caller's object before the transaction starts, so that object
     * keeps the new GUID even if a later check throws. Inside the transaction the steps run in
     * order: check the subject, resolve the optional target definition, apply the target chosen by
     * the scope code, then save.
     */
    public AccessControl createAccessControl(final AccessControl accessControl, Credentials creds) throws PersistenceException {
        // assign a GUID
        accessControl.setGUID(new UUID().toString());
        
        HibernateTransaction<AccessControl, AccessControl> tx = 
            new HibernateTransaction<AccessControl, AccessControl>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {  
                // grantee (subject) must be a permission set
                Entity subjectEntity = getEntityForGuid(
                        "esp.permset", accessControl.getSubject(), session, null, null, true, this.creds);
                
                // Even when an entity is found, it must pass the isA test for the permission set
                // type, or the grant is rejected before any target is looked at.
                if (!persistor.getUtilsIF().isA(subjectEntity, "esp.permset", this.creds)) {
                    throw new IllegalAccessControlException("Subject must be permset");
                }
                
                // if the target is defined, throw an exception if it doesn't exist
                // (target is consituted either by an entity def, attr def, relation def or domain def)
                
                DTO targetDef = null;
                
                // The target is looked up only when a def name is given. The four kind flags are
                // tested in the order domain, attribute, entity, relation, and the first true one
                // picks the lookup. If none is true, targetDef stays null.
                if (inputObject.getTargetDefName() != null) {
                    try {
                        if (inputObject.isDomainDef()) {
                            targetDef = 
                                persistor.getDefsIF().getDomainForName(inputObject.getTargetDefName(), false, true, this.creds);
                        } else if (inputObject.isAttributeDef()) {
                            targetDef = 
                                persistor.getDefsIF().getAttributeDefForName(inputObject.getTargetDefName(), true, this.creds);
                        } else if (inputObject.isEntityDef()) {
                            targetDef = 
                                persistor.getDefsIF().getEntityDefForName(inputObject.getTargetDefName(), false, true, this.creds);
                        } else if (inputObject.isRelationDef()) {
                            targetDef = 
                                persistor.getDefsIF().getRelationDefForName(inputObject.getTargetDefName(), true, this.creds);
                        }
                    } catch (PersistenceException e) {
                        // Any of the four 'undefined definition' exceptions becomes an
                        // IllegalAccessControlException that names the missing target. Every other
                        // persistence failure propagates unchanged.
                        if (e instanceof DomainUndefinedException ||
                                e instanceof AttributeDefUndefinedException ||
                                e instanceof EntityDefUndefinedException ||
                                e instanceof RelationDefUndefinedException) {
                            throw new IllegalAccessControlException("Target def name '" + 
                                    inputObject.getTargetDefName() + "' not found", e);
                        }
                        throw e;
                    }
                }

                // apply the target according to the target scope code

                switch (inputObject.getTargetScopeInt()) {
                // Scope codes 2 to 7 each pick one target setter. Any other code matches no case,
                // so the access control is saved with whatever target fields it already holds.
                case 2:
                    inputObject.setActionWithDefTarget(inputObject.getActionInt(), targetDef);
                    break;
                // Grantable-action scope. With neither a def name nor a GUID, the target is the
                // grantable action alone. With only a GUID, it is tied to that identity. With only
                // a def name, it is tied to the resolved definition.
                case 3:
                    if (inputObject.getTargetDefName() == null) {
                        if (inputObject.getTargetGuid() == null) {
                            inputObject.setGrantableActionTarget(
                                    inputObject.getActionInt(), inputObject.getTargetGrantableActionInt());
                        } else {
                            inputObject.setGrantableActionIdentityTarget(
                                    inputObject.getActionInt(), inputObject.getTargetGrantableActionInt(), inputObject.getTargetGuid());
                        }
                    } else {
                     // A def name together with a GUID is the one combination that scope 3
                     // refuses.
                     if (inputObject.getTargetGuid() == null) {
                         inputObject.setGrantableActionWithDefTarget(
                                 inputObject.getActionInt(), inputObject.getTargetGrantableActionInt(), targetDef);
                     } else {
                         throw new IllegalAccessControlException(
                                 "Grantable actions cannot specify both a targetDefName and a targetGuid");
                     }
                    }
                    break;
                case 4:
                    inputObject.setIdentityTarget(inputObject.getActionInt(), inputObject.getTargetGuid());
                    break;        
                case 5:
                    // Cases 5 to 7 cast the resolved definition to RelationDef, so they expect the
                    // def name to name a relation definition. The target GUID is passed alongside
                    // it.
                    RelationDef rd1 = (RelationDef) targetDef;
                    inputObject.setNavigabilityToSourceTarget(inputObject.getActionInt(), rd1, inputObject.getTargetGuid());
                    break;        
                case 6:
                    RelationDef rd2 = (RelationDef) targetDef;
                    inputObject.setNavigabilityToTargetTarget(inputObject.getActionInt(), rd2, inputObject.getTargetGuid());
                    break;        
                case 7:
                    RelationDef rd3 = (RelationDef) targetDef;
                    inputObject.setIdentityWithDefTarget(inputObject.getActionInt(), inputObject.getTargetGuid(), rd3);
                    break;        
                }
                
                // Saved through the wrapper in the same session used for the lookups above, so the
                // checks and the insert share one transaction.
                hibernateSave(session, inputObject);
                returnObject = inputObject;
            }
        };

        // Returns the same AccessControl instance that was passed in, now saved.
        return tx.doTransaction(accessControl);
    }
    
    public AuthenticationIdentity createAuthenticationIdentity(final AuthenticationIdentity authenticationIdentity, Credentials creds) throws PersistenceException {
        HibernateTransaction<AuthenticationIdentity, AuthenticationIdentity> tx = 
            new HibernateTransaction<AuthenticationIdentity, AuthenticationIdentity>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {  
                // No validation: the identity is saved exactly as given, and the same instance is
                // returned.
                hibernateSave(session, inputObject);
                returnObject = inputObject;
            }
        };

        return (AuthenticationIdentity) tx.doTransaction(authenticationIdentity);
    }
    
    /**
     * Creates a new Change object in the DB.
     */
    public Change createChange(final Change change, Credentials creds) throws PersistenceException {
        // set the primary key to the change number
        if (change.getPrimaryKey() == null) {
            // When no primary key is set, the change number becomes the key; for example, change
            // number 42 gives primary key 42L. A key that is already present is kept.
            change.setPrimaryKey(new Long(change.getChangeNumber().intValue()));
        }
        HibernateTransaction<Change, Change> tx =
            new HibernateTransaction<Change, Change>(creds, false) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                hibernateSave(session, inputObject);
                returnObject = inputObject;
            }
        };

        return (Change) tx.doTransaction(change);
    }

    /**
     * Creates a new Event object in the DB. 
     */
    public Event createEvent(final Event event, Credentials creds) throws PersistenceException {
        // Events are not saved as objects. Each one becomes a map stored under a dynamic entity
        // name built from its category and code. The Event passed in is returned unchanged.
        HibernateTransaction<Event, Event> tx = 
            new HibernateTransaction<Event, Event>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {  
                hibernateSave(session, 
                        buildEventTableName(inputObject.getCategory(), inputObject.getCode()),
                        buildMapFromEvent(inputObject));
                returnObject = inputObject;
            }
        };

        return (Event) tx.doTransaction(event);
    }
    
    /**
     * Returns a name of a table based on category and code.
     */
    public static String buildEventTableName(Integer category, Integer code) {
        // Plain concatenation: category 3 and code 12 give event_3_12, and a null value appears as
        // the text null.
        return "event_" + category + "_" + code;
    }

    /**
     * Returns an unsaved Map with keys/values based on the given event's attributes.
     */
    private static Map<String, Object> buildMapFromEvent(Event event) {
        // Only the machine, time and two data fields go into the map. Category and code are left
        // out; they only choose the entity name through buildEventTableName.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("machineName", event.getMachineName());
        map.put("machineId", event.getMachineId());
        map.put("machineIp", event.getMachineIp());
        map.put("time", event.getTime());
        map.put("data1", event.getData1());
        map.put("data2", event.getData2());
        return map;
    }
    
    /**
     * Creates a new LoginSession.
     */
    public LoginSession createLoginSession(
            final LoginSession loginSession,
            Entity user,
            Credentials creds) throws PersistenceException {
        // These four fields are set on the caller's object before the transaction, so any values
        // the caller put there are replaced. Examples are a new random UUID and the current time.
        loginSession.setSessionUUID(new UUID().toString());
        loginSession.setUser(user);
        loginSession.setLoginTimeDate(new Date());
        loginSession.setIsActive(true);

        HibernateTransaction<LoginSession, LoginSession> tx = 
            new HibernateTransaction<LoginSession, LoginSession>(creds, false) {
            protected void doDatabaseTransaction(Session session) throws HibernateException {                    
                hibernateSave(session, inputObject);
                // Placed after the save so that the primary key Hibernate assigned is the value
                // cached under the session UUID.
                loginSessionIdsByGuid.put(inputObject.getSessionUUID(), inputObject.getPrimaryKey());
                returnObject = inputObject;
            }
        };

        return (LoginSession) tx.doTransaction(loginSession);
    }
    
    public void deleteAccessControl(String guid, Credentials creds) throws PersistenceException {
        HibernateTransaction<String, Object> tx = 
            new HibernateTransaction<String, Object>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {  
                Set<String> guids = new HashSet<String>();
                guids.add(inputObject);   
                // Looks the access control up through the permissions queries with the
                // transaction's credentials and deletes the first one returned.
                Set acs = persistor.getPermissionsQueriesIF().getAccessControlsForGuids(guids, true, this.creds);
                AccessControl accessControl = (AccessControl) acs.iterator().next();                
                hibernateDelete(session, accessControl);
            }
        };
        tx.doTransaction(guid);
    }

    public void deleteAuthenticationIdentity(final AuthenticationIdentity authIdentity, Credentials creds) throws PersistenceException {
        HibernateTransaction<AuthenticationIdentity, Object> tx = 
            new HibernateTransaction<AuthenticationIdentity, Object>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {  
                            
                String identity = inputObject.getIdentity();
                
                // The named query removes every stored identity with this name in one bulk
                // statement. It does not load or delete a single object; only the identity string
                // of the argument is used.
                session.getNamedQuery("DeleteAuthenticationIdentitiesForName")
                    .setString("identity", identity)
                    .executeUpdate();  
                            
            }
        };
        tx.doTransaction(authIdentity);        
    }
        
    /**
     * Deletes the LoginSession with the specified guid. 
     */    
    public void deleteLoginSession(String guid, Credentials creds) throws PersistenceException {
        // Deletes every login session that matches the GUID, and drops each one's cache entry. A
        // null or empty result deletes nothing and leaves the cache as it is.
        HibernateTransaction<String, Object> tx = 
            new HibernateTransaction<String, Object>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {  
                HashSet<String> guids = new HashSet<String>();
                guids.add(inputObject);
                // Runs in this transaction's session, so the loaded sessions can be deleted
                // directly below.
                Set<LoginSession> loginSessions = LoginSessionsQueries.getLoginSessionsForGuids(guids, session);                
                if (loginSessions != null) {
                  for (LoginSession loginSession : loginSessions) {
                    hibernateDelete(session, loginSession);
                    // Removed per deleted session, so a later lookup in the cache by this UUID
                    // does not give a primary key whose row is gone.
                    loginSessionIdsByGuid.remove(loginSession.getSessionUUID());
                  }
                }
            }
        };
        tx.doTransaction(guid);
    }
        
    /**
     * Returns the first access control found for the GUID through the permissions queries, using
     * the transaction's credentials.
     */
    public AccessControl readAccessControl(String guid, Credentials creds) throws PersistenceException {
        HibernateTransaction<String, AccessControl> tx = 
            new HibernateTransaction<String, AccessControl>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {  
                Set<String> guids = new HashSet<String>();
                guids.add(inputObject);   
                Set acs = persistor.getPermissionsQueriesIF().getAccessControlsForGuids(guids, true, this.creds);
                returnObject = (AccessControl) acs.iterator().next();                
            }
        };

        return tx.doTransaction(guid);
    }
    
    /*
     * @see CrudIF#readAuthenticationIdentity(String, Credentials)
     */
    public AuthenticationIdentity readAuthenticationIdentity(String identity, Credentials creds) throws PersistenceException {
        // Returns the first identity found for the name. When nothing matches, returnObject is
        // never assigned in the body.
        HibernateTransaction<String, AuthenticationIdentity> tx = 
            new HibernateTransaction<String, AuthenticationIdentity>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {                    
                Set<String> identities = new HashSet<String>();
                identities.add(inputObject);   
                
                Set<AuthenticationIdentity> results = 
                    persistor.getPermissionsQueriesIF().getAuthenticationIdentitiesForNames(identities, true, this.creds);
                Iterator iterator = results.iterator();
                
                if (iterator.hasNext()) {
                    AuthenticationIdentity authenticationIdentity = (AuthenticationIdentity) iterator.next();
                    returnObject = authenticationIdentity;
                }
            }
        };

        return tx.doTransaction(identity);
    }
    
    /**
     *
     * @see CrudIF#readEntity(java.lang.String, java.lang.String, dalveza.esp.dto.Entity, Credentials)
     */
    public Entity readEntity(String entityDefName, String guid, Entity returnTemplate, Credentials creds) throws PersistenceException {
        // The four arguments travel as one Object array because the transaction takes a single
        // input: index 0 is the def name, 1 the GUID, 2 the attribute names and 3 the relation
        // names.
        HibernateTransaction<Object[], Entity> tx = 
            new HibernateTransaction<Object[], Entity>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                returnObject = getEntityForGuid((String) inputObject[0], (String) inputObject[1], session, 
                        (Set) inputObject[2], (Set) inputObject[3], true, this.creds);                
            }
        };

        // Built before doTransaction runs. For a null template, or one with no attributes or
        // relations, the matching set is null.
        Set<String> sets[] = convertReturnTemplateToAttributeAndRelationSets(returnTemplate);
        return tx.doTransaction(new Object[] { entityDefName, guid, sets[0], sets[1] });
    }
            
    /**
     * Reads the LoginSession with the specified guid.
     */    
    public LoginSession readLoginSession(String guid, Credentials creds) throws PersistenceException {
        // A missing session is reported to the caller as InvalidCredentialsException rather than
        // returned as null.
        HibernateTransaction<String, LoginSession> tx = 
            new HibernateTransaction<String, LoginSession>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {           
                Set<String> guids = new HashSet<String>();
                guids.add(inputObject);                    
                Set<LoginSession> loginSessions = LoginSessionsQueries.getLoginSessionsForGuids(guids, session);                
                if (null == loginSessions || loginSessions.size() == 0) {
                    returnObject = null;
                  } else {
                    // With several matches, the first element of the set's array is returned, so
                    // which one depends on the set's iteration order.
                    returnObject = (LoginSession) loginSessions.toArray()[0];
                }                
            }
        };
        
        LoginSession ls = (LoginSession) tx.doTransaction(guid);
        if (null == ls) {
            throw new InvalidCredentialsException("Invalid loginID.");
        }
        return ls;

    }

    /**
     * Only the grant value is taken from the argument. The stored record is written only when its
     * grant differs, so an unchanged grant causes no save, and other changed fields are ignored.
     */
    public void updateAccessControl(final AccessControl accessControl, Credentials creds) throws PersistenceException {
        
    HibernateTransaction<AccessControl, Object> tx = 
        new HibernateTransaction<AccessControl, Object>(creds) {
        protected void doDatabaseTransaction(Session session) throws PersistenceException { 
            Set<String> guids = new HashSet<String>();
            guids.add(inputObject.getGUID());   
            Set acs = persistor.getPermissionsQueriesIF().getAccessControlsForGuids(guids, true, this.creds);
            AccessControl dbAccessControl = (AccessControl) acs.iterator().next();                
            
            if (dbAccessControl == null) {
                throw new AccessControlUndefinedException();
            } else if (dbAccessControl.getGrant() != inputObject.getGrant()) {                
                dbAccessControl.setGrant(inputObject.getGrant());           
                hibernateSave(session, dbAccessControl);      
            }
        }
            
    };
    tx.doTransaction(accessControl);
    }
            
    /**
     * Looks up stored identities by identityName and copies the new name and credential onto each
     * one from the argument. Because the lookup key and the new name are separate, this can rename
     * an identity.
     */
    public void updateAuthenticationIdentity(final String identityName, final AuthenticationIdentity authenticationIdentity, Credentials creds) throws PersistenceException {

        HibernateTransaction<AuthenticationIdentity, AuthenticationIdentity> tx = 
            new HibernateTransaction<AuthenticationIdentity, AuthenticationIdentity>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {  
                Set<String> identities = new HashSet<String>();
                identities.add(identityName);  
                
                Set<AuthenticationIdentity> authIdents = 
                    persistor.getPermissionsQueriesIF().getAuthenticationIdentitiesForNames(identities, true, this.creds);
                
                for (AuthenticationIdentity authIdent : authIdents) {
                    String userName = authenticationIdentity.getIdentity();
                    String password = authenticationIdentity.getCredential();
                    
                    // A value that is null, empty or only spaces leaves the stored field as it is.
                    // For example, a credential of "  " keeps the old credential.
                    if (password != null && !password.trim().equals("")) {
                        authIdent.setCredential(password);
                    }
                    
                    if (userName != null && !userName.trim().equals("")) {
                        authIdent.setIdentity(userName);
                    }
                 
                    hibernateUpdate(session, authIdent);
                }
            }
                
        };
        
        tx.doTransaction(authenticationIdentity);        
        
    }
    
    /**
     * Updates the LoginSession.
     */    
    public void updateLoginSession(final LoginSession loginSession, Credentials creds) throws PersistenceException {
        // Copies machine UUID, machine IP, login time and the user names onto the stored session
        // with the same session UUID. The active flag, the user and the cache are not touched.
        HibernateTransaction<LoginSession, Object> tx = 
            new HibernateTransaction<LoginSession, Object>(creds) {
            protected void doDatabaseTransaction(Session session) throws PersistenceException {  
                HashSet<String> guids = new HashSet<String>();
                guids.add(inputObject.getSessionUUID());
                Set<LoginSession> loginSessions = LoginSessionsQueries.getLoginSessionsForGuids(guids, session);                
                if (loginSessions != null) {
                  for (Iterator iterator = loginSessions.iterator(); iterator.hasNext();) {
                      LoginSession loginSession = (LoginSession) iterator.next();
                      loginSession.setMachineUUID(inputObject.getMachineUUID());
                      loginSession.setMachineIP(inputObject.getMachineIP());
                      loginSession.setLoginTime(inputObject.getLoginTime());
                      loginSession.setUserLongName(inputObject.getUserLongName());
                      loginSession.setUserShortName(inputObject.getUserShortName());
                      
                      hibernateUpdate(session, loginSession);
                      // Stops after the first match, so at most one stored session is updated even
                      // if several share the UUID.
                      break;
                  }
                }
                
            }
        };
        
        tx.doTransaction(loginSession);
    }
    
    /**
     * Abstraction indirection to allow aspect tracing of persistence activities.
     */
    protected void hibernateSave(Session session, Object object) throws HibernateException {
        session.save(object);
    }
        
    /**
     * Abstraction indirection to allow aspect tracing of persistence activities.
     */
    protected void hibernateSave(Session dynamicSession, String className, Map<String, Object> entityMap) 
                throws HibernateException {
        dynamicSession.save(className, entityMap);
    }

    /**
     * Abstraction indirection to allow aspect tracing of persistence activities.
     */
    protected void hibernateDelete(Session session, Object object) throws HibernateException {
        session.delete(object);
    }
        
    /**
     * Abstraction indirection to allow aspect tracing of persistence activities.
     */
    protected void hibernateUpdate(Session session, Object object) throws HibernateException {
        session.update(object);
    }
    
    /**
     * Abstraction indirection to allow aspect tracing of persistence activities.
     */
    protected void hibernateUpdate(Session dynamicSession, String className, Map<String, Object> entityMap) 
        throws HibernateException {
        
        dynamicSession.update(className, entityMap);
    }
    
    /**
     * @see CrudIF#isUniqueAttributeViolation(Exception)
     */
    public void isUniqueAttributeViolation(Exception e) throws UniqueAttributeValueAlreadyExistsException {
        DomainHelper.getInstance().isUniqueAttributeViolation(e);
    }

    /**
     * @see CrudIF#isRelationCardinalityViolation(Exception)
     */
    public void isRelationCardinalityViolation(Exception e) throws RelationCardinalityViolationException {
        // Same pattern as isUniqueAttributeViolation, using the relation cardinality check of the
        // DomainHelper singleton.
        DomainHelper.getInstance().isRelationCardinalityViolation(e);
    }

    /**
     * Collects the attribute names and the relation names of the return template.
     * 
     * @param returnTemplate
     * @return the attribute names at index 0 and the relation names at index 1, each null if there are none
     */
    public static Set<String>[] convertReturnTemplateToAttributeAndRelationSets(Entity returnTemplate) {
        // For example, a template with attributes name and mail and no relations gives [{name,
        // mail}, null]. Repeated names collapse into one set entry.
        Set<String> returnArray[] = new Set[]{null, null};

        if (null != returnTemplate) {
            Collection<Attribute> attrs = returnTemplate.getAttributesAsCollection();
            if (null != attrs && attrs.size() > 0) {
                // attributes in returnTemplate
                returnArray[0] = new HashSet<String>(attrs.size());
                for (Attribute attr : attrs) {
                    returnArray[0].add(attr.getName());
                }
            }

            Collection<Relation> rels = returnTemplate.getRelationsAsCollection();
            if (null != rels && rels.size() > 0) {
                // relations in returnTemplate
                returnArray[1] = new HashSet<String>(rels.size());
                for (Relation rel : rels) {
                    returnArray[1].add(rel.getName());
                }
            }                            
        }
        return returnArray;
    }

  /**
   * Saves each mapping in input order inside one transaction and returns them in a new list in the
   * same order.
   */
  public Collection<IdentityMapping> createIdentityMappings(final IdentityMapping[] mappings,
      Credentials creds) throws PersistenceException {

    HibernateTransaction<IdentityMapping[], Collection<IdentityMapping>> tx = 
      new HibernateTransaction<IdentityMapping[], Collection<IdentityMapping>>(creds) {

        protected void doDatabaseTransaction(Session session)
            throws PersistenceException {

          // A new list each time, so the result never aliases the input array.
          returnObject = new ArrayList<IdentityMapping>();
          
          // iterate over the input
          for (final IdentityMapping mapping : inputObject) {
            
            // set the mapping on each mapping entry
            Collection<IdentityMappingEntry> entries = mapping.getEntries();
            
            // if there are entries for this mapping, set all their mapping references
            if (entries != null) {
              for (IdentityMappingEntry entry : entries) {
                // Each entry's back reference is set to its parent before the save, so the saved
                // entries point at the mapping being persisted. A mapping with null entries is
                // saved without any.
                entry.setMapping(mapping);
              }
            }
            
            // everything is wired together now, save it
            session.save(mapping);
            
            returnObject.add(mapping);
          }

        }
      };

    return tx.doTransaction(mappings);
  }

  public IdentityServiceDescription createIdentityService(
      final IdentityServiceDescription service, Credentials creds)
      throws PersistenceException {

    HibernateTransaction<IdentityServiceDescription, IdentityServiceDescription> tx = 
      new HibernateTransaction<IdentityServiceDescription, IdentityServiceDescription>(creds) {

        protected void doDatabaseTransaction(Session session)
            throws PersistenceException {

          // Hostname, port and service type must all be non-empty strings. If any check fails,
          // nothing is stored.
          if (inputObject == null || inputObject.getHostname() == null
              || inputObject.getHostname().length() == 0
              || inputObject.getPort() == null
              || inputObject.getPort().length() == 0
              || inputObject.getServiceType() == null
              || inputObject.getServiceType().length() == 0) {
            throw new InternalDatabaseException("InvalidServiceDescription");
          }

          // When credentials are to be cached, they are kobbled before storage. The caller's
          // object is changed in place and afterwards holds the kobbled values, not the ones it
          // came with.
          if(inputObject.isCacheCredentials()) {
          // encrypt password right up front
          StringKobbler kobbler = new StringKobbler();
          try {
            // The login DN and credential are kobbled when non-null. The Kerberos SPN credential
            // is kobbled only when it is also non-empty, so an empty string is stored as given.
            if(inputObject.getLoginDN() != null) inputObject.setLoginDN(kobbler.kobble(inputObject.getLoginDN()));
            if(inputObject.getCredential() != null) inputObject.setCredential(kobbler.kobble(inputObject.getCredential()));
            if(inputObject.getKerberosSPNCredential() != null && inputObject.getKerberosSPNCredential().length() > 0) inputObject.setKerberosSPNCredential(kobbler.kobble(inputObject.getKerberosSPNCredential()));
          } catch (GeneralSecurityException e) {
            throw new PersistenceException("encryption of credentials failed", e);
          }
          } else {
            // Without caching, all three values are cleared so that none of them is stored.
            inputObject.setLoginDN(null);
            inputObject.setCredential(null);
            inputObject.setKerberosSPNCredential(null);
          }

          // Uses persist. The returned object is the same instance, now attached to this session.
          session.persist(inputObject);
          
          returnObject = inputObject;
        }
      };

    return tx.doTransaction(service);
  }

  /**
   * Each UUID is resolved with readIdentityMappingForUuid, which issues its own
   * HibernateTransaction. UUIDs with no mapping are skipped without error, and a null array
   * deletes nothing.
   */
  public void deleteIdentityMappings(final String[] mappingUuids,
      Credentials creds) throws PersistenceException {

    HibernateTransaction<String[], Object> tx = 
      new HibernateTransaction<String[], Object>(creds) {
  
        protected void doDatabaseTransaction(Session session)
            throws PersistenceException {

          // if the input is null, quit
          if (mappingUuids != null) {
            
            // iterate over the input
            for (String mappingUuid : mappingUuids) {

              // get rid of the mapping
              IdentityMapping dbMapping = readIdentityMappingForUuid(mappingUuid, creds);
              if (dbMapping != null) {
                session.delete(dbMapping);
              }

            }
            
          }

        }
      };

    tx.doTransaction(mappingUuids);
  }
  
  public void deleteIdentityService(final IdentityServiceDescription service,
      Credentials creds) throws PersistenceException {

    HibernateTransaction<IdentityServiceDescription, Object> tx = 
      new HibernateTransaction<IdentityServiceDescription, Object>(creds) {
        
        protected void doDatabaseTransaction(Session session)
            throws PersistenceException {

          if (inputObject != null) {
            
            IdentityServiceDescription dbServiceDesc = inputObject;
            
            // An argument without a primary key (null or 0) cannot be deleted directly, so the
            // stored description is fetched by UUID first. If that finds nothing,
            // InvalidServiceDescription is thrown.
            if (dbServiceDesc.getPrimaryKey() == null
                || dbServiceDesc.getPrimaryKey().longValue() == 0) {
              dbServiceDesc = readIdentityService(inputObject.getUuid(), creds);
            }

            if (dbServiceDesc == null) {
              throw new InternalDatabaseException("InvalidServiceDescription");
            }

            session.delete(dbServiceDesc);
          
          }

        }
      };

    tx.doTransaction(service);
  }

  public Collection<IdentityMapping> readIdentityMappingsForService(String serviceUuid, Credentials creds)
      throws PersistenceException {

    List<IdentityMapping> ret = null;

    HibernateTransaction<String, List<IdentityMapping>> tx = 
      new HibernateTransaction<String, List<IdentityMapping>>(creds) {
      
        protected void doDatabaseTransaction(Session session)
            throws PersistenceException {
          
          returnObject = null;

          String serviceUuid = (String) inputObject;

          // Every mapping whose identityServiceUuid equals the argument, returned as Hibernate's
          // list and not evicted.
          Criteria crit = session.createCriteria(IdentityMapping.class)
            .add(Restrictions.eq("identityServiceUuid", serviceUuid));
          returnObject = crit.list();
        
        }
      };

    ret = tx.doTransaction(serviceUuid);
    
    return ret;

  }

  public Collection<IdentityMapping> readAllIdentityMappings(Credentials creds)
      throws PersistenceException {

    List<IdentityMapping> ret = null;
  
    HibernateTransaction<Object, List<IdentityMapping>> tx = 
      new HibernateTransaction<Object, List<IdentityMapping>>(creds) {
        
        protected void doDatabaseTransaction(Session session)
            throws PersistenceException {
  
          returnObject = null;
  
          // create the query
          Criteria crit = session.createCriteria(IdentityMapping.class);
  
          // All mappings, unfiltered. Unlike the single-mapping reads, nothing is evicted here.
          returnObject = crit.list();
                
        }
      };
      
      ret = tx.doTransaction(null);
      
      return ret;
      
    }
    
  /**
   * Returns the first mapping with the UUID, or null. Duplicates are logged as a data integrity
   * error but still return the first one.
   */
  public IdentityMapping readIdentityMappingForUuid(String uuid, Credentials creds) throws PersistenceException {

    IdentityMapping ret = null;

    HibernateTransaction<String, IdentityMapping> tx = 
      new HibernateTransaction<String, IdentityMapping>(creds) {
      
        protected void doDatabaseTransaction(Session session)
            throws PersistenceException {

          returnObject = null;

          // get the UUID from the input
          String mappingUuid = (String) inputObject;
          
          Criteria crit = session.createCriteria(IdentityMapping.class)
            .add(Restrictions.eq("uuid", mappingUuid));
          List<IdentityMapping> queryResults = crit.list();
          
          // extract the read mapping from the result set
          if (queryResults != null && queryResults.size() > 0) {
            if (queryResults.size() > 1) {
               // log a warning to note the violation of data integrity
               CoreServiceLog.error("DATA INTEGRITY VIOLATION: more than one IdentityMapping with UUID " + mappingUuid);
            }
            returnObject = queryResults.get(0);
          }

          // de-couple the returned object
          if (returnObject != null) {
            // The result is evicted, so later changes to it are not flushed on their own. That is
            // why updateIdentityMapping and dirtyIdentityMappingsByUuids write their changes with
            // an explicit session.update.
            session.evict(returnObject);
          }
        }
      };
      
      ret = tx.doTransaction(uuid);
      
      return ret;
    
    }

  public IdentityMapping readIdentityMapping(String mappingUuid, Credentials creds)
      throws PersistenceException {

    IdentityMapping ret = null;

    // Same query as readIdentityMappingForUuid. A null or empty UUID returns null without starting
    // a transaction, and duplicates are not logged.
    if (mappingUuid != null && mappingUuid.length() != 0) {
      
      HibernateTransaction<String, IdentityMapping> tx = 
        new HibernateTransaction<String, IdentityMapping>(creds) {
        
          protected void doDatabaseTransaction(Session session)
            throws PersistenceException {

              returnObject = null;
              
              // create the query
              Criteria crit = session.createCriteria(IdentityMapping.class)
                .add(Restrictions.eq("uuid", (String) inputObject));
              
              List<IdentityMapping> queryResults = crit.list();

              if (null != queryResults && queryResults.size() > 0) {
                returnObject = queryResults.get(0);
              }

              // if we've come up with a mapping, evict it of the cache
              if (returnObject != null) {
                session.evict(returnObject);
              }
          }
          
        };

        ret = tx.doTransaction(mappingUuid);
        
        return ret;
        
      } else {
        return null;
      }
  
    }

  public Collection<IdentityMapping> readIdentityMappings(String[] mappingUuids, Credentials creds)
      throws PersistenceException {

    Collection<IdentityMapping> ret = null;

    // A null or empty array returns null without querying. Otherwise one IN query over all the
    // UUIDs returns the matches, and UUIDs with no mapping are simply absent from the result.
    if (mappingUuids != null && mappingUuids.length != 0) {

      HibernateTransaction<String[], Collection<IdentityMapping>> tx = 
        new HibernateTransaction<String[], Collection<IdentityMapping>>(creds) {
        
          protected void doDatabaseTransaction(Session session)
            throws PersistenceException {
              
              returnObject = null;

              String[] uuids = (String[]) inputObject;
              
              Criteria crit = session.createCriteria(IdentityMapping.class)
                .add(Restrictions.in("uuid", uuids));
              
              List<IdentityMapping> queryResults = crit.list();

              returnObject = queryResults;
           
              // if we've come up with anything (returnObject != null), evict the result
              if (returnObject != null) {
                session.evict(returnObject);
              }
           
            }
           
          };
      
      ret = tx.doTransaction(mappingUuids);

      return ret;
      
    } else {
      return null;
    }
  
  }

  public Collection<IdentityMapping> readDirtyMappings(Credentials creds)
      throws PersistenceException {

    Collection<IdentityMapping> mappings = null;
    
    HibernateTransaction<Object, Collection<IdentityMapping>> tx = 
      new HibernateTransaction<Object, Collection<IdentityMapping>>(creds) {
         
        protected void doDatabaseTransaction(Session session)
            throws PersistenceException {
          
          returnObject = null;

          // Mappings whose dirty flag is true. In this class, dirtyIdentityMappingsByUuids and
          // updateIdentityMapping set that flag.
          Criteria crit = session.createCriteria(IdentityMapping.class)
            .add(Restrictions.eq("dirty", Boolean.TRUE));
          List<IdentityMapping> queryResults = crit.list();
          
          returnObject = queryResults;
               
          // if we've come up with anything (returnObject != null), evict the result
          if (returnObject != null) {
            session.evict(returnObject);
          }
               
        }
      };
      
      mappings = tx.doTransaction(null);
      
      return mappings;
      
    }
  
  public Collection<IdentityMapping> readIdentityMappingsWithEntriesOfSourceUuid(
      String sourceUuid, Credentials creds) throws PersistenceException {

    Collection<IdentityMapping> mappings = null;

    HibernateTransaction<String, Collection<IdentityMapping>> tx = 
      new HibernateTransaction<String, Collection<IdentityMapping>>(creds) {
        
          // Finds mappings through their entries: every entry with the source UUID is loaded, and
          // its parent mapping is collected once per mapping UUID. For example, entries E1 and E2
          // under M1 and E3 under M2 give [M1, M2].
          protected void doDatabaseTransaction(Session session)
              throws PersistenceException {
  
            // a mapping is only found through a mapping entry with this source UUID
  
            // get a list of the mapping entries associated with this source
            Criteria crit = session.createCriteria(IdentityMappingEntry.class)
              .add(Restrictions.eq("sourceUUID", (String) inputObject));
            List<IdentityMappingEntry> queryResults = crit.list();
            
            // traverse the list of mapping entries and retain the unique set of their mappings
            
            returnObject = null;
            // Holds mapping UUIDs already added, so a mapping reached through several entries
            // appears only once, in the order first met.
            Set<String> mappingsAlreadyHandled = new HashSet<String>();
            if (null != queryResults) {
              for (IdentityMappingEntry entry : queryResults) {
                IdentityMapping mapping = entry.getMapping();
                // entries without a mapping are skipped
                if (null != mapping && !mappingsAlreadyHandled.contains(mapping.getUuid())) {
  
                  // The list is created only for the first match, so the method returns null
                  // instead of an empty list when nothing matches.
                  if (null == returnObject) {
                    returnObject = new ArrayList<IdentityMapping>();
                  }
                  returnObject.add(mapping);
                  mappingsAlreadyHandled.add(mapping.getUuid());
                }
              }
              // de-couple the returned objects
              if (null != returnObject) {
                for (IdentityMapping result : returnObject) {
                  session.evict(result);
                }
              }
            }
                 
          }
        };
        
        mappings = tx.doTransaction(sourceUuid);
        
        return mappings;
      }

  public IdentityMapping readIdentityMappingForWorkgroupGuid(final String workgroupGuid, Credentials credentials)
      throws PersistenceException {

    IdentityMapping mapping = null;

    HibernateTransaction<String, IdentityMapping> tx = 
      new HibernateTransaction<String, IdentityMapping>(credentials) {
        
          protected void doDatabaseTransaction(Session session)
              throws PersistenceException {
      
            returnObject = null;

            String wgGuid = (String) inputObject;
            
            // Returns the first mapping whose targetGroupGuid matches and evicts it, or null when
            // none match.
            Criteria crit = session.createCriteria(IdentityMapping.class)
              .add(Restrictions.eq("targetGroupGuid", wgGuid));
            List<IdentityMapping> queryResults = crit.list();

            if (null != queryResults && queryResults.size() > 0) {
              // Several matches are logged at warn level here, where the UUID lookups log at error
              // level; the first match is still returned.
              if (queryResults.size() > 1) {
                // log a warning to note the violation of data rules
                CoreServiceLog.warn("Multiple mappings returned for workgroup " + workgroupGuid);
              }
              returnObject = queryResults.get(0);
            }

            // if we've come up with a mapping, evict it of the cache
            if (returnObject != null) {
              session.evict(returnObject);
            }
          }
          
        };

        mapping = tx.doTransaction(workgroupGuid);
        
        return mapping;
        
      }

  public Collection<IdentityMapping> readIdentityMappingsForWorkgroupGuid(final String workgroupGuid, Credentials credentials)
      throws PersistenceException {

    Collection<IdentityMapping> mappings = null;
  
    HibernateTransaction<String, Collection<IdentityMapping>> tx = 
      new HibernateTransaction<String, Collection<IdentityMapping>>(credentials) {
  
          protected void doDatabaseTransaction(Session session)
          throws PersistenceException {
            
            returnObject = null;
            String wgGuid = (String) inputObject;
            
            // Unlike readIdentityMappingForWorkgroupGuid, this returns every match. It gives null,
            // not an empty list, when there are none.
            Criteria crit = session.createCriteria(IdentityMapping.class)
              .add(Restrictions.eq("targetGroupGuid", wgGuid));
            List<IdentityMapping> queryResults = crit.list();

            if (null != queryResults && queryResults.size() > 0) {
              if (queryResults.size() > 1) {
                // log a warning to note the violation of data rules
                CoreServiceLog.warn("Multiple mappings returned for workgroup " + workgroupGuid);
              }
              returnObject = queryResults;
            }
               
            // if we've come up with anything (returnObject != null), evict the result
            if (returnObject != null) {
              session.evict(returnObject);
            }
          }
          
        };

        mappings = tx.doTransaction(workgroupGuid);
        
        return mappings;

      }
  
  public IdentityServiceDescription readIdentityService(Credentials creds)
      throws PersistenceException {

    IdentityServiceDescription ret = null;

    HibernateTransaction<Object, IdentityServiceDescription> tx = 
      new HibernateTransaction<Object, IdentityServiceDescription>(creds) {
        
          protected void doDatabaseTransaction(Session session)
          throws PersistenceException {

            returnObject = null;
            
            // Treats the table as holding one description: the first row is returned, and more
            // than one row is logged as an integrity error.
            Criteria crit = session.createCriteria(IdentityServiceDescription.class);
            List<IdentityServiceDescription> queryResults = crit.list();
            
            if (queryResults != null && queryResults.size() > 0) {
              if (queryResults.size() > 1) {
                // log a warning to note the violation of data integrity!
                CoreServiceLog.error("DATA INTEGRITY VIOLATION: more than one IdentityServiceDescription");
              }
              returnObject = queryResults.get(0);
            }

            if (returnObject != null) {
              // The object is evicted before it is unkobbled, so the decoded login DN and
              // credentials are set on a detached object and are not written back when the
              // transaction ends.
              session.evict(returnObject);
              // Only descriptions flagged to cache credentials were kobbled by
              // createIdentityService or updateIdentityService, so only those are unkobbled.
              if(returnObject.isCacheCredentials()) {
                StringKobbler kobbler = new StringKobbler();
                try {
                  if(returnObject.getLoginDN() != null) returnObject.setLoginDN(kobbler.unkobble(returnObject.getLoginDN()));
                  if(returnObject.getCredential() != null) returnObject.setCredential(kobbler.unkobble(returnObject.getCredential()));
                  if(returnObject.getKerberosSPNCredential() != null) returnObject.setKerberosSPNCredential(kobbler.unkobble(returnObject.getKerberosSPNCredential()));
                } catch (GeneralSecurityException e) {
                  throw new PersistenceException("decryption of credentials failed", e);
                }
              }
            }
          }
        };

        ret = tx.doTransaction(null);
        
        return ret;
        
      }

  public IdentityServiceDescription readIdentityService(String serviceUuid, Credentials creds)
      throws PersistenceException {

    IdentityServiceDescription ret = null;
    HibernateTransaction<String, IdentityServiceDescription> tx = 
      new HibernateTransaction<String, IdentityServiceDescription>(creds) {
      
          protected void doDatabaseTransaction(Session session)
            throws PersistenceException {
              
              returnObject = null;
              
              String serviceUuid = (String) inputObject;

              // Same as the no-argument form, but selects by UUID. updateIdentityService and
              // deleteIdentityService use it to find the stored copy when their argument has no
              // primary key.
              Criteria crit = session.createCriteria(IdentityServiceDescription.class)
                .add(Restrictions.eq("uuid", serviceUuid));
              List<IdentityServiceDescription> queryResults = crit.list();

              if (queryResults != null && queryResults.size() > 0) {
                if (queryResults.size() > 1) {
                  // log a warning to note the violation of data integrity!
                  CoreServiceLog.error("DATA INTEGRITY VIOLATION: more than one IdentityServiceDescription with UUID " + serviceUuid);
                }
                returnObject = queryResults.get(0);
              }

              if (returnObject != null) {
                session.evict(returnObject);
                if(returnObject.isCacheCredentials()) {
                  StringKobbler kobbler = new StringKobbler();
                  try {
                    if(returnObject.getLoginDN() != null) returnObject.setLoginDN(kobbler.unkobble(returnObject.getLoginDN()));
                    if(returnObject.getCredential() != null) returnObject.setCredential(kobbler.unkobble(returnObject.getCredential()));
                    if(returnObject.getKerberosSPNCredential() != null) returnObject.setKerberosSPNCredential(kobbler.unkobble(returnObject.getKerberosSPNCredential()));
                  } catch (GeneralSecurityException e) {
                    throw new PersistenceException("decryption of credentials failed", e);
                  }
                }
              }
            }
                
        };

        ret = tx.doTransaction(serviceUuid);
        return ret;
      }

      public Collection<IdentityServiceDescription> realAllIdentityServiceDescriptions(Credentials creds)
          throws PersistenceException {
        
        List<IdentityServiceDescription> ret = null;
      
        HibernateTransaction<Object, List<IdentityServiceDescription>> tx =
          new HibernateTransaction<Object, List<IdentityServiceDescription>>(creds, false) {
            
            protected void doDatabaseTransaction(Session session)
              throws PersistenceException {
                
                returnObject = null;
      
                // Lists every description. A null list is only logged at debug level and then
                // returned as null.
                Criteria crit = session.createCriteria(IdentityServiceDescription.class);
                
                returnObject = crit.list();
               
                // evict each result and decrypt its cached credentials
                if (returnObject == null) {
                  // it came back null
                  CoreServiceLog.debug("IdentityServiceDescription class query came back null.");
                } else {
                  // Each description is evicted before its cached credentials are unkobbled, so
                  // the decoded values stay off the database row.
                  for (IdentityServiceDescription serviceDesc : returnObject) {
                    session.evict(serviceDesc);
                    if(serviceDesc.isCacheCredentials()) {
                      StringKobbler kobbler = new StringKobbler();
                      try {
                        if(serviceDesc.getLoginDN() != null) serviceDesc.setLoginDN(kobbler.unkobble(serviceDesc.getLoginDN()));
                        if(serviceDesc.getCredential() != null) serviceDesc.setCredential(kobbler.unkobble(serviceDesc.getCredential()));
                        if(serviceDesc.getKerberosSPNCredential() != null) serviceDesc.setKerberosSPNCredential(kobbler.unkobble(serviceDesc.getKerberosSPNCredential()));
                      } catch (GeneralSecurityException e) {
                        throw new PersistenceException("decryption of credentials failed", e);
                      }
                    }
                  }
                }
              }
              
            };
            
            ret = tx.doTransaction(null);
            
            return ret;
            
          }
      
  public void updateIdentityMapping(final IdentityMapping mapping,
      Credentials creds) throws PersistenceException {

    // A null mapping, or one with a null or empty UUID, is rejected with InvalidMapping before any
    // transaction begins.
    if (mapping != null && mapping.getUuid() != null
        && mapping.getUuid().length() != 0) {

      HibernateTransaction<IdentityMapping, Object> tx = 
        new HibernateTransaction<IdentityMapping, Object>(creds) {
          
            protected void doDatabaseTransaction(Session session)
                throws PersistenceException {
  
              // retrieve the entry which is effected
              IdentityMapping dbMapping = readIdentityMappingForUuid(
                  inputObject.getUuid(), creds);
  
              // The stored copy comes back detached from readIdentityMappingForUuid.
              // UnknownMapping is thrown when no mapping has the UUID.
              if (dbMapping == null) {
                throw new InternalDatabaseException("UnknownMapping");
              }

              // isDirty returns a Boolean here; null means the caller leaves the stored flag
              // unchanged.
              if (null != inputObject.isDirty()) {
                dbMapping.setDirty(inputObject.isDirty());
              }
              
              // get the entries both in the db and in the object which was
              // passed in for processing
              Collection<IdentityMappingEntry> inputEntries = inputObject
                  .getEntries();
              Collection<IdentityMappingEntry> dbEntries = dbMapping
                  .getEntries();
  
              // resolve the inconsistency between the db instance
              // and the deserialized object passed in

              // if anything is in the db but not in the object  (a delete)
              for (Iterator<IdentityMappingEntry> iDbEntry = dbEntries.iterator();
                    iDbEntry.hasNext();) {
                // Two passes match entries by equals. First, stored entries with no equal input
                // entry are removed. For example, stored {A, B} and input {B, C} give {B} after
                // this pass.
                IdentityMappingEntry dbEntry = iDbEntry.next();
                boolean foundDbInputMatch = false;
                
                // find the entry equal to this in the input
                for (IdentityMappingEntry inputEntry : inputEntries) {
                  if (inputEntry.equals(dbEntry)) {
                    foundDbInputMatch = true;
                    break;
                  }
                }

                // if there's no match to this guy, remove it
                if (!foundDbInputMatch) {
                  // Removal goes through the iterator, so the loop over dbEntries is not broken by
                  // changing the collection during iteration.
                  iDbEntry.remove();
                }

              }                
              
              // for anything which is in the object but not in the db  (an add)
              for (IdentityMappingEntry inputEntry : inputEntries) {
                boolean foundInputDbMatch = false;
                
                // find the entry equal to this in the db
                for (IdentityMappingEntry dbEntry : dbEntries) {
                  if (inputEntry.equals(dbEntry)) {
                    foundInputDbMatch = true;
                    break;
                  }
                }

                // if there's no match to this guy, add it
                if (!foundInputDbMatch) {
                  // An added entry gets its back reference set to the stored mapping, not to the
                  // input object, before it joins the collection.
                  inputEntry.setMapping(dbMapping);
                  dbEntries.add(inputEntry);
                }

              }                

              // Reattaches the detached mapping and its changed entries to this session so the
              // removals and additions are written.
              session.update(dbMapping);              

            }
          };

      tx.doTransaction(mapping);

    } else {
      throw new InternalDatabaseException("InvalidMapping");
    }
  }

  public void dirtyIdentityMappingsByUuids(final Set<String> mappingUuidsToDirty, Credentials creds)
      throws PersistenceException {

    // A null or empty set is rejected with InvalidParameterData before any transaction.
    if (mappingUuidsToDirty != null && mappingUuidsToDirty.size() != 0) {

      HibernateTransaction<Set<String>, Object> tx = 
        new HibernateTransaction<Set<String>, Object>(creds) {
          
            protected void doDatabaseTransaction(Session session)
                throws PersistenceException {
  
              for (String mappingUuid : inputObject) {
                // retrieve the object from the DB
                IdentityMapping dbMapping = readIdentityMappingForUuid(
                    mappingUuid, creds);
                
                // Each UUID must exist; the first unknown one throws UnknownMapping at that point
                // in the loop.
                if (dbMapping == null) {
                  throw new InternalDatabaseException("UnknownMapping");
                }

                // Mappings that are already dirty are not written again; only a clean-to-dirty
                // change causes an update.
                if (!dbMapping.isDirty()) {
                  dbMapping.setDirty(true);
                  session.update(dbMapping);
                }
                
              }

            }
          };

      tx.doTransaction(mappingUuidsToDirty);
    } else {
      throw new PersistenceException("InvalidParameterData");
    }
  }

  public void updateIdentityService(final IdentityServiceDescription service,
      Credentials creds) throws PersistenceException {

    HibernateTransaction<IdentityServiceDescription, Object> tx = 
      new HibernateTransaction<IdentityServiceDescription, Object>(creds) {
          
            protected void doDatabaseTransaction(Session session)
                throws PersistenceException {
  
              // Validates like createIdentityService, but also requires a UUID, since the stored
              // copy may have to be found by it.
              if (inputObject == null || inputObject.getUuid() == null
                  || inputObject.getUuid().length() == 0
                  || inputObject.getHostname() == null
                  || inputObject.getHostname().length() == 0
                  || inputObject.getPort() == null
                  || inputObject.getPort().length() == 0
                  || inputObject.getServiceType() == null
                  || inputObject.getServiceType().length() == 0) {
                throw new InternalDatabaseException("InvalidServiceDescription");
              }

              if (inputObject != null) {
                IdentityServiceDescription dbServiceDesc = inputObject;
                // When the argument has a non-zero primary key, it is itself used as the stored
                // copy. Otherwise the copy is read by UUID, and either way it must end up with a
                // non-zero key.
                if (dbServiceDesc.getPrimaryKey() == null
                    || dbServiceDesc.getPrimaryKey().longValue() == 0) {
                  dbServiceDesc = readIdentityService(inputObject.getUuid(), creds);
                }
                if (dbServiceDesc == null
                    || dbServiceDesc.getPrimaryKey() == null
                    || dbServiceDesc.getPrimaryKey().longValue() == 0) {
                  throw new InternalDatabaseException("InvalidServiceDescription");
                }
                if (dbServiceDesc != null) {
                  
                  // Non-credential fields come from the argument. The credentials are handled
                  // below so they can be kobbled.
                  dbServiceDesc.copyAllFieldsExceptCredentials(inputObject);
                  
                  if(inputObject.isCacheCredentials()) {
                    StringKobbler kobbler = new StringKobbler();
                    try {
                      // A login DN or credential given in the input replaces the stored one. When
                      // the input leaves it null, the stored value is kept and kobbled again,
                      // because readIdentityService returned it unkobbled.
                      if(inputObject.getLoginDN() != null) dbServiceDesc.setLoginDN(kobbler.kobble(inputObject.getLoginDN()));
                      else if(dbServiceDesc.getLoginDN() != null) dbServiceDesc.setLoginDN(kobbler.kobble(dbServiceDesc.getLoginDN()));
                      if(inputObject.getCredential() != null) dbServiceDesc.setCredential(kobbler.kobble(inputObject.getCredential()));
                      else if(dbServiceDesc.getCredential() != null) dbServiceDesc.setCredential(kobbler.kobble(dbServiceDesc.getCredential()));
                      if(inputObject.getKerberosSPNCredential() != null && inputObject.getKerberosSPNCredential().length() > 0) 
                        dbServiceDesc.setKerberosSPNCredential(kobbler.kobble(inputObject.getKerberosSPNCredential()));
                      // The Kerberos SPN credential is not kept from the stored copy: a null or
                      // empty input value clears it.
                      if(inputObject.getKerberosSPNCredential() == null || inputObject.getKerberosSPNCredential().length() == 0)
                        dbServiceDesc.setKerberosSPNCredential(null);
                    } catch (GeneralSecurityException e) {
                      throw new PersistenceException("encryption of credentials failed", e);
                    }
                  } else {
                    // With credential caching turned off, all three stored values are dropped.
                    dbServiceDesc.setLoginDN(null);
                    dbServiceDesc.setCredential(null);
                    dbServiceDesc.setKerberosSPNCredential(null);
                  }
                  
                  // Reattaches the copy, which readIdentityService had evicted, so the copied
                  // fields and kobbled credentials are written.
                  session.update(dbServiceDesc);
                }
              }
            }
          };
          
      tx.doTransaction(service);
  }
    
}
