package dalveza.font.manager;

import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.IllegalSetException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.util.UUID;
import dalveza.font.domain.SetUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages font sets and smart sets: add, rename, change type, move, copy and delete. A set's type,
 * perm active flag, workgroup and user relation are kept in line with its parent set. The choice
 * between EntityManager(true) and EntityManager(false) follows set type and ownership.
 */
public class SetManager
{
    protected void setValidator(SetValidationDelegate validator)
    {
        this.validator = validator;
    }

    private SetValidationDelegate validator = new SetValidationDelegate();

    /**
     * Read by updateSet, removeSoleRelation, the adds in copySets, font updates and the
     * private-set queries. Written only by the setter and useTrustedEntMgrIfPossible, and kept on
     * the instance after a call sets it.
     */
    private boolean useTrustedEntityManager = false;

    public void setUseTrustedEntityManager(boolean useTrustedEntityManager)
    {
        this.useTrustedEntityManager = useTrustedEntityManager;
    }

    public Entity addSet(Credentials creds, Entity set) throws EspException
    {
        CoreServiceLog.info("SetManager.addSet has been invoked");

        // validate the input
        validator.validateAddSetInput(set);

        validateParentSetForAddSet(creds, set);

        // add creation fields
        SetUtils.addCreationFields(set, creds);

        Collection<Entity> entsToAdd = new ArrayList<Entity>();
        entsToAdd.add(set);

        // smart sets and private sets use the trusted entity manager
        EntityManager entityManager = null;

        // Smart sets and type "0" sets are added with EntityManager(true). All other sets use
        // EntityManager(false).
        if (set.getEntityDef().equals("font.smartSet"))
        {
            entityManager = new EntityManager(true);
        }
        else
        {
            if (SetUtils.getSetType(set).equals("0"))
            {
                entityManager = new EntityManager(true);
            }
            else
            {
                entityManager = new EntityManager(false);
            }
        }

        Collection<Entity> results = entityManager.addEntities(entsToAdd, creds, true);

        // only one entity got added, so pull it out and return
        Entity result = null;
        // null is returned when the entity manager does not return exactly one entity.
        if (results != null && results.size() == 1)
            result = (Entity)results.toArray()[0];

        return result;
    }

    /*
   * Returns a grouping of all Entities that were changed.
   */
    public Entity[] changeSetType(Credentials creds, Entity set) throws EspException
    {
        CoreServiceLog.info("SetManager.changeSetType has been invoked");

        // validate the input
        validator.validateChangeSetTypeInput(set);

        // get the set from the database
        Entity setFromDB = retrieveSet(set, creds);

        validator.validateVersion(set, setFromDB);

        // throw an error if the set is not a top level set
        Collection<Relation> rels = setFromDB.getRelationsByDefName("font.set.parentSet");
        if (rels != null && rels.size() > 0)
            throw new IllegalSetException("Can't change the type of a set which is not a top-level set");

        // get the new set type, either from the param or from the DB
        String type = null;
        Attribute attr = set.getAttribute("font.set.type");
        if (attr != null)
            type = attr.getValue();
        if (null == type)
            type = SetUtils.getSetType(setFromDB);

        // get the new permactive flag, either from the param or from the DB
        Boolean permActiveFlag = null;
        // A type "0" set is always given a perm active flag of false, whatever the caller sent.
        // For other types, the caller's flag is used when present, and otherwise the stored one,
        // with false as the default.
        if (type.equals("0"))
        {
            permActiveFlag = false;
            SetUtils.setSetPermActiveFlag(set, permActiveFlag);
        }
        else
        {
            permActiveFlag = SetUtils.getSetPermActiveFlag(set, null);
        }
        if (null == permActiveFlag)
        {
            permActiveFlag = SetUtils.getSetPermActiveFlag(setFromDB, Boolean.FALSE);
        }

        // A fixed workgroup guid blocks the change to type "1" for sets in that workgroup. Only
        // top-level sets reach here, because of the parentSet check above.
        if (type != null && type.equalsIgnoreCase("1"))
        {
            String workgroupGuid = setFromDB.getSoleRelationTargetGUID("font.set.workgroup");
            if (workgroupGuid != null && workgroupGuid.equalsIgnoreCase("55BD3AC3-CEC6-4635-B799-2B4C176392E1"))
            {
                throw new IllegalSetException("Sets that are within the My Fonts workgroup cannot be changed to type shared.");
            }
        }

        // get the uuid of the current user
        String userGuid = retrieveUserGuid(creds);

        // get a collection containing all of the new sets, children and parent, this will include
        // the set represented by the parameter
        Collection<Entity> entsToUpdate = retrieveSetTreeForRootSet(set, creds);

        // run update methods on each set in collection
        for (Entity ent : entsToUpdate)
        {
            updateSetType(ent, type, null, creds);
            updateSetUser(ent, type, userGuid, creds);
            // For type "0" the flag is written through setPermActiveFlag, which always uses
            // EntityManager(true). Other types go through updateSet and the instance's current
            // mode.
            if (type.equals("0"))
            {
                setPermActiveFlag(ent, false, creds);
            }
            else
            {
                updateSetPermActiveFlag(ent, permActiveFlag, null, creds);
            }
        }

        // okay, return the updated sets
        Entity[] ret = retrieveSets(entsToUpdate, creds);
        return ret;
    }

    public void renameSet(Credentials creds, Entity set) throws EspException
    {
        CoreServiceLog.info("SetManager.renameSet has been invoked");

        // validate the input
        validator.validateRenameSetInput(set);

        String newName = SetUtils.getSetName(set);

        // get the set from the DB
        Entity setFromDB = retrieveSet(set, creds);

        validator.validateVersion(set, setFromDB);

        // if the set is private and belongs to the current user use the trusted entity manager
        String currUserGuid = retrieveUserGuid(creds);
        String userGuidFromSet = setFromDB.getSoleRelationTargetGUID("font.set.font-user");

        // Ownership needs both guids present and equal. A set with no user relation never counts
        // as the caller's.
        boolean setBelongsToCurrUser = (currUserGuid != null && userGuidFromSet != null && currUserGuid.equals(userGuidFromSet));

        EntityManager entityManager = null;
        // The type comes from the caller's entity, not from the stored set.
        if (setBelongsToCurrUser && SetUtils.getSetType(set).equals("0"))
        {
            entityManager = new EntityManager(true);
        }
        else
        {
            entityManager = new EntityManager(false);
        }

        // create a set to update
        Entity setToUpdate = new Entity();

        // only set these three values
        setToUpdate.setEntityDef(setFromDB.getEntityDef());
        setToUpdate.setVersion(setFromDB.getVersion());
        setToUpdate.setGUID(setFromDB.getGUID());

        setToUpdate.addAttribute(new Attribute("font.set.name", newName));

        Collection<Entity> entsToUpdate = new ArrayList<Entity>();
        entsToUpdate.add(setToUpdate);

        // call the entity manager
        entityManager.updateEntities(entsToUpdate, creds);
    }

    public void deleteSets(Credentials creds, Entity[] sets) throws EspException
    {
        CoreServiceLog.info("SetManager.deleteSets has been invoked");

        // Note:  The sets are uniquely identified by their GUIDs, so in that sense they don't need
        // to have their versions checked.  The reason versions are validated is that the GUID, version
        // pairs need to validated together.
        validator.validateSetsNotNull(sets);
        for (Entity set : sets)
        {
            validator.validateSetNotNull(set);
            validator.validateSetGuid(set);
            validator.validateSetEntDef(set);
            validator.validateSetVersion(set);
        }

        // get the sets w/ their children
        Set<Entity> setsToDelete = new HashSet<Entity>();
        for (Entity set : sets)
        {
            List<Entity> children = retrieveSetTreeForRootSet(set, creds);
            setsToDelete.addAll(children);
        }

        // ensure sets are valid
        validator.validateVersions(sets, setsToDelete);

        // compute variables to determine whether to use trusted entity manager
        //   or to require full admin permissions
        boolean useTrusted = true;
        boolean mustBeFullAdmin = false;

        // get the current user's guid
        String currUserGuid = retrieveUserGuid(creds);

        // EntityManager(true) is chosen only if every set in every tree is a "font.set" of type
        // "0" owned by the caller. A single smart set, shared set, unowned set or another user's
        // set switches the whole delete to EntityManager(false).
        for (Entity set : setsToDelete)
        {
            boolean setIsPrivate = false;

            // smart sets and non-private sets can't be deleted with the trusted entity manager
            if (set.getEntityDef().equals("font.set"))
                setIsPrivate = SetUtils.getSetType(set).equals("0");
            if (set.getEntityDef().equals("font.smartSet") || !setIsPrivate)
            {
                useTrusted = false;
            }

            // sets that don't belong to the current user can't be deleted with the trusted entity manager
            String userGuid = SetUtils.getUserGuidForSet(set);
            if (userGuid == null || !userGuid.equals(currUserGuid))
            {
                useTrusted = false;
            }

            // a private set belonging to another user requires full admin permission
            if (setIsPrivate && userGuid != null && !userGuid.equals(currUserGuid))
            {
                mustBeFullAdmin = true;
            }

        } // (for set in setsToDelete)

        // if mustBeFullAdmin==true, then one of the sets to be deleted is a private set that
        //  doesn't belong to user, so check that the user is full admin and if not, throw an exception.
        if (mustBeFullAdmin)
        {
            // isUserFullAdmin throws IllegalArgumentException when currUserGuid is null. It
            // returns false when the user has no global permset or no isFullAdmin attribute.
            if (!isUserFullAdmin(currUserGuid, creds))
            {
                throw new InsufficientPrivilegesException("Only full admins can delete private sets belonging to other users.");
            }
        }

        // get the entity manager
        EntityManager entityManager = new EntityManager(useTrusted);

        // tell the entity manager to delete the sets
        entityManager.deleteEntities(setsToDelete, creds);

    }

    /*
   * Returns an array of Sets and Fonts that need to be updated
   */
    public Entity[] moveSets(Credentials creds,
                             Entity[] sets,
                             Entity parent) throws EspException
    {
        CoreServiceLog.info("SetManager.moveSets has been invoked");

        // validate the input
        validator.validateMoveOrCopyInput(sets, parent);

        // get a collection consisting of all the sets to move including their children
        Collection<Entity> setTrees = retrieveSetTreesForRootSets(sets, creds);

        // validate the versions of the sets
        validator.validateVersions(sets, setTrees);

        // retrieve the proposed parent and validate its version
        parent = retrieveAndVerifyParent(parent, creds);

        // makes sure the tree would not be degenerate, i.e. the dest parent is not in the sets being moved.
        SetUtils.assertNotDegenerateTree(sets, setTrees, parent);

        // For a set destination, the workgroup comes from the stored set's sole workgroup
        // relation. A set with none fails here.
        String destWorkgroupGuid = null;
        if (parent.getEntityDef().equals("font.workgroup"))
        {
            destWorkgroupGuid = parent.getGUID();
        }
        else
        {
            // retrieve the parent w/ its relations so we can get the workgroup guid
            Entity parentFromDB = retrieveSet(parent, creds);
            Relation rel = parentFromDB.getSoleRelationByDefName("font.set.workgroup");
            destWorkgroupGuid = rel.getTargetEntityGuid();
        }

        // get the subset of setTrees that represents the top-level sets
        Collection<Entity> topLevelSets = new HashSet<Entity>();
        for (Entity set : sets)
        {
            for (Entity retrievedSet : setTrees)
            {
                if (set.getGUID().equals(retrievedSet.getGUID()))
                    topLevelSets.add(retrievedSet);
            }
        }

        // This must run before updateSetsForMove and addFontsInSetsToWorkgroup, because both read
        // the field it sets.
        useTrustedEntMgrIfPossible(parent, setTrees, destWorkgroupGuid, creds);

        updateSetsForMove(topLevelSets, setTrees, parent, destWorkgroupGuid, creds);

        // for each font in the sets and children sets, make sure that the font is in the workgroup.
        // returning the updated fonts to this function caller so that collections record objects are updated
        List<Entity> updatedFonts = addFontsInSetsToWorkgroup(setTrees, destWorkgroupGuid, null, creds);

        // retrieve and return the updated set objects
        Entity[] setsToReturn = retrieveSets(setTrees, creds);

        // The result holds the updated sets first, then the fonts that were changed.
        List<Entity> retAsList = new ArrayList<Entity>();
        for (Entity set : setsToReturn)
        {
            retAsList.add(set);
        }

        for (Entity font : updatedFonts)
        {
            retAsList.add(font);
        }

        Entity[] ret = retAsList.toArray(new Entity[0]);
        return ret;
    }

    /**
     * The result goes into the instance field useTrustedEntityManager, which later update, delete
     * and add calls on this instance read. When the parent is neither a workgroup nor a type "0"
     * font.set, the field is left unchanged.
     */
    private void useTrustedEntMgrIfPossible(Entity parent, Collection<Entity> setTrees, String destWorkgroupGuid, Credentials creds)
            throws PersistenceException
    {
        // Only considered when the dest parent is a workgroup or a private set.  Turns on the trusted entity
        //   manager if the sets being moved are the current user's private sets, or if they are the current
        //   user's private sets and either the user may create fonts in the dest workgroup or the sets are empty.
        if (parent.getEntityDef().equals("font.workgroup")
                || parent.getEntityDef().equals("font.set") && "0".equals(SetUtils.getSetType(parent)))
        {
            String currUserGuid = retrieveUserGuid(creds);

            // If the dest is the current user's private set and the set trees being moved are all the
            //   current user's private sets in the same workgroup, then use trusted entity manager.

            // set containing both parent + set trees
            Collection<Entity> setsToCheck = new HashSet<Entity>();

            // check if the dest is the current user's private set
            if (SetUtils.isSetUsersPrivateSet(parent, currUserGuid))
            {
                boolean allPrivate = true;
                setsToCheck.addAll(setTrees);

                String parentWorkgroupGuid = SetUtils.getWorkgroupGuidForSet(parent);
                for (Entity set : setsToCheck)
                {
                    if (!SetUtils.isSetUsersPrivateSetInSameWorkgroup(set, currUserGuid, parentWorkgroupGuid))
                    {
                        allPrivate = false;
                        break;
                    }
                }

                if (allPrivate)
                {
                    setUseTrustedEntityManager(true);
                    return;
                }
            }

            // check if only moving private sets which belong to the current user
            setsToCheck.clear();
            if (parent.getEntityDef().equals("font.set"))
                setsToCheck.add(parent);
            setsToCheck.addAll(setTrees);
            for (Entity set : setsToCheck)
            {
                if (!SetUtils.isSetUsersPrivateSet(set, currUserGuid))
                {
                    // Moving private sets that don't belong to the current user, requires full admin permission
                    setUseTrustedEntityManager(false);
                    return;
                }
            }

            // check if the user has permission to create fonts in the dest workgroup
            PersistorIF persistor = PersistorFactory.getPersistor();
            PermissionsQueriesIF permQueries = persistor.getPermissionsQueriesIF();
            // Permission to create or delete fonts in the destination workgroup is enough. The
            // fonts in the moved sets will be added to that workgroup.
            if (permQueries.doesUserHavePermissionInContext("font.permissions.canCreateOrDeleteFonts",
                    "font.permissions", currUserGuid, destWorkgroupGuid, creds))
            {
                setUseTrustedEntityManager(true);
                return;
            }

            // check if all the set trees are empty
            boolean allSetTreesAreEmpty = true;
            for (Entity set : setTrees)
            {
                Long numFontsInSet = null;
                try
                {
                    numFontsInSet = new FontManager().getNumOfFontFacesInFontSet(set.getGUID(), creds, new EntityManager());
                }
                catch (EspException e) {
                    allSetTreesAreEmpty = false;
                }

                if (numFontsInSet == null || numFontsInSet > 0)
                {
                    allSetTreesAreEmpty = false;
                    break;
                }
            }

            if (allSetTreesAreEmpty)
            {
                setUseTrustedEntityManager(true);
            }

            return;
        }
    }

    /*
   * parent must be a Set or Workgroup Entity with a guid and version.
   * Returns the new sets that were added, followed by the updated fonts.
   */
    public Entity[] copySets(Credentials creds,
                             Entity[] sets,
                             Entity parent) throws EspException
    {
        CoreServiceLog.info("SetManager.copySets has been invoked");

        // a list of new Set entities to add to the DB
        List<Entity> entsToAdd = new ArrayList<Entity>();

        // validate the input
        validator.validateMoveOrCopyInput(sets, parent);

        // get all the sets to copy including their children
        List<Entity> setTrees = retrieveSetTreesForRootSets(sets, creds);

        // make sure version numbers match
        validator.validateVersions(sets, setTrees);

        // retrieve the parent from the DB and validate its version
        parent = retrieveAndVerifyParent(parent, creds);

        // validate the parent of the copy
        validator.validateCopyParent(parent);

        // create a temporary mapping, this mapping is used to map updated parents of the old sets to the new sets
        // keys = oldGuid, value = Entity with oldGuid
        Map<String, Entity> oldSetGuidsToOldSets = new HashMap<String, Entity>();
        for (Entity set : setTrees)
        {
            oldSetGuidsToOldSets.put(set.getGUID(), set);
        }

        // populate variables that will be updated in the whole tree
        boolean parentIsSet = (parent != null && parent.getEntityDef().equals("font.set"));
        String topLevelType = parentIsSet ? SetUtils.getSetType(parent) : null;
        Boolean topLevelPermActiveFlag = parentIsSet ? SetUtils.getSetPermActiveFlag(parent, false) : null;

        String destWorkgroupGuid = null;
        if (parentIsSet)
        {
            // retrieve the parent w/ its relations so we can get the workgroup guid
            Entity parentFromDB = retrieveSet(parent, creds);
            Relation rel = parentFromDB.getSoleRelationByDefName("font.set.workgroup");
            destWorkgroupGuid = rel.getTargetEntityGuid();
        }
        else
        {
            destWorkgroupGuid = parent.getGUID();
        }

        String userGuid = retrieveUserGuid(creds);

        // these 3 mappings are used so that the parent relation of each copied set can be updated appropriately,
        //   i.e. each set that had its guid updated needs to have its parent relationship updated.
        Map<String, String> tempSetGuidsToOldSetGuids = new HashMap<String, String>();
        Map<String, String> oldSetGuidsToTempSetGuids = new HashMap<String, String>();   // each value is a temp set guid
        Map<String, String> tempSetGuidsToNewSetGuids = new HashMap<String, String>();   // each value is a new set guid

        useTrustedEntMgrIfPossible(parent, setTrees, destWorkgroupGuid, creds);

        // The copy relies on setTrees listing every parent before its children.
        // retrieveSetTreeForRootSet puts the root first, and retrieveAllChildrenSets adds a level
        // of children before recursing into them. That order lets a child find its parent's copy
        // in entsToAdd and in oldSetGuidsToTempSetGuids.
        for (Entity set : setTrees)
        {
            // a new temp new set to be added
            Entity newSet = new Entity(set);

            // give the new set a temp guid and record the mapping between the temp and the old guid
            newSet.setGUID(new UUID().toString());
            tempSetGuidsToOldSetGuids.put(newSet.getGUID(), set.getGUID());
            oldSetGuidsToTempSetGuids.put(set.getGUID(), newSet.getGUID());

            // add creation fields
            SetUtils.addCreationFields(newSet, creds);

            // remove all relations from the new set.
            newSet.clearRelations();

            // add a relation from the new set to the workgroup
            String relName = null;
            if (newSet.getEntityDef().equals("font.set"))
                relName = "font.set.workgroup";
            else if (newSet.getEntityDef().equals("font.smartSet"))
                relName = "font.smartSet.workgroup";
            newSet.addRelation(new Relation(relName, newSet, destWorkgroupGuid));

            // If the set def is font.set, will need to set some fields based on whether this is regarded as
            //   a children set or a top-level set
            if (newSet.getEntityDef().equals("font.set"))
            {
                // get the map to figure out the old guid for this new guid
                String oldGuidForThisSet = tempSetGuidsToOldSetGuids.get(newSet.getGUID());

                // see if the original set was one of the root sets being copied
                boolean isDirectlyUnderParentParam = false;
                for (Entity tempSet : sets)
                {
                    if (tempSet.getGUID().equals(oldGuidForThisSet))
                    {
                        isDirectlyUnderParentParam = true;
                        break;
                    }
                }

                if (isDirectlyUnderParentParam)
                {
                    // figure out the new parent set's guid
                    if (parentIsSet)
                    {
                        // if destination is a set, set parent
                        // also need to make significant fields match those of parent set, otherwise
                        // child set will be invalid
                        SetUtils.setParentSet(newSet, parent.getGUID());
                        SetUtils.setSetType(newSet, parent);
                        SetUtils.setSetPermActiveFlag(newSet, parent);
                    }
                    else
                    {
                        String parentWorkgroupType = SetUtils.getGroupType(parent);
                        if (parentWorkgroupType != null && parentWorkgroupType.equals("2"))
                        {
                            SetUtils.setSetType(newSet, "0");
                        }
                    }
                }
                else
                {
                    // get the old guid of the parent of this new set
                    Entity oldSet = oldSetGuidsToOldSets.get(oldGuidForThisSet);
                    String oldParentGuid = oldSet.getSoleRelationTargetGUID("font.set.parentSet");
                    // The in-memory copy from the tree query may lack the parentSet relation, so
                    // the set is fetched again before giving up.
                    if (oldParentGuid == null)
                    {
                        Entity oldSetRetrieved = retrieveSet(oldSet, creds);
                        oldParentGuid = oldSetRetrieved.getSoleRelationTargetGUID("font.set.parentSet");
                        if (oldParentGuid == null)
                        {
                            throw new IllegalSetException("Can't get parent guid for old set");
                        }
                    }

                    // using the old guid for the parent of this new set, get the new temp guid of this temp set's parent.
                    String newEntityGuid = oldSetGuidsToTempSetGuids.get(oldParentGuid);

                    // set the parent of this new set
                    SetUtils.setParentSet(newSet, newEntityGuid);

                    // sets type and perm active flag should match those of the parent
                    if (topLevelType != null)
                    {
                        SetUtils.setSetType(newSet, topLevelType);
                    }
                    else
                    {
                        // With no destination set to copy from, the child takes its type from its
                        // parent's new copy. The search matches the parent's temp guid, which
                        // entsToAdd entries still hold at this point.
                        Entity parentSet = null;
                        for (Entity possibleParent : entsToAdd)
                        {
                            if (possibleParent.getGUID().equals(newEntityGuid))
                            {
                                parentSet = possibleParent;
                            }
                        }

                        if (parentSet == null)
                        {
                            throw new IllegalSetException("Couldn't find new parent set to get its set type");
                        }

                        SetUtils.setSetType(newSet, parentSet);
                    }

                    if (topLevelPermActiveFlag != null)
                    {
                        SetUtils.setSetPermActiveFlag(newSet, topLevelPermActiveFlag);
                    }
                    else
                    {
                        Entity parentSet = null;
                        for (Entity possibleParent : entsToAdd)
                        {
                            if (possibleParent.getGUID().equals(newEntityGuid))
                            {
                                parentSet = possibleParent;
                            }
                        }

                        if (parentSet == null)
                        {
                            throw new IllegalSetException("Couldn't find new parent set to get its set perm active flag");
                        }

                        SetUtils.setSetPermActiveFlag(newSet, parentSet);
                    }
                }
            }

            // set user for set
            if (newSet.getEntityDef().equals("font.smartSet") || SetUtils.getSetType(newSet).equals("0"))
                SetUtils.setUser(newSet, userGuid);

            // stick it in entsToAdd
            entsToAdd.add(newSet);

        } // (for set in setTrees)

        List<Entity> newlyAddedSets = new ArrayList<Entity>();
        // Sets are added one at a time in entsToAdd order. A parent is therefore already stored,
        // and its temp-to-new guid entry recorded, before any child whose parentSet relation still
        // holds the parent's temp guid.
        for (Entity setToAdd : entsToAdd)
        {
            // iterate through each relation, checking the guid that each relation points to.  If that is in the tempSetGuidsToNewSetGuids
            // map, replace the guid in the relation with the guid it maps to
            Collection<Relation> rels = setToAdd.getRelationsAsCollection();
            if (rels != null)
            {
                Iterator<Relation> iter = rels.iterator();
                while (iter.hasNext())
                {
                    Relation rel = iter.next();
                    String foundGuid = rel.getTargetEntityGuid();
                    // Only relations that target a copied set's temp guid get rewritten. The
                    // workgroup relation targets a real guid, is absent from the map and is left
                    // as it is.
                    String newGuid = tempSetGuidsToNewSetGuids.get(foundGuid);
                    if (newGuid != null)
                        rel.setTargetEntityGuid(newGuid);
                }
            }

            Collection<Entity> entities = new ArrayList<Entity>();
            entities.add(setToAdd);

            // add the entity and record the guid it was given
            String tempGuid = setToAdd.getGUID();
            Collection<Entity> results = new EntityManager(useTrustedEntityManager).addEntities(entities, creds, false);

            // should be just one result entity
            Entity newlyAddedSet = null;
            for (Entity ent : results)
            {
                newlyAddedSet = ent;
                break;
            }

            // The entity manager may return a guid other than the temp one. Later children and the
            // final old-to-new map both depend on this entry, so each add must return at least one
            // entity.
            tempSetGuidsToNewSetGuids.put(tempGuid, newlyAddedSet.getGUID());

            // build a list of added sets for later use
            newlyAddedSets.add(newlyAddedSet);

        }  // (for setToAdd in entsToAdd)

        // now have a mapping of the old set guids to temp set guids.
        // okay, also have a map of temp set guids to new set guids.
        // from that, we can derive a map from old set guids to new set guids
        Map<String, String> oldSetGuidsToNewlyAddedSetGuids = new HashMap<String, String>();
        for (String oldSetGuid : oldSetGuidsToTempSetGuids.keySet())
        {
            String tempSetGuid = oldSetGuidsToTempSetGuids.get(oldSetGuid);
            if (tempSetGuid == null)
            {
                throw new IllegalSetException("Couldn't find temp set guid for old set guid");
            }

            String newSetGuid = tempSetGuidsToNewSetGuids.get(tempSetGuid);
            if (newSetGuid == null)
            {
                throw new IllegalSetException("Couldn't find new set guid for temp set guid");
            }

            oldSetGuidsToNewlyAddedSetGuids.put(oldSetGuid, newSetGuid);
        }

        // for each font in the sets and children sets, make sure that the font is in the workgroup.
        // for each font, also add the newly created sets that were created for the appropriate old set
        // returning the updated fonts to this function caller so that collections record objects are updated
        List<Entity> updatedFonts = addFontsInSetsToWorkgroup(setTrees, destWorkgroupGuid, oldSetGuidsToNewlyAddedSetGuids, creds);

        // retrieve the newly added sets and return them.
        Entity[] setsToReturn = retrieveSets(newlyAddedSets, creds);

        // The result holds the new sets first, then the fonts that were changed.
        List<Entity> retAsList = new ArrayList<Entity>();
        for (Entity set : setsToReturn)
        {
            retAsList.add(set);
        }

        for (Entity font : updatedFonts)
        {
            retAsList.add(font);
        }

        Entity[] ret = retAsList.toArray(new Entity[0]);
        return ret;
    }

    /**
     * Returns an Entity[] consisting of all font.set Entities in the specified workgroup
     * that are private.
     */
    public Entity[] getPrivateSetsInWorkgroup(Credentials creds, String workgroupGuid) throws EspException
    {
        // Is private set
        QueryTerm matchPrivateSetQueryTerm =
                new QueryTerm("query.criterion.attribute.value-eq", "font.set.type", "font.set", "0");

        // Contained in the specified workgroup
        String[] groupArray = { workgroupGuid };
        QueryTerm matchGroupRelationsTerm =
                new QueryTerm("query.criterion.relation.sources", "font.set.workgroup", "esp.group", groupArray);

        // Combine the above criteria
        QueryTerm[] subqueries = { matchPrivateSetQueryTerm, matchGroupRelationsTerm };
        // Matches "font.set" entities of type "0" that are related to the given workgroup. Only
        // their user relation is returned.
        QueryTerm queryTerm = new QueryTerm("query.operator.AND", null, "font.set", subqueries);

        // Return the font.set.font-user relation info so we can figure out which user owns the
        // private set.
        Entity returnTemplate = Query.makeReturnTemplate(null, new String[] { "font.set.font-user" });

        return (new EntityManager(useTrustedEntityManager)).queryForEntities(creds, queryTerm, returnTemplate, null);
    }

    /**
     * Returns an Entity[] consisting of all font.set Entities in the specified workgroup
     * that are private and belong to the specified user.
     */
    public Entity[] getPrivateSetsForUserInWorkgroup(Credentials creds, String userGuid, String workgroupGuid) throws EspException
    {
        // Is private set
        QueryTerm matchPrivateSetQueryTerm =
                new QueryTerm("query.criterion.attribute.value-eq", "font.set.type", "font.set", "0");

        // Contained in the specified workgroup
        String[] groupArray = { workgroupGuid };
        QueryTerm matchGroupRelationsTerm =
                new QueryTerm("query.criterion.relation.sources", "font.set.workgroup", "esp.group", groupArray);

        // Owned by specified user
        String[] userArray = { userGuid };
        QueryTerm matchUserRelationsTerm =
                new QueryTerm("query.criterion.relation.sources", "font.set.font-user", "esp.user", userArray);

        // Combine the above criteria
        QueryTerm[] subqueries = { matchPrivateSetQueryTerm, matchGroupRelationsTerm, matchUserRelationsTerm };
        // The same query as above, narrowed to sets related to the given user.
        QueryTerm queryTerm = new QueryTerm("query.operator.AND", null, "font.set", subqueries);

        // Return the font.set.font-user relation info so we can figure out which user owns the
        // private set.
        Entity returnTemplate =  Query.makeReturnTemplate(null, new String[] { "font.set.font-user" });

        return (new EntityManager(useTrustedEntityManager)).queryForEntities(creds, queryTerm, returnTemplate, null);
    }


    /**
     * Checks the set and removes any fonts which the user no longer has access to.
     * For example a user could remove a font from his "My Fonts" workgroup thus he should not
     * be able to see or search it anymore.
     *
     * @param creds The auth credentials.
     * @param privateSet The private set being inspected.
     */
    public void removeFontsFromSetThatAreNoLongerVisible(Credentials creds, Entity privateSet) throws EspException
    {
        // Find the fonts in the set
        QueryTerm qtFontFacesInSet = new QueryTerm("query.criterion.relation.sources",
                                                   "font.face.set", "font.face",
                                                   new String[] { privateSet.getGUID() } );

        // Find all workgroups that the user is a member of.
        QueryTerm qtTheUsersWorkgroups = new QueryTerm("query.criterion.relation.sources",
                                                       "esp.group.user", "font.workgroup",
                                                        new String[] { privateSet.getSoleRelationTargetGUID("font.set.font-user")} );

        // Find the fonts that are in those workgroups
        QueryTerm qtFontFacesInTheUsersWorkgroups = new QueryTerm("query.criterion.relation.sources.with-subquery",
                                                                  "font.face.workgroup", "font.face",
                                                                  new QueryTerm[] { qtTheUsersWorkgroups });


        // The query to find the fonts in the set which are not in the users workgroups.
        QueryTerm qtNotIn = new QueryTerm("query.operator.NOT-IN", null, "font.face",
                                           new QueryTerm[] { qtFontFacesInSet, qtFontFacesInTheUsersWorkgroups });


        // We only need the set relation info for the fonts which we'll be updating
        Entity returnTemplate =  Query.makeReturnTemplate(null, new String[] { "font.face.set" } );

        // Perform the query to find the fonts to remove.
        Entity[] fontFacesToRemoveFromSet = new EntityManager(useTrustedEntityManager).queryForEntities(creds, qtNotIn, returnTemplate, null);

        // If any were found remove them
        HashSet<Entity> entitiesToUpdate = new HashSet<Entity>();
        if (fontFacesToRemoveFromSet != null && fontFacesToRemoveFromSet.length > 0)
        {
            // Each font is cleared down to a single set relation to privateSet. Deleting it
            // removes the font from this set only; other relations stay.
            for (Entity fontFaceToRemoveFromSet : fontFacesToRemoveFromSet)
            {
                fontFaceToRemoveFromSet.clearRelations();
                fontFaceToRemoveFromSet.addRelation(new Relation("font.face.set", privateSet.getGUID()));
                entitiesToUpdate.add(fontFaceToRemoveFromSet);
            }

            new EntityManager(useTrustedEntityManager).deleteAttributesFromEntities(entitiesToUpdate, creds);
        }
    }

    /**
     * Workgroups and sets are fetched by different queries. The caller's version must match the
     * stored one.
     */
    private Entity retrieveAndVerifyParent(Entity parent, Credentials creds) throws EspException
    {
        Entity retrievedParent = null;

        // either a set or a smart set
        if (parent.getEntityDef().equals("font.set") || parent.getEntityDef().equals("font.smartSet"))
            retrievedParent = retrieveSet(parent, creds);
        else if (parent.getEntityDef().equals("font.workgroup"))
            retrievedParent = retrieveWorkgroup(parent, creds);

        // make sure the versions match
        validator.validateVersion(parent, retrievedParent);

        return retrievedParent;

    }

    // if no relation present, returns null without an exception
    private Entity retrieveParentOfThisChild(Entity child, Credentials creds) throws EspException
    {
        // Only the first parentSet relation is used. With none, null is returned and no query is
        // made.
        String parentGuid = null;
        Collection<Relation> rels = child.getRelationsByDefName("font.set.parentSet");
        if (rels != null && rels.size() > 0)
        {
            Iterator iterator = rels.iterator();
            if (iterator.hasNext())
            {
                Relation rel = (Relation)iterator.next();
                parentGuid = rel.getTargetEntityGuid();
            }
        }

        if (parentGuid != null)
            return retrieveSet(parentGuid, creds);
        else
            return null;
    }

    private void validateParentSetForAddSet(Credentials creds, Entity set) throws EspException, IllegalSetException
    {
        // get the parent of 'set', if one exists both sets must be the same type and any workgroup should also match
        Entity retrievedParent = retrieveParentOfThisChild(set, creds);

        if (retrievedParent != null)
        {
            String parentType = SetUtils.getSetType(retrievedParent);
            String type = SetUtils.getSetType(set);
            // A child must match its parent's type and perm active flag, with a missing flag
            // counted as false. The workgroup is compared only if the new set names one.
            if (!parentType.equals(type))
                throw new IllegalSetException("Can't add a set to a parent set of a different type.");

            Boolean parentPermActiveFlag = SetUtils.getSetPermActiveFlag(retrievedParent, false);
            Boolean permActiveFlag = SetUtils.getSetPermActiveFlag(set, false);

            if (!parentPermActiveFlag.equals(permActiveFlag))
                throw new IllegalSetException("Can't add a set to a parent set with a different perm active flag.");

            String setGroupGuid = set.getSoleRelationTargetGUID("font.set.workgroup");
            if (setGroupGuid != null)
            {
                String parentSetGroupGuid = retrievedParent.getSoleRelationTargetGUID("font.set.workgroup");
                if (!setGroupGuid.equals(parentSetGroupGuid))
                    throw new IllegalSetException("Can't add a set to a parent set in a different workgroup.");
            }
        }
    }

    private void updateSetsForMove(Collection<Entity> topLevelSets, Collection<Entity> allSets, Entity parent,
                                   String destWorkgroupGuid, Credentials creds) throws EspException
    {
        // With a set destination, the whole tree takes the parent's type and flag. The user is the
        // parent's user, or the caller when the parent has none. For a type "1" parent,
        // updateSetUser removes the user relation instead.
        if (parent != null && parent.getEntityDef().equals("font.set"))
        {
            // point the top-level sets at the new parent set
            for (Entity set : topLevelSets)
            {
                updateParentSet(set, parent.getGUID(), creds);
            }

            // update every set in setTrees
            for (Entity set : allSets)
            {
                // set the type to parent's type
                updateSetType(set, SetUtils.getSetType(parent), null, creds);

                // set the permanence of the set
                updateSetPermActiveFlag(set, SetUtils.getSetPermActiveFlag(parent, false), null, creds);

                // update the user relation
                String userGuid = SetUtils.getUserGuidForSet(parent);
                if (userGuid == null)
                    userGuid = retrieveUserGuid(creds);
                updateSetUser(set, SetUtils.getSetType(parent), userGuid, creds);
            }

        } // (if dest is regular set)
        else
        {
            // remove the parent set relation, if any, from "sets"
            for (Entity set : topLevelSets)			// all the sets in setTrees either have or will have some
                removeParentSet(set, creds); 		//   type of Set-Parent relation. Only do this for topLevelSets
        }

        // update the workgroup relation of all sets in setTrees
        // setTrees encompasses "sets" because setTrees are the sets in "sets" plus all of their children
        for (Entity set : allSets)
        {
            updateWorkgroup(set, destWorkgroupGuid, creds);
        } // (for set in allSets)
    }

    // returns a list consisting of set + all of its children
    private List<Entity> retrieveSetTreeForRootSet(Entity set, Credentials creds) throws EspException
    {
        List<Entity> results = new ArrayList<Entity>();
        // The first element is the stored root. Its descendants follow in level-then-recursion
        // order, which copySets relies on.
        Entity setFromDB = retrieveSet(set, creds);
        results.add(setFromDB);
        retrieveAllChildrenSets(set, results, creds);
        return results;
    }

    // returns a list consisting of all the sets in sets plus all the children sets of those sets
    private List<Entity> retrieveSetTreesForRootSets(Entity[] sets, Credentials creds) throws EspException
    {
        List<Entity> results = new ArrayList<Entity>();
        for (Entity set : sets)
        {
            results.addAll(retrieveSetTreeForRootSet(set, creds));
        }
        return results;
    }

    // the results list will contain all of the children set Entities of set plus
    // all the children of those children and so on.  the list does not contain the root set, only its children.
    private void retrieveAllChildrenSets(Entity set, List<Entity> results, Credentials creds) throws EspException
    {
        List<Entity> children = retrieveDirectChildrenOfSet(set, creds);
        // Recursion stops at sets with no children. Each level runs one query per set.
        if (children != null && children.size() > 0)
        {
            results.addAll(children);
            for (Entity child : children)
            {
                retrieveAllChildrenSets(child, results, creds);
            }
        }
    }

    // returns a List of child Sets of 'set' with their attributes and relations.
    // list can be empty, but should never be null.
    private List<Entity> retrieveDirectChildrenOfSet(Entity set, Credentials creds) throws EspException
    {
        List<Entity> ret = new ArrayList<Entity>();
        Entity[] sets = null;

        // get the query string
        QueryTerm qt = new QueryTerm(
                "query.criterion.relation.sources",
                "font.set.parentSet",
                "font.set",
                new String[]
                        { set.getGUID() },
                null);

        // get the return template
        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", "*"));
        returnTemplate.addRelation(new Relation("*", returnTemplate, new UUID().toString()));

        // get the entities
        sets = new EntityManager().queryForEntities(creds, qt, returnTemplate, null);

        // grab the sets from sets
        if (sets != null)
        {
            for (Entity resultSet : sets)
            {
                ret.add(resultSet);
            }
        }

        return ret;
    }

    // setTrees is a collection of all the sets whose fonts need updating
    private List<Entity> addFontsInSetsToWorkgroup(Collection<Entity> setTrees, String groupGuid, Map<String, String>
            oldSetGuidsToNewSetGuids, Credentials creds) throws EspException
    {
        // An empty or null tree returns an empty list without running any query.
        if (setTrees == null || setTrees.isEmpty())
            return new ArrayList<Entity>();

        Set<String> guidsOfFontsToReturn = new HashSet<String>();

        // get an array of guids from setTrees and check if all the sets are smart sets
        String[] setGuids = new String[setTrees.size()];
        int i = 0;
        boolean allSetsAreSmart = true;
        for (Entity set : setTrees)
        {
            setGuids[i] = set.getGUID();
            // A set with a null entity def does not clear allSetsAreSmart. Only a non-null def
            // other than "font.smartSet" does.
            if (set.getEntityDef() != null && !set.getEntityDef().equals("font.smartSet"))
                allSetsAreSmart = false;
            i++;
        }

        // short-circuit if all the sets are smart sets
        if (allSetsAreSmart)
            return new ArrayList<Entity>();

        // get the query string
        QueryTerm qt = new QueryTerm(
                "query.criterion.relation.sources",
                "font.face.set",
                "font.face",
                setGuids,
                null);

        // get the return template
        Entity returnTemplate =  Query.makeReturnTemplate(null, new String[] { "font.face.workgroup", "font.face.set"  } );

        // get the entities
        Entity[] fonts = new EntityManager().queryForEntities(creds, qt, returnTemplate, null);

        List<Entity> fontsToReturn = new ArrayList<Entity>();

        // for each font, if the font is not in the workgroup, add a relation to the workgroup.
        // the relation is not added to the font entity directly; instead a new entity with only the
        //   def, guid and version of the font gets the new relations and is passed to the entity manager.
        for (Entity font : fonts)
        {
            boolean updateThisFont = false;

            // make sure and set the version number
            Entity fontToUpdate = new Entity();
            fontToUpdate.setEntityDef(font.getEntityDef());
            fontToUpdate.setGUID(font.getGUID());
            fontToUpdate.setVersion(-1);

            Collection<String> targetGroupGuids = font.getRelationTargetGuidsByDefName("font.face.workgroup");
            if (!targetGroupGuids.contains(groupGuid))
            {
                fontToUpdate.addRelation(new Relation("font.face.workgroup", font, groupGuid));
                updateThisFont = true;
            }

            // If != null, this is a copy operation, and in addition to guaranteeing that each font is in the
            //   workgroup, also need to make sure that each font is contained in the copies of the sets it
            //   was in.  The map gives the new set guid for each old set guid.
            if (oldSetGuidsToNewSetGuids != null)
            {
                Collection<String> targetSetGuids = font.getRelationTargetGuidsByDefName("font.face.set");
                if (targetSetGuids != null && !targetSetGuids.isEmpty())
                {
                    for (String oldGuid : targetSetGuids)
                    {
                        // add a relation to the copy of this old set, if there is one
                        String newSetGuid = oldSetGuidsToNewSetGuids.get(oldGuid);
                        if (newSetGuid != null)
                        {
                            fontToUpdate.addRelation(new Relation("font.face.set", font, newSetGuid));
                            updateThisFont = true;
                        }

                    }
                } // (font has a set relation)
            } // (map parameter is non-null, i.e. copy operation)

            if (updateThisFont)
            {
                // okay, get the controller to update the font.
                Collection<Entity> fontsToUpdate = new ArrayList<Entity>();
                fontsToUpdate.add(fontToUpdate);
                new EntityManager(useTrustedEntityManager).updateEntities(fontsToUpdate, creds);

                // Guids are collected in a set, so each updated font is re-read once. The returned
                // fonts are read after all updates, so they show the new relations.
                guidsOfFontsToReturn.add(font.getGUID().toString());
            }

        } // (for font in fonts)

        // if we updated no fonts, get out early with an empty list
        if (guidsOfFontsToReturn.size() == 0)
            return fontsToReturn;

        // okay, we've updated some fonts, so return those in the following list
        String[] fontGuids = new String[guidsOfFontsToReturn.size()];
        i = 0;
        for (String guid : guidsOfFontsToReturn)
        {
            fontGuids[i] = guid;
            i++;
        }

        // get the query string
        qt = new QueryTerm(
                "query.criterion.entity.guids",
                "font.face",
                "font.face",
                fontGuids,
                null);

        // get the entities
        Entity[] fontsToReturnAsArray = new EntityManager().queryForEntities(creds, qt, returnTemplate, null);

        // populate the Collection to return
        if (fontsToReturnAsArray != null)
        {
            for (Entity font : fontsToReturnAsArray)
            {
                fontsToReturn.add(font);
            }
        }

        return fontsToReturn;
    } //(addFontsInSetsToWorkgroup)

    // all sets in the collection must be smart or non-smart, cannot be a mixture
    private Entity[] retrieveSets(Collection<Entity> sets, Credentials creds) throws EspException
    {
        // All entities in the collection must share one def. A mix of "font.set" and
        // "font.smartSet" throws. So does an empty collection or other defs, since neither flag is
        // set.
        String[] guidsOfUpdatedSetsAsArray = new String[sets.size()];
        int i = 0;
        boolean hasSmartSets = false;
        boolean hasRegularSets = false;
        for (Entity set : sets)
        {
            guidsOfUpdatedSetsAsArray[i] = set.getGUID();
            if (set.getEntityDef().equals("font.set"))
                hasRegularSets = true;
            else if (set.getEntityDef().equals("font.smartSet"))
                hasSmartSets = true;

            i++;
        }

        String entDef = null;
        if (hasRegularSets && !hasSmartSets)
            entDef = "font.set";
        else if (hasSmartSets && !hasRegularSets)
            entDef = "font.smartSet";
        else
        {
            if (hasRegularSets && hasSmartSets)
                throw new IllegalArgumentException("Retrieving both regular and smart sets in one query not supported.");
            else
                throw new IllegalArgumentException("Retrieving sets that are neither regular nor smart not supported.");
        }

        // get the query string
        QueryTerm qt = new QueryTerm(
                "query.criterion.entity.guids",
                entDef,
                entDef,
                guidsOfUpdatedSetsAsArray,
                null);

        // get the return template
        Entity returnTemplate = new Entity();
        // The wildcard attribute and relation ask for all attributes and relations. The relation's
        // target is a fresh random guid, not a real entity.
        returnTemplate.addAttribute(new Attribute("*", "*"));
        returnTemplate.addRelation(new Relation("*", returnTemplate, new UUID().toString()));

        // get the entities
        Entity[] ret = new EntityManager().queryForEntities(creds, qt, returnTemplate, null);

        return ret;
    }

    private Entity retrieveSet(Entity set, Credentials creds) throws EspException
    {
        Collection<Entity> sets = new ArrayList<Entity>();
        sets.add(set);
        Entity[] results = retrieveSets(sets, creds);
        // Anything other than exactly one match, including none, is reported as
        // UnknownEntityException with the requested guid.
        if (results != null && results.length == 1)
            return results[0];

        throw new UnknownEntityException(set.getGUID());
    }

    private Entity retrieveWorkgroup(Entity wkgp, Credentials creds) throws EspException
    {
        // sanity check the param
        if (wkgp == null || wkgp.getGUID() == null)
            throw new IllegalArgumentException("wkgp param must be non-null and have a legal guid");

        String guid = wkgp.getGUID();
        // get the query string
        QueryTerm qt = new QueryTerm(
                "query.criterion.entity.guids",
                "font.workgroup",
                "font.workgroup",
                new String[]
                        {guid},
                null);

        // get the return template
        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", "*"));
        returnTemplate.addRelation(new Relation("*", returnTemplate, new UUID().toString()));

        // get the entities
        Entity[] ret = new EntityManager().queryForEntities(creds, qt, returnTemplate, null);

        // Returns the first match, or null when the workgroup is not found.
        if (ret != null && ret.length != 0)
            return ret[0];
        else
            return null;
    }

    private Entity retrieveSet(String guid, Credentials creds) throws EspException
    {
        Entity set = new Entity();
        set.setGUID(guid);
        set.setEntityDef("font.set");
        return retrieveSet(set, creds);
    }

    // parent is always of type font.set
    private void removeParentSet(Entity set, Credentials creds) throws EspException
    {
        removeSoleRelation(set, "font.set.parentSet", creds);
    }

    private void removeWorkgroupRelation(Entity set, Credentials creds) throws EspException
    {
        String relName = null;
        if (set.getEntityDef().equals("font.set"))
            relName = "font.set.workgroup";
        else
            relName = "font.smartSet.workgroup";

        removeSoleRelation(set, relName, creds);
    }

    // moves the given set to the given workgroup, unless it is already there
    private void updateWorkgroup(Entity set, String workgroupGuid, Credentials creds) throws EspException
    {
        boolean smart = set.getEntityDef().equals("font.smartSet");
        Relation existingUserRelation = null;
        if (smart)
            existingUserRelation = set.getSoleRelationByDefName("font.smartSet.workgroup");
        else
            existingUserRelation = set.getSoleRelationByDefName("font.set.workgroup");

        // Nothing is written when the set already points at the target workgroup.
        if (existingUserRelation != null && existingUserRelation.getTargetEntityGuid().equals(workgroupGuid))
            return;

        // remove the existing relation first
        removeWorkgroupRelation(set, creds);

        Entity setToUpdate = SetUtils.strippedSet(set);
        Relation rel = null;
        if (!smart)
            rel = new Relation("font.set.workgroup", setToUpdate, workgroupGuid);
        else
            rel = new Relation("font.smartSet.workgroup", setToUpdate, workgroupGuid);
        setToUpdate.addRelation(rel);
        updateSet(setToUpdate, creds);
    }

    private void updateSetType(Entity set, String parentType, String topLevelType, Credentials creds) throws EspException
    {
        String typeToSet = null;
        if (topLevelType != null)
            typeToSet = topLevelType;
        else
            typeToSet = parentType;

        String setType = SetUtils.getSetType(set);
        // The write is skipped when the stored type already matches.
        if (!setType.equals(typeToSet))
        {
            Entity setToUpdate = SetUtils.strippedSet(set);
            setToUpdate.addAttribute(new Attribute("font.set.type", typeToSet));

            updateSet(setToUpdate, creds);
        }
    }

    private void updateSetUser(Entity set, String parentType, String userGuid, Credentials creds) throws EspException
    {
        // if the parent is shared, remove the user from this set
        if (parentType.equals("1"))
            removeUserRelation(set, creds);
        else
        {
            // otherwise, if the user is null, throw an error, otherwise add a user relation
            if (userGuid == null)
                throw new IllegalArgumentException("Could not add user relation for private set");
            addUserRelation(set, userGuid, creds);
        }
    }

    private void updateSetPermActiveFlag(Entity set, boolean parentPermActiveFlag, Boolean topLevelPermActiveFlag, Credentials creds) throws EspException
    {
        boolean permActiveFlagToSet;

        // does the top level flag need to be applied?
        if (topLevelPermActiveFlag != null)
            permActiveFlagToSet = topLevelPermActiveFlag.booleanValue();
        else
            permActiveFlagToSet = parentPermActiveFlag;

        // does it even need to be set?
        boolean existingFlag = SetUtils.getSetPermActiveFlag(set, false).booleanValue();

        if (existingFlag != permActiveFlagToSet)
        {
            Entity setToUpdate = SetUtils.strippedSet(set);
            setToUpdate.addAttribute(new Attribute("font.set.isPermActive", Boolean.toString(permActiveFlagToSet)));
            updateSet(setToUpdate, creds);
        }
    }

    // adds a user relation, unless the set already has one to the given user
    private void addUserRelation(Entity set, String userGuid, Credentials creds) throws EspException
    {
        boolean smart = set.getEntityDef().equals("font.smartSet");
        Relation existingUserRelation = null;
        if (smart)
            existingUserRelation = set.getSoleRelationByDefName("font.smartSet.font-user");
        else
            existingUserRelation = set.getSoleRelationByDefName("font.set.font-user");

        // No update is made if the set already points at this user. A relation to another user
        // leads to a second relation being added here; it is not replaced.
        if (existingUserRelation != null && existingUserRelation.getTargetEntityGuid().equals(userGuid))
            return;

        Entity setToUpdate = SetUtils.strippedSet(set);
        Relation rel = null;
        if (!smart)
            rel = new Relation("font.set.font-user", setToUpdate, userGuid);
        else
            rel = new Relation("font.smartSet.font-user", setToUpdate, userGuid);
        setToUpdate.addRelation(rel);
        updateSet(setToUpdate, creds);
    }

    private void removeUserRelation(Entity set, Credentials creds) throws EspException
    {
        removeSoleRelation(set, "font.set.font-user", creds);
    }

    private void updateParentSet(Entity set, String guid, Credentials creds) throws EspException
    {
        // first remove parent set
        removeParentSet(set, creds);
        Entity setToUpdate = SetUtils.strippedSet(set);
        setToUpdate.addRelation(new Relation("font.set.parentSet", setToUpdate, guid));
        updateSet(setToUpdate, creds);
    }

    // sets the newState for the isPermActive field for the given set
    private void setPermActiveFlag(Entity set, boolean newState, Credentials creds) throws EspException
    {
        boolean existingState = SetUtils.getSetPermActiveFlag(set, false).booleanValue();
        if (existingState != newState)
        {
            Entity setToUpdate = SetUtils.strippedSet(set);
            setToUpdate.addAttribute(new Attribute("font.set.isPermActive", Boolean.toString(newState)));
            Collection<Entity> entsToUpdate = new ArrayList<Entity>();
            entsToUpdate.add(setToUpdate);
            new EntityManager(true).updateEntities(entsToUpdate, creds);
        }
    }

    private void updateSet(Entity set, Credentials creds) throws EspException
    {
        Collection<Entity> entsToUpdate = new ArrayList<Entity>();
        entsToUpdate.add(set);

        new EntityManager(useTrustedEntityManager).updateEntities(entsToUpdate, creds);
    }

    private void removeSoleRelation(Entity set, String relName, Credentials creds) throws EspException
    {
        // Only the single relation is sent to deleteAttributesFromEntities, on a stripped copy.
        // This deletes that relation and leaves the rest of the set alone.
        Relation rel = set.getSoleRelationByDefName(relName);
        if (rel != null)
        {
            Entity entToUpdate = SetUtils.strippedSet(set);
            entToUpdate.addRelation(rel);
            Collection<Entity> entsToUpdate = new ArrayList<Entity>();
            entsToUpdate.add(entToUpdate);
            new EntityManager(useTrustedEntityManager).deleteAttributesFromEntities(entsToUpdate, creds);

            // also remove the relation from the local copy of the set
            set.removeRelation(rel);
        }
    }

    private String retrieveUserGuid(Credentials creds) throws PersistenceException
    {
        String userName = creds.getValueForKey("credentials.esp.user.name");

        String userGuid = PersistorFactory.getPersistor().getPermissionsQueriesIF().getGuidForUserName(userName, creds);
        return userGuid;
    }

    protected static boolean isUserFullAdmin(String userUuid, Credentials creds) throws EspException
    {
        // get the user's global permissions entity.
        Entity permset = getGlobalPermsetForUserGuid(userUuid, creds);
        if (permset != null)
        {
            Attribute attr = permset.getAttribute("font.permissions.isFullAdmin");
            if (attr != null)
            {
                String val = attr.getValue();
                // Only an attribute value of "true", in any letter case, grants full admin.
                if (val.equalsIgnoreCase("true"))
                    return true;
            }
        }
        return false;
    }

    private static Entity getGlobalPermsetForUserGuid(String userUuid, Credentials creds) throws EspException
    {
        if (userUuid == null)
        {
            throw new IllegalArgumentException("user UUID must be non-null");
        }

        QueryTerm qt = new QueryTerm(
                "query.criterion.relation.sources",
                "esp.permset.user",
                "font.permissions",
                new String[]{userUuid});

        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", null));

        Entity[] permsets = (new EntityManager()).queryForEntities(creds, qt, returnTemplate, null);

        // permsets[0] will be the GlobalPermset
        if (permsets != null && permsets.length >= 1)
        {
            return permsets[0];
        }
        else
        {
            return null;
        }
    }


}
