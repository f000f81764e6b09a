package dalveza.esp.core.manager.handler;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects changes per entity guid and later issues them. State is held in plain HashMaps with no
 * synchronization.
 */
public class ChangesHandler {
    private Map<String, List<Change>> guidsToChanges = new HashMap<String, List<Change>>();

    private Map<String, Entity> guidsToEntities = new HashMap<String, Entity>();

    public List<Change> getChangeForGuid(String g) {
        // Returns null for a guid that was never observed, otherwise the live list of changes.
        return guidsToChanges.get(g);
    }

    /**
     * Records a change for the entity, keyed by its guid.  The first entity
     * instance observed for a guid is the one kept.
     * 
     * @param change
     * @param entity
     */
    public void observeChangeForEntity(Change change, Entity entity) {
        // A null entity fails with NullPointerException at getGUID rather than
        // IllegalArgumentException.
        if (null == change || entity.getGUID() == null) {
            throw new IllegalArgumentException();
        }
        String guid = entity.getGUID();
        List<Change> changesForEntity = guidsToChanges.get(guid);
        if (null == changesForEntity) {
            changesForEntity = new ArrayList<Change>();
            guidsToChanges.put(guid, changesForEntity);
        }
        changesForEntity.add(change);
        if (!guidsToEntities.containsKey(guid)) {
            guidsToEntities.put(guid, entity);
        }
    }

    /**
     * Shortcut for observing a new Change of the given type for each of the entities.
     * 
     * @param modifiedInContainerParam the change type
     * @param entities
     */
    public void observeChangesForEntities(String modifiedInContainerParam, Collection<Entity> entities) {
        if (null == modifiedInContainerParam || null == entities) {
            throw new IllegalArgumentException();
        }
        Iterator<Entity> entIter = entities.iterator();
        Entity ent;
        while (entIter.hasNext()) {
            ent = entIter.next();
            this.observeChangeForEntity(new Change(ent, modifiedInContainerParam), ent);
        }
    }

    /**
     * Issues the observed changes.  Per entity, relation changes are submitted as they are
     * and the other changes are coalesced into a single change; add and delete changes are
     * only emitted if the entity definition asks for them.  Other changes bump the entity
     * version, and the entity is updated if versionBump is set.
     * 
     * @param persistor
     * @param versionBump
     * @param creds
     *
     */
    public void issueChangesAndVersionBumps(PersistorIF persistor, boolean versionBump, Credentials creds)
            throws PersistenceException {

        if (guidsToChanges.isEmpty()) {
            //We have no changes to process, exit immediately
            return;
        }

        // Every key has both a change list and an entity, because observeChangeForEntity always
        // stores them together.
        Set<String> guidsToChange = guidsToChanges.keySet();
        Iterator<String> guidsToChangeIter = guidsToChange.iterator();
        String guid;
        while (guidsToChangeIter.hasNext()) {
            guid = guidsToChangeIter.next();
            new HashSet<>();
            List<Change> changes = guidsToChanges.get(guid);
            Entity entity = guidsToEntities.get(guid);
            List<Change> changesToSubmit = new ArrayList<Change>();
            String coalescedType = null;

            // only emit add/delete changes if the EntityDef is marked as such.
            boolean emitAddChangeForEntityDef =
                    persistor.getDefsIF().getEntityDefForName(entity.getEntityDef(), false, false, creds).isAddChangesEntity();
            boolean emitDeleteChangeForEntityDef =
                    persistor.getDefsIF().getEntityDefForName(entity.getEntityDef(), false, false, creds).isDeleteChangesEntity();
            if (null != changes) {
                Iterator<Change> changesIter = changes.iterator();
                while (changesIter.hasNext()) {
                    Change c = changesIter.next();
                    String changeType = c.getChangeType();
                    // Changes with a null type are dropped.
                    if (null != changeType) {
                        boolean addChange = "ADD".equals(changeType);
                        boolean deleteChange = "DEL".equals(changeType);

                        //Relation changes are submitted without coalescing
                        if (changeType.startsWith("ADD REL") || changeType.startsWith("DEL REL")) {
                            changesToSubmit.add(c);
                        } else if (addChange) {
                            if (emitAddChangeForEntityDef) {
                                coalescedType = coalesceType(coalescedType, changeType);
                            }
                        } else if (deleteChange) {
                            if (emitDeleteChangeForEntityDef) {
                                coalescedType = coalesceType(coalescedType, changeType);
                            }
                        } else {
                            coalescedType = coalesceType(coalescedType, changeType);
                        }
                    }
                }

                if (null != coalescedType) {
                    changesToSubmit.add(new Change(entity, coalescedType));
                }
                // A null version counts as 0, so the first bump gives 1. One new version is
                // computed per entity, and every bumped change of that entity carries it: version
                // 4 gives 5 for each.
                int oldVersion = (null == entity.getVersion()) ? 0 : entity.getVersion();

                Integer newVersion = new Integer(oldVersion + 1);

                //Now send the changes messages out

                Iterator<Change> changesToSubmitIter = changesToSubmit.iterator();
                while (changesToSubmitIter.hasNext()) {
                    Change ch = changesToSubmitIter.next();
                    boolean addChange = "ADD".equals(ch.getChangeType());
                    boolean deleteChange = "DEL".equals(ch.getChangeType());

                    // ADD and DEL are compared exactly, so relation changes fall into the else
                    // branch and bump the version. ADD and DEL changes are sent without a bump.
                    if (addChange) {
                        if (emitAddChangeForEntityDef) {
                            ChangesManager.getInstance().createChange(ch);
                        }
                    } else if (deleteChange) {
                        if (emitDeleteChangeForEntityDef) {
                            ChangesManager.getInstance().createChange(ch);
                        }
                    } else {
                        //Now bump the version and send the change
                        entity.setVersion(newVersion);
                        ch.setEntityVersion(newVersion);

                        ChangesManager.getInstance().createChange(ch);

                    }
                }
                // The in-memory version is already changed at this point. It is persisted only
                // when versionBump is set, and then updateEntity runs even if no change bumped it.
                if (versionBump) {
                    persistor.getCrudIF().updateEntity(entity, false, creds);
                }
            }
        }

    }

    /**
     * Describes a relation add or delete change.
     * @param type -- must be one of ADD REL or DEL REL
     * @param rel -- must have a name and source and target guids
     * @return String 
     */
    public String describeAddDelRelationChange(String type, Relation rel) {
        if (null == type || null == rel) {
            throw new IllegalArgumentException("Type and rel must be non-null");
        }
        else if (null == rel.getName() || null == rel.getTargetEntityGuid() || (null == rel.sourceEntity() || null == rel.sourceEntity().getGUID())) {
            throw new IllegalArgumentException("Rel param must have a name and source and target guids");
        }
        else if (!type.equals("ADD REL") && !type.equals("DEL REL")) {
            throw new IllegalArgumentException("Type param must be one of ADD REL or DEL REL");
        }
        
        // Example: type "ADD REL", name "owner", source g1, target g2 gives "ADD REL:owner,
        // source=g1, target=g2".
        String desc = type + ":" + rel.getName() + ", source=" + rel.sourceEntity().getGUID()  + ", target=" + rel.getTargetEntityGuid();
        
        return desc;
    }
    
    /**
     * Returns the final version of each of the given entities:
     * an empty array if the entityGuids set is null
     * <guid name, version-as-string>
     * <guid name, "-1"> for unknown entities or those with null versions.
     * @param entityGuids
     * @return Attribute[]
     */
    public Attribute[] getUpdateResults(Set<String> entityGuids) {
        // Result order follows the iteration order of the given set.
        List<Attribute> result = new ArrayList<Attribute>();
        if (null != entityGuids) {
            for (String s : entityGuids) {
                Entity e = guidsToEntities.get(s);
                if (null == e) {
                    result.add(new Attribute(s, "-1"));
                }
                else {
                    Integer i = e.getVersion();
                    if (null == i) {
                        result.add(new Attribute(s, "-1"));
                    }
                else {
                    result.add(new Attribute(s, i.toString()));
                }}
            }
        }
        return result.toArray(new Attribute[result.size()]);
    }
    
    /**
     * Combines two change types: ADD or DEL wins (the first one if both are),
     * two different other types become MOD.  At least one of the
     * two parameters must be non-null.
     */
    public String coalesceType(String cType1, String cType2) {
        // Examples: (null, "X") gives "X"; ("X", "X") gives "X"; ("X", "Y") gives "MOD"; ("DEL",
        // "ADD") gives "DEL"; ("X", "ADD") gives "ADD".
        if (null == cType1 && null == cType2) {
            throw new IllegalArgumentException();
        }
        if (null == cType1) {
            return cType2;
        }
        if (null == cType2) {
            return cType1;
        }
        if (cType1.equals(cType2)) {
            return cType1;
        }
        if ("ADD".equals(cType1) || "DEL".equals(cType1)) {
            return cType1;
        }
        if ("ADD".equals(cType2) || "DEL".equals(cType2)) {
            return cType2;
        }
        return "MOD";
    }

}
