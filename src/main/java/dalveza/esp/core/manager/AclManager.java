/*
 * Decides whether a caller may perform numbered actions, and adds, deletes, updates and reads
 * stored access controls. Each public mutator verifies the credentials and asks a new
 * credential-bound AclManager whether the action is allowed. It then clears the "acl" cache
 * family, runs a transaction, wraps IllegalArgumentException and InternalDatabaseException in
 * IllegalAccessControlException, and logs the elapsed time. Checks run against the cascaded list
 * from getCascadedAcls: the user's and group's controls, cached per login ID and group name,
 * sorted within each subject by descending sortable value. The private core check takes the grant
 * flag of the first control that matches.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.transaction.AddAccessControlsTransaction;
import dalveza.esp.core.manager.transaction.DeleteAccessControlsTransaction;
import dalveza.esp.core.manager.transaction.GetAccessControlsTransaction;
import dalveza.esp.core.manager.transaction.UpdateAccessControlsTransaction;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.exception.IllegalAccessControlException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidCredentialsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AclManager
{
   /**
    * Attribute names used as conditions for GetAccessControlsTransaction; getCascadedAcls passes
    * the user, group and cascade keys.
    */
   public static final String ACL_ACCESSCONTROL_GUID_KEY      = "acl.accesscontrol.guid";
   public static final String ACL_SUBJECT_USER_GUID_KEY       = "acl.subject.user.guid";
   public static final String ACL_SUBJECT_GROUP_GUID_KEY      = "acl.subject.group.guid";
   public static final String ACL_SUBJECT_PERMSET_GUID_KEY    = "acl.subject.permset.guid";
   public static final String ACL_OPTION_CASCADE_KEY          = "acl.option.cascade";

   /**
    * Starting result of every check, and the result when no control matches, so an unmatched
    * action is denied.
    */
   private static boolean DEFAULT_ACL_VALUE = false;

   /**
    * Action codes grouped by what a check needs. SIMPLE_ACTIONS gates the overloads that have no
    * entity; the other three sets gate isActionAllowed(Integer, Entity). Codes 7 and 4 are in both
    * the simple and entity sets.
    */
   private static Set<Integer> SIMPLE_ACTIONS = new HashSet<Integer>();
   private static Set<Integer> ENTITY_ACTIONS = new HashSet<Integer>();
   private static Set<Integer> ATTRIBUTE_ACTIONS = new HashSet<Integer>();
   private static Set<Integer> RELATION_ACTIONS = new HashSet<Integer>();

   /**
    * Each set is filled and then wrapped as unmodifiable, so no check can alter the partition at
    * run time.
    */
   static
   {
      // The actions in this set can be checked without a target entity
      Set<Integer> simpleActionList = new HashSet<Integer>();
      simpleActionList.add(7);
      simpleActionList.add(2);
      simpleActionList.add(3);
      simpleActionList.add(4);
      simpleActionList.add(17);
      simpleActionList.add(18);
      simpleActionList.add(19);
      simpleActionList.add(12);
      simpleActionList.add(13);
      simpleActionList.add(14);
      simpleActionList.add(16);
      simpleActionList.add(15);
      simpleActionList.add(20);
      simpleActionList.add(21);
      simpleActionList.add(22);
      simpleActionList.add(23);
      simpleActionList.add(24);

      // The value of SIMPLE_ACTIONS will not be changed anymore
      SIMPLE_ACTIONS = Collections.unmodifiableSet(simpleActionList);

      // The actions in this set can be checked using the entity guid
      Set<Integer> entityActions = new HashSet<Integer>();
      entityActions.add(7);
      entityActions.add(4);
      entityActions.add(5);
      entityActions.add(6);
      ENTITY_ACTIONS = Collections.unmodifiableSet(entityActions);

      // The actions in this set can be checked using the entity guid and
      // attributes
      Set<Integer> attributeActions = new HashSet<Integer>();
      attributeActions.add(8);
      attributeActions.add(9);
      ATTRIBUTE_ACTIONS = Collections.unmodifiableSet(attributeActions);

      // The actions in this set can be checked using the entity guid and
      // relations
      Set<Integer> relationActions = new HashSet<Integer>();
      relationActions.add(10);
      relationActions.add(11);
      RELATION_ACTIONS = Collections.unmodifiableSet(relationActions);
   }

   /**
    * Source of credential verification, permission and relation queries, and the persistor handed
    * to every transaction.
    */
   private PersistorIF persistor;
   /**
    * Set only by the Credentials constructor; getAclNavagabilityInfoFor passes it to the relation
    * queries.
    */
   private Credentials creds;
   /**
    * Filled only when the Credentials constructor gets non-null credentials. The AccessControl and
    * Entity overloads read it directly, so they need an instance built that way.
    */
   List<AccessControl> cascadedAcls;
 
   /**
    * Entity def, relation or attribute names that the entity-based check lets through without
    * consulting any control.
    */
   private static final String[] ACTIONS_WITHOUT_ACCESSCONTROL = {
      "font.user.favorite-font",
      "font.fontDigest",
      "font.fontDigest.name",
      "font.fontDigest.query",
      "font.fontDigest.font-user"
   };

   /**
    * Uses the Hibernate persistor from PersistorFactory.
    */
   public AclManager()
   {
      this(PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR));
   }

   public AclManager(PersistorIF persistor)
   {
      this.persistor = persistor;
   }

   /**
    * Credentials are verified before the controls are loaded, so bad credentials throw before any
    * control query runs. Null credentials leave both cascadedAcls and creds null.
    */
   public AclManager(Credentials creds) throws PersistenceException
   {
      this(PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR));

      if( creds != null )
      {
         persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
         cascadedAcls = getCascadedAcls(creds);
      }
      this.creds = creds;
   }

   /**
    * Every control in the batch must pass action 12, judged against its own target def and action.
    * One failure rejects the whole batch before anything is written.
    */
   public AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs)
      throws EspException
   {
      CoreServiceLog.info("AclManager: Add AccessControls");

      persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

      // Access control check
      AclManager aclManager = new AclManager(creds);
      // The check uses a fresh manager built from creds, whose constructor verifies them again and
      // loads that caller's cascaded controls.
      for( AccessControl acl : acs )
         if( !aclManager.isActionAllowed(Integer.valueOf(12), acl) )
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");

      // Date marker to help with performance metrics
      Date managerStartDate = new java.util.Date();

      // Timing starts after the permission check, so the logged time covers only the cache
      // clearing and the transaction.
      try
      {
         // Cached cascaded lists are dropped before the write, so later checks reload controls
         // instead of using stale ones.
         CacheManagerFactory.getInstance().invalidateFamily("acl");

         return new AddAccessControlsTransaction(persistor, acs, creds).doTransaction();
      }
      catch( java.lang.IllegalArgumentException iae )
      {
         // Argument errors from the transaction surface as IllegalAccessControlException with a
         // message; the other wrappers below carry only the cause.
         throw new IllegalAccessControlException("Error adding access control", iae);
      }
      catch( InternalDatabaseException ide )
      {
         throw new IllegalAccessControlException(ide);
      }
      finally
      {
         // Runs in finally, so the elapsed milliseconds are logged even when the transaction
         // throws.
         long managerTime = (new java.util.Date()).getTime() - managerStartDate.getTime();

         CoreServiceLog.debug("Add AccessControls manager layer time: " + managerTime
            + " msecs.");
      }
   }

   /**
    * The permission check runs against the stored controls for the given GUIDs, not against the
    * GUIDs themselves. Duplicate GUIDs collapse in the set, and action 13 must be allowed for
    * every stored control.
    */
   public void deleteAccessControls(Credentials creds, String[] acGUIDs) throws EspException
   {
      CoreServiceLog.info("AclManager: Delete AccessControls");

      persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

      // Acess Control check
      Set<String> guids = new HashSet<String>(Arrays.asList(acGUIDs));
      Set<AccessControl> acls = persistor.getPermissionsQueriesIF()
         .getAccessControlsForGuids(guids, true, creds);
      AclManager aclManager = new AclManager(creds);
      // Uses the private set-based overload, which stops at the first control that is denied.
      if( !aclManager.isActionAllowed(creds, Integer.valueOf(13), acls) )
         throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");

      // Date marker to help with performance metrics
      Date managerStartDate = new java.util.Date();

      try
      {
         CacheManagerFactory.getInstance().invalidateFamily("acl");

         new DeleteAccessControlsTransaction(persistor, acGUIDs, creds).doTransaction();
      }
      catch( java.lang.IllegalArgumentException iae )
      {
         throw new IllegalAccessControlException(iae);
      }
      catch( InternalDatabaseException ide )
      {
         throw new IllegalAccessControlException(ide);
      }
      finally
      {
         long managerTime = (new java.util.Date()).getTime() - managerStartDate.getTime();

         CoreServiceLog.debug("Delete AccessControls manager layer time: " + managerTime
            + " msecs.");
      }
   }

   /**
    * The check uses the stored versions of the controls, found by the GUIDs of the incoming ones,
    * so the permission depends on what is being replaced.
    */
   public void updateAccessControls(Credentials creds, AccessControl[] acs) throws EspException
   {
      CoreServiceLog.info("AclManager: Update AccessControls");

      persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

      // Acess Control check
      Set<String> guids = new HashSet<String>(acs.length);
      for( AccessControl a : acs )
         guids.add(a.getGUID());
      Set<AccessControl> acls = persistor.getPermissionsQueriesIF()
         .getAccessControlsForGuids(guids, true, creds);
      AclManager aclManager = new AclManager(creds);
      // Action 14 must be allowed for every stored control found; the incoming values are not
      // checked here.
      if( !aclManager.isActionAllowed(creds, Integer.valueOf(14), acls) )
         throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");

      // Date marker to help with performance metrics
      Date managerStartDate = new java.util.Date();

      try
      {
         CacheManagerFactory.getInstance().invalidateFamily("acl");

         new UpdateAccessControlsTransaction(persistor, acs, creds).doTransaction();
      }
      catch( java.lang.IllegalArgumentException iae )
      {
         throw new IllegalAccessControlException(iae);
      }
      catch( InternalDatabaseException ide )
      {
         throw new IllegalAccessControlException(ide);
      }
      finally
      {
         long managerTime = (new java.util.Date()).getTime() - managerStartDate.getTime();

         CoreServiceLog.debug("Update AccessControls manager layer time: " + managerTime
            + " msecs.");
      }
   }

   /**
    * The caller needs at least one of actions 16 and 15. Both results are passed on so the
    * transaction can decide which controls to return.
    */
   public AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions)
      throws EspException
   {
      CoreServiceLog.info("AclManager: Get AccessControls");

      persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

      // Acess Control check
      AclManager aclManager = new AclManager(creds);
      boolean getArbitraryAclAction = aclManager.isActionAllowed(creds, Integer.valueOf(16));
      boolean getOwnAclAction = aclManager.isActionAllowed(creds, Integer.valueOf(15));
      if( !getArbitraryAclAction && !getOwnAclAction )
         throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");

      // Date marker to help with performance metrics
      Date managerStartDate = new java.util.Date();

      try
      {
         // Unlike the mutators, reading does not touch the cache.
         return getAccessControlsEx(creds, conditions, getArbitraryAclAction, getOwnAclAction);
      }
      catch( java.lang.IllegalArgumentException iae )
      {
         throw new IllegalAccessControlException(iae);
      }
      catch( InternalDatabaseException ide )
      {
         throw new IllegalAccessControlException(ide);
      }
      finally
      {
         long managerTime = (new java.util.Date()).getTime() - managerStartDate.getTime();

         CoreServiceLog.debug("Get AccessControls manager layer time: " + managerTime
            + " msecs.");
      }
   }

   /**
    * Performs no credential or permission check itself. getCascadedAcls calls it with both flags
    * true to load a caller's own controls.
    */
   public AccessControl[] getAccessControlsEx(Credentials creds, Attribute[] conditions,
      boolean getArbitraryAclAction, boolean getOwnAclAction) throws PersistenceException
   {
      return new GetAccessControlsTransaction(persistor, conditions, getArbitraryAclAction,
         getOwnAclAction, creds).doTransaction();
   }

   /**
    * Codes outside SIMPLE_ACTIONS return false rather than throwing. Controls come from
    * getCascadedAcls(creds), not the field, so this works on any instance.
    */
   public boolean isActionAllowed(Credentials creds, Integer action) throws EspException
   {
      // We only check the very simple actions
      if( !SIMPLE_ACTIONS.contains(action) )
         return false;

      // Query actions are checked separately
      List<AccessControl> aclList = getCascadedAcls(creds);
      boolean retVal = false;
      // Action 7 is decided by isQueryAllowed. Every other simple action goes to the core with no
      // defs, so only controls without a target def name can decide it.
      if( 7 == action.intValue() )
         retVal = isQueryAllowed(aclList);
      else
         retVal = isActionAllowed(aclList, action, null, null, null, null, null, null, null, null);

      return retVal;
   }

   /**
    * Each stored control is evaluated with its target def as entityDef, its GUID as entityGuid and
    * its action as grantableAction. The first denial stops the loop, and an empty set leaves the
    * result false.
    */
   private boolean isActionAllowed(Credentials creds, Integer action, Set<AccessControl> acls) throws EspException
   {
      boolean retVal = DEFAULT_ACL_VALUE;

      // Only simple actions are checked here
      if( !SIMPLE_ACTIONS.contains(action) )
         return false;

      List<AccessControl> aclList = getCascadedAcls(creds);
      for( AccessControl acl : acls )
      {
         retVal = isActionAllowed(aclList, action, acl.getTargetDefName(), null, null, null,
            acl.getGUID(), acl.getActionInt(), null, null);
         if( !retVal )
            break;
      }
      return retVal;
   }

   /**
    * The target def name goes into exactly one slot, chosen by testing attribute, entity, relation
    * and then domain kinds. No entity GUID is passed, so controls restricted to a specific target
    * GUID under scope 4 are skipped. If no kind matches, every def is null and only def-less
    * controls decide.
    */
   public boolean isActionAllowed(Integer action, AccessControl acl) throws EspException
   {
      boolean retVal = DEFAULT_ACL_VALUE;

      // We only check the simple actions because there is no object to check
      // against otherwise.
      if( !SIMPLE_ACTIONS.contains(action) )
         return false;

      List<AccessControl> aclList = cascadedAcls;
      String attributeDef = null;
      String domainDef = null;
      String entityDef = null;
      String relationDef = null;

      if( acl.getTargetDefName() != null )
      {
         if( acl.isAttributeDef() )
         {
            attributeDef = acl.getTargetDefName();
         }
         else if( acl.isEntityDef() )
         {
            entityDef = acl.getTargetDefName();
         }
         else if( acl.isRelationDef() )
         {
            relationDef = acl.getTargetDefName();
         }
         else if( acl.isDomainDef() )
         {
            domainDef = acl.getTargetDefName();
         }
      }

      retVal = isActionAllowed(aclList, action, entityDef, attributeDef, relationDef, domainDef,
         null, acl.getActionInt(), null, null);

      return retVal;
   }

   /**
    * Every entity must pass, and the first failure stops the loop; an empty collection returns
    * false.
    */
   public boolean isActionAllowed(Integer action, Collection<Entity> target) throws EspException
   {
      boolean retVal = DEFAULT_ACL_VALUE;
      for( Entity entity : target )
      {
         retVal = isActionAllowed(action, entity);
         if( !retVal )
            break;
      }
      return retVal;
   }

   /**
    * Only one branch runs, tried in the order entity, relation, attribute, because an action code
    * appears in at most one of those three sets.
    */
   public boolean isActionAllowed(Integer action, Entity target) throws EspException
   {
      boolean retVal = DEFAULT_ACL_VALUE;

      // We check non-simple actions because we have a target on which to base
      // the check
      boolean isEntityAction = ENTITY_ACTIONS.contains(action);
      boolean isAttributeAction = ATTRIBUTE_ACTIONS.contains(action);
      boolean isRelationAction = RELATION_ACTIONS.contains(action);
      if( !isEntityAction && !isAttributeAction && !isRelationAction )
         return false;

      List<AccessControl> aclList = cascadedAcls;
      // Built on every call; each control with scope 5 or 6 costs one relation query.
      Map<String, Set<String>> aclNavagabilityInfo = getAclNavagabilityInfoFor(aclList);
      Set<String> entityNavagabilityInfo = getEntityNavagabilityInfoFor(target);

      if( isEntityAction )
      {
         // Exempt entity defs are allowed without any lookup.
         if( isActionWithoutAccessControl(target.getEntityDef()) )
         {
            retVal = true;
         }
         else
         {
            retVal = isActionAllowed(aclList, action, target.getEntityDef(), null, null, null,
               target.getGUID(), null, aclNavagabilityInfo, entityNavagabilityInfo);
         }
      }
      else if( isRelationAction )
      {
         // For a relation action, we must check access for the relation
         // type, as well as for the related entity.
         Relation[] relations = target.getRelations();
         // Starts at true, so an entity with no relations passes the relation branch.
         retVal = true;
         for( Relation r : relations )
         {
            if( isActionWithoutAccessControl(r.getName()) )
            {
               retVal = true;
            }
            else
            {
               // Each relation is checked twice: first with the source entity's GUID, then with
               // the related entity's GUID. Both must pass, and no entity navigability set is
               // passed for either check.
               retVal = isActionAllowed(aclList, action, null, null, r.getName(), null,
                  target.getGUID(), null, aclNavagabilityInfo, null);
               if( !retVal )
                  return retVal;
               else
               {
                  retVal = isActionAllowed(aclList, action, null, null, r.getName(), null,
                     r.getTargetEntityGuid(), null, aclNavagabilityInfo, null);
                  if( !retVal )
                     return retVal;
               }
            }
         }
      }
      else if( isAttributeAction )
      {
         // retVal keeps its false default here, so an entity with no attributes is denied. Any
         // attribute that is not exempt and fails ends the check at once.
         Attribute[] attributes = target.getAttributes();
         for( Attribute a : attributes )
         {
            if( isActionWithoutAccessControl(a.getName()) )
            {
               retVal = true;
            }
            else
            {
               retVal = isActionAllowed(aclList, action, null, a.getName(), null, null,
                  target.getGUID(), null, aclNavagabilityInfo, null);
               if( !retVal )
                  return retVal;
            }
         }
      }

      return retVal;
   }

   // Core check: the first matching ACL in the cascaded list decides.
   private boolean isActionAllowed(List<AccessControl> cascadedAcls, Integer action,
      String entityDef, String attributeDef, String relationDef, String domainDef,
      String entityGuid, Integer grantableAction, Map<String, Set<String>> aclNavigabilityInfo,
      Set<String> entityNavigabilityInfo)
   {
      boolean retVal = DEFAULT_ACL_VALUE;

      // These start true so that, when no navigability map is given, the control-side test never
      // excludes a control.
      boolean aclIsInAclNavigabilityInfo = true;
      boolean aclIsInEntityNavigabilityInfo = true;
      boolean isNavigable = true;
      // True when the caller supplied any def. This picks which def-matching rules apply below.
      boolean checkDefs = (entityDef != null || attributeDef != null || relationDef != null
         || domainDef != null);

      // Loop through our cascaded ACLs. When we find one that matches, get out
      // of the loop.
      for( AccessControl acl : cascadedAcls )
      {
         // Check the action
         if( action.equals(acl.getActionInt()) )
         {
            // Skip ACLs that target a different entity guid
            if( acl.getTargetGuid() != null && 4 == acl.getTargetScopeInt().intValue()
               && acl.getTargetGuid().length() > 0 && !acl.getTargetGuid().equals(entityGuid) )
            {
               continue;
            }
            // Skips controls with scope 3 whose grantable action is set, is not 1, and differs
            // from the one asked about. For example, a control with grantable action 14 is skipped
            // for grantableAction 12, while grantable action 1 matches any value.
            if( acl.getTargetGrantableAction() != null && 3 == acl.getTargetScopeInt().intValue()
               && acl.getTargetGrantableAction().length() > 0
               && !acl.getTargetGrantableActionInt().equals(1)
               && !acl.getTargetGrantableActionInt().equals(grantableAction) )
            {
               continue;
            }

            // If it is a navigability scope, check target using our part AND
            // (entity) OR (acl)

            if( aclNavigabilityInfo != null )
               aclIsInAclNavigabilityInfo = isEntityInAclNavigability(entityGuid,
                  aclNavigabilityInfo, acl);
            // Without an entity navigability set, a control cannot be admitted through the
            // entity's relations.
            if( entityNavigabilityInfo == null )
               aclIsInEntityNavigabilityInfo = false;
            else
               aclIsInEntityNavigabilityInfo = isEntityInEntityNavigability(entityNavigabilityInfo,
                  acl);

            // A navigability-scoped control counts only if the entity is in the GUID set computed
            // for it, or the entity has a relation whose name is its def. Other controls always
            // count.
            if( acl.isNavigabilityScope() )
               isNavigable = aclIsInAclNavigabilityInfo || aclIsInEntityNavigabilityInfo;
            else
               isNavigable = true;
            if( isNavigable )
            {
               // There are two cases. If we are just verifying an action,
               // target should be null. Otherwise, target may not have a def
               // name, in which case we assume it applies to all defs.
               // Otherwise, we must check the assigned def.
               if( checkDefs )
               {
                  // A control with no def name applies to every def and decides at once.
                  if( acl.getTargetDefName() == null || acl.getTargetDefName().length() <= 0 )
                  {
                     retVal = acl.isGranted();
                     break;
                  }
                  else if( 2 == acl.getTargetScopeInt().intValue() )
                  {
                     // Under scope 2, every def the caller supplied must equal the control's def.
                     // For example, entityDef "x" with the other defs null matches only a control
                     // whose def is "x".
                     if( (entityDef == null || acl.getTargetDefName().equals(entityDef))
                        && (attributeDef == null || acl.getTargetDefName().equals(attributeDef))
                        && (relationDef == null || acl.getTargetDefName().equals(relationDef))
                        && (domainDef == null || acl.getTargetDefName().equals(domainDef)) )
                     {
                        retVal = acl.isGranted();
                        break;
                     }
                  }
                  else if( 3 != acl.getTargetScopeInt().intValue()
                     || 3 != acl.getTargetGrantableActionInt().intValue()
                     || domainDef == null || acl.getTargetDefName().equals(domainDef) )
                  {
                     // Any other control decides, unless it has scope 3 with grantable action 3
                     // and the caller's domainDef differs from its def.
                     retVal = acl.isGranted();
                     break;
                  }
               }
               else
               {
                  // With no defs supplied, controls tied to a def are passed over and only
                  // def-less ones can decide.
                  if( acl.getTargetDefName() == null || acl.getTargetDefName().length() <= 0 )
                  {
                     retVal = acl.isGranted();
                     break;
                  }
               }
            }
         }
      }

      // Falls back to DEFAULT_ACL_VALUE when no control matched.
      return retVal;
   }

   /**
    * Returns true for controls that are not navigability-scoped, and for those with no recorded
    * GUID set. Otherwise the entity GUID must be in that control's set.
    */
   private boolean isEntityInAclNavigability(String entityGuid,
      Map<String, Set<String>> navigabilityInfo, AccessControl acl)
   {
      boolean retVal = true;
      if( acl.isNavigabilityScope() )
      {
         Set<String> guids = navigabilityInfo.get(acl.getGUID());
         if( guids != null )
         {
            retVal = false;
            for( String guid : guids )
            {
               if( guid.equals(entityGuid) )
               {
                  retVal = true;
                  break;
               }
            }
         }
      }
      return retVal;
   }

   /**
    * Only scope 5 controls can match. They match when one of the entity's relation names equals
    * the control's def name.
    */
   private boolean isEntityInEntityNavigability(Set<String> navigabilityInfo, AccessControl acl)
   {
      boolean retVal = false;
      if( 5 == acl.getTargetScopeInt().intValue() )
      {
         for( String defName : navigabilityInfo )
         {
            if( defName.equals(acl.getTargetDefName()) )
            {
               retVal = true;
               break;
            }
         }
      }
      return retVal;
   }

   /**
    * Relies on the input arriving grouped by subject. Each consecutive run is sorted by descending
    * sortable value and appended, so subject order is kept. For example, subjects A, A, B with
    * values 1, 5, 3 become A(5), A(1), B(3).
    */
   private List<AccessControl> cascadeAcls(AccessControl[] acls)
   {
      // Since our ACLs are given to use sorted by subject and sortableValue, we
      // use this assumption to verify that we go through each list sorted by
      // sortableValue. The lists should be relatively small, so we can check
      // using a generic List.
      String lastSubject = null;
      List<AccessControl> currAclList = new ArrayList<AccessControl>(acls.length);
      List<AccessControl> newAclList = new ArrayList<AccessControl>(acls.length);

      for( AccessControl acl : acls )
      {
         // On the first control, lastSubject is null, so it is recorded and nothing is flushed
         // because currAclList is still empty.
         if( !acl.getSubject().equals(lastSubject) )
         {
            lastSubject = acl.getSubject();
            if( currAclList.size() > 0 )
            {
               sortAcls(currAclList);
               newAclList.addAll(currAclList);
               currAclList = new ArrayList<AccessControl>(acls.length);
            }
         }
         currAclList.add(acl);
      }
      // Flushes the last subject's run, which the loop never reaches.
      if( currAclList.size() > 0 )
      {
         sortAcls(currAclList);
         newAclList.addAll(currAclList);
      }
      return newAclList;
   }

   private void sortAcls(List<AccessControl> aclList)
   {
      // Sorts descending by subtraction. For example, compare(5, 1) gives 1 - 5 = -4, so the
      // control with value 5 comes first and wins in the core check.
      Collections.sort(aclList, new Comparator<AccessControl>()
      {
         public int compare(AccessControl accessControl1, AccessControl accessControl2)
         {
            int accessControl1Value = accessControl1.getSortableValue();
            int accessControl2Value = accessControl2.getSortableValue();
            return accessControl2Value - accessControl1Value;
         }
      });
   }

   /**
    * The cache key joins login ID and group name, for example "u1:g1", so members of different
    * groups with one login get separate lists. The cache outlives any single instance, and the
    * mutators clear the "acl" family before they write.
    */
   protected List<AccessControl> getCascadedAcls(Credentials creds) throws PersistenceException
   {
      List<AccessControl> aclList = null;
      String cacheKey = creds.getValueForKey("credentials.esp.loginID") + ":"
         + creds.getValueForKey("credentials.esp.group.name");

      // check cache for ACLs
      Cache cache = CacheManagerFactory.getInstance().get("acl.AclsByLoginGuid");
      if( cache.contains(cacheKey) )
      {
         aclList = (List<AccessControl>) cache.get(cacheKey);
      }
      else
      {
         // Not cached yet, so load the user's and group's ACLs and cascade them.
         String[] guids = null;
         try
         {
            // Index 0 holds the user GUID and index 1 the group GUID. An unknown entity here means
            // the credentials do not resolve, so it becomes InvalidCredentialsException.
            guids = persistor.getPermissionsQueriesIF().getUserAndGroupGuids(creds);
         }
         catch( UnknownEntityException ue )
         {
            throw new InvalidCredentialsException(ue);
         }

         // Both flags are true, and the cascade option is set, so the user's and group's controls
         // load together before cascadeAcls orders them.
         AccessControl[] acls = getAccessControlsEx(creds,
            new Attribute[]
            {
                  new Attribute(ACL_SUBJECT_USER_GUID_KEY, guids[0]),
                  new Attribute(ACL_SUBJECT_GROUP_GUID_KEY, guids[1]),
                  new Attribute(ACL_OPTION_CASCADE_KEY, "true")
            }, true, true);

         aclList = (List<AccessControl>) cache.put(cacheKey, cascadeAcls(acls));
      }

      return aclList;
   }

   /**
    * Maps each control GUID with scope 5 to the targets, and each with scope 6 to the sources, of
    * relations named by its def around its target GUID. Controls of other scopes get no entry,
    * which isEntityInAclNavigability treats as a match.
    */
   protected Map<String, Set<String>> getAclNavagabilityInfoFor(List<AccessControl> acls)
      throws PersistenceException
   {
      Map<String, Set<String>> retVal = new HashMap<String, Set<String>>(acls.size());
      for( AccessControl acl : acls )
      {
         Set<String> guids = null;
         if( 5 == acl.getTargetScopeInt().intValue() )
         {
            // Look up the guids reachable through the relation named by the ACL
            guids = persistor.getCommonQueriesIF()
               .getTargetGuidsOfRelationsForSourceGuidAndRelationName(acl.getTargetGuid(),
                  acl.getTargetDefName(), creds);
         }
         else if( 6 == acl.getTargetScopeInt().intValue() )
         {
            guids = persistor.getCommonQueriesIF()
               .getSourceGuidsOfRelationsForTargetGuidAndRelationName(acl.getTargetGuid(),
                  acl.getTargetDefName(), creds);
         }
         if( guids != null )
            retVal.put(acl.getGUID(), guids);
      }
      return retVal;
   }

   /**
    * Collects the names of the entity's relations; a null relations array yields an empty set.
    */
   protected Set<String> getEntityNavagabilityInfoFor(Entity entity)
   {
      Set<String> retVal = new HashSet<String>();
      Relation[] relations = entity.getRelations();
      if( relations != null )
         for( Relation r : relations )
            retVal.add(r.getName());
      return retVal;
   }

   /**
    * The first action-7 control that is granted or has scope 1 decides. Denied controls of other
    * scopes are passed over, so a lower-ranked grant can still apply.
    */
   protected boolean isQueryAllowed(List<AccessControl> acls)
   {
      boolean retVal = DEFAULT_ACL_VALUE;
      for( AccessControl acl : acls )
         if( 7 == acl.getActionInt().intValue()
            && (acl.isGranted() || 1 == acl.getTargetScopeInt().intValue()) )
         {
            retVal = acl.isGranted();
            break;
         }
      return retVal;
   }

   /**
    * Compares case-insensitively, and a null name never matches.
    */
   private boolean isActionWithoutAccessControl(String action)
   {
      for( int i = 0; i < ACTIONS_WITHOUT_ACCESSCONTROL.length; i++ )
      {
         if( ACTIONS_WITHOUT_ACCESSCONTROL[i].equalsIgnoreCase(action) )
            return true;

         if( ACTIONS_WITHOUT_ACCESSCONTROL[i].equalsIgnoreCase(action) )
            return true;
      }
      return false;
   }
}
