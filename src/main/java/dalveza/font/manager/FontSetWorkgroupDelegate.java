/*
 * Adds font faces to a workgroup or set, removes them from it, or deletes them from the server,
 * and records font usage history when history reporting is enabled. The static entry points build
 * a fresh delegate per call, and its fields hold that request's state. Each operation first
 * validates the credentials, the fonts and the target, then loads each font's current workgroup
 * and set relations into a guid-keyed cache. It then chooses the regular or trusted entity manager
 * from the target's type and the user's permissions, and batches the changes into single entity
 * manager calls. Removal from a workgroup can end in full server deletion of fonts left without
 * any other workgroup.
 */
package dalveza.font.manager;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared logic for adding fonts to and removing fonts from workgroups and
 * sets.
 */
public class FontSetWorkgroupDelegate
{
    /**
     * Set by verifyWorkgroupOrSet: true when the target's entity definition is "font.set", false
     * for "font.workgroup". Later branches rely on it, so verifyWorkgroupOrSet must run before
     * resolveParentWorkgroup and before the relation-building loops.
     */
    boolean targetIsSet;
    String targetDefname;
    /**
     * Guid of the target set; assigned only when the target is a set.
     */
    String setGuid;
    /**
     * Guid of the target workgroup, or of the set's parent workgroup once resolveParentWorkgroup
     * has run for a set target.
     */
    String workgroupGuid;
    Entity parentWorkgroup;// For sets, this is the workgroup which contains the
                           // set.
    Set<String> fontParamGuids = new HashSet<String>();
    /**
     * Cache from font guid to the font as loaded from the database with its relations and history
     * attributes; filled only once per delegate by loadFontsRelations, and fonts missing from it
     * are treated as not found.
     */
    Map<String, Entity> guidToFontWithRelationsMap = new HashMap<String, Entity>();
    List<String> fontGuidsInSet = new ArrayList<String>();
    List<String> fontGuidsInWorkgroup = new ArrayList<String>();
    Credentials creds = null;
    FontManager fontMgr = null;

    public EntityManager getEntityMgr()
    {
        return fontMgr.getEntityMgr();
    }

    public EntityManager getTrustedEntityMgr()
    {
        return fontMgr.getTrustedEntityMgr();
    }

    /**
     * The delegate keeps per-request state in its fields, so one instance serves a single
     * operation; the static entry points each create a new one.
     */
    public FontSetWorkgroupDelegate(FontManager fontMgr, Credentials creds)
    {
        this.fontMgr = fontMgr;
        this.creds = creds;
    }

    /**
     * Adds every given font to the workgroup or set; for a set the fonts are also related to the
     * set's parent workgroup.
     */
    public static void relateFontsToWorkgroup(Credentials creds,
            Entity[] fonts, Entity workgroupOrSet, FontManager fontMgr)
            throws EspException
    {
        CoreServiceLog
                .debug("FontSetWorkgroupDelegate.relateFontsToWorkgroup()");
        FontSetWorkgroupDelegate delegate = new FontSetWorkgroupDelegate(
                fontMgr, creds);

        delegate.doRelateFontsToTarget(fonts, workgroupOrSet);
    }

    /**
     * Returns the entities deleted from the server, which is empty when fonts only lose their
     * workgroup or set relations.
     */
    public static List<Entity> removeFontsFromWorkgroup(
            Credentials creds,
            Entity[] fonts,
            Entity workgroupOrSet,
            Boolean deleteFromServer,
            FontManager fontMgr)
            throws EspException
    {
        CoreServiceLog
                .debug("FontSetWorkgroupDelegate.removeFontsFromWorkgroup()");
        FontSetWorkgroupDelegate delegate = new FontSetWorkgroupDelegate(
                fontMgr, creds);

        // When deleting from the server, the target workgroup or set is not looked at at all;
        // every given font is removed outright.
        if (deleteFromServer)
        {
            return delegate.doRemoveFontsFromServer(fonts);
        }
        return delegate.doRemoveFontsFromTarget(fonts, workgroupOrSet);
    }

    /**
     * Builds one partial font entity per font that lacks the target relations and sends them in
     * one updateEntities call, using the trusted entity manager when the target rules below allow
     * it. Fonts already related count as no-ops; fonts not found in the database are logged and
     * skipped.
     */
    void doRelateFontsToTarget(Entity[] fonts, Entity workgroupOrSet)
            throws EspException
    {
        boolean useTrustedEntityManager = false;

        List<Entity> fontsThatNeedNewMods = new ArrayList<Entity>();

        // The order matters: verifyFonts fills fontParamGuids, verifyWorkgroupOrSet sets
        // targetIsSet and the guids, resolveParentWorkgroup then needs setGuid, and
        // loadFontContainerRelations needs fontParamGuids.
        fontMgr.verifyCredentials(creds, getEntityMgr());
        verifyFonts(fonts);
        verifyWorkgroupOrSet(workgroupOrSet);
        // For a set, this makes workgroupGuid the parent workgroup's guid, so the workgroup
        // relation and permission checks below use the parent.
        resolveParentWorkgroup(workgroupOrSet);

        loadFontContainerRelations();

        // Trusted manager choice: always for a workgroup whose type value is "2"; for a private
        // set only when the user holds the create-or-delete-fonts permission in the parent
        // workgroup, or when every found font is already in that workgroup. Other targets use the
        // regular entity manager.
        if (workgroupIsPersonalWorkgroup((workgroupOrSet)))
        {
            useTrustedEntityManager = true;
        }
        else if (setOrWorkgroupIsPrivateSet(workgroupOrSet))
        {
            // Without a user name in the credentials the permission check is skipped, and only the
            // all-fonts-already-in-workgroup test can still grant the trusted manager.
            String userName = creds.getValueForKey("credentials.esp.user.name");

            if (userName != null)
            {
                PersistorIF pif = PersistorFactory.getPersistor();
                PermissionsQueriesIF pqif = pif.getPermissionsQueriesIF();
                String userGuid = pqif.getGuidForUserName(userName, creds);

                if (userGuid != null
                        && userHasAddFontsPermission(userGuid, workgroupGuid,
                                creds))
                {
                    useTrustedEntityManager = true;
                }
            }

            if (!useTrustedEntityManager)
            {
                // Example: fonts A and B, A already related to the parent workgroup and B not,
                // sets this to false and stops at B; a font absent from the cache does not make it
                // false.
                boolean allFontsAreInDestWkgp = true;

                for (Entity font : fonts)
                {
                    String guid = font.getGUID();

                    Entity fontWithRelations = guidToFontWithRelationsMap
                            .get(guid);

                    if (fontWithRelations != null
                            && !fontWithRelations.hasRelationToTarget(
                                    "font.face.workgroup",
                                    workgroupGuid))
                    {
                        allFontsAreInDestWkgp = false;
                        break;
                    }
                }

                if (allFontsAreInDestWkgp)
                {
                    useTrustedEntityManager = true;
                }
            }
        }

        // Stays null for workgroup targets; it is only read inside checks guarded by targetIsSet.
        Relation setRelation =
                null;
        if (targetIsSet)
        {
            setRelation = new Relation();
            setRelation.setName("font.face.set");
            setRelation.setTargetEntityGuid(setGuid);
        }

        // The workgroup relation is built for set targets too, so adding a font to a set also
        // places it in the set's parent workgroup.
        Relation wgRelation = new Relation();
        wgRelation.setName("font.face.workgroup");
        wgRelation.setTargetEntityGuid(workgroupGuid);

        List<Entity> addFontHistoryEnts = new ArrayList<Entity>();

        // For each font, if it doesn't already have the set or workgroup, add a
        // relation.
        List<Entity> fontsToUpdate = new ArrayList<Entity>();
        int noOpCount = 0;

        String machineIP = null;
        String machineID = null;

        // Machine IP and id are only used for history records and stay null when there is no
        // database login session.
        if (null != creds.getDbLoginSession())
        {
            machineIP = creds.getDbLoginSession().getMachineIP();
            machineID = creds.getDbLoginSession().getMachineUUID();
        }

        for (Entity font : fonts)
        {
            boolean noOp = true;
            // Fonts are looked up by guid in the cache loaded earlier, not taken from the caller's
            // entities, so relation checks reflect the database.
            Entity fontWithRels = guidToFontWithRelationsMap.get(font.getGUID());

            if (fontWithRels == null)
            {
                CoreServiceLog.warn("Warning: font not found with guid "
                        + font.getGUID() + ", ignoring it.");
            }
            else
            {
                // The update entity carries only guid, version and definition plus the relations
                // to add, so updateEntities receives no other attribute of the font.
                Entity newFont = new Entity();
                newFont.setGUID(font.getGUID());
                newFont.setVersion(font.getVersion());
                newFont.setEntityDef(font.getEntityDef());

                // A history record is made only when the workgroup relation is newly added; adding
                // a font to a set of a workgroup it already belongs to writes none.
                if (!fontWithRels.hasRelationToTarget(wgRelation.getName(),
                        wgRelation.getTargetEntityGuid()))
                {
                    newFont.addRelation(wgRelation);
                    noOp = false;

                    fontsThatNeedNewMods.add(newFont);

                    // The group name and guid come from the target itself, so for a set target the
                    // record names the set; the name is available because verifyWorkgroupOrSet
                    // copied the stored attributes onto the target.
                    if (fontMgr.isHistoryReportingEnabled(creds))
                    {
                        addFontHistoryEnts
                                .add(FontUsageHistoryDelegate
                                        .makeNewFontWorkgroupHistoryEntity(
                                                true, font.getGUID(),

                                                fontWithRels
                                                        .getAttributeValueString("font.face.postscript-name"),

                                                fontWithRels
                                                        .getAttributeValueString("font.face.font-version"),

                                               fontWithRels
                                                       .getAttributeValueString("font.face.font-sense-id"),

                                               workgroupOrSet.getAttributeValueString("esp.group.name"),
                                               workgroupOrSet.getGUID(),
                                                creds.getValueForKey("credentials.esp.user.name"),
                                                machineIP, machineID));
                    }
                }

                // Add font to set, if indicated.
                if (targetIsSet
                        && !fontWithRels.hasRelationToTarget(
                                setRelation.getName(),
                                setRelation.getTargetEntityGuid()))
                {
                    // Set relation is added independently of the workgroup relation, so a font
                    // already in the workgroup can still gain the set.
                    newFont.addRelation(setRelation);
                    noOp = false;
                }

                // Example: three fonts, one not found, one holding both relations, one missing the
                // workgroup relation gives fontsToUpdate size 1 and noOpCount 1; the missing font
                // is counted in neither.
                if (!noOp)
                {
                    fontsToUpdate.add(newFont);
                }
                else
                {
                    noOpCount += 1;
                }
            }
        }

        // The same manager that made the update also stores the history records, so both run with
        // the same privileges.
        if (fontsToUpdate.size() > 0)
        {
            EntityManager entMgr = null;
            if (useTrustedEntityManager)
            {
                entMgr = getTrustedEntityMgr();
            }
            else
            {
                entMgr = getEntityMgr();
            }

            entMgr.updateEntities(fontsToUpdate, creds);

            if (fontMgr.isHistoryReportingEnabled(creds)
                    && addFontHistoryEnts.size() > 0)
            {
                FontUsageHistoryDelegate.addNewHistoryEntities(
                        addFontHistoryEnts, creds, entMgr);
            }
        }
        else if (noOpCount == 0)
        {
            // Reached only when no font was found at all: nothing to update and no font already
            // related. If every font was already related, noOpCount is above zero and the call
            // returns quietly.
            throw new UnknownEntityException();
        }
    }

    /**
     * Asks the permissions queries whether the user holds
     * "font.permissions.canCreateOrDeleteFonts" in the given workgroup; this one check decides the
     * trusted manager for both adding and removing.
     */
    private boolean userHasAddFontsPermission(
            String currUserGuid,
            String destWorkgroupGuid,
            Credentials creds)
    {
        PersistorIF persistor = PersistorFactory.getPersistor();
        PermissionsQueriesIF permQueries = persistor
                .getPermissionsQueriesIF();

        return permQueries.doesUserHavePermissionInContext(
                "font.permissions.canCreateOrDeleteFonts",
                "font.permissions", currUserGuid, destWorkgroupGuid, creds);
    }

    /**
     * Removes fonts from a workgroup/set. If a font removed from a workgroup
     * was only 'in' this workgroup, the font is deleted from the server by
     * calling doRemoveFontsFromServer.
     *
     * Only relations for the given fonts are loaded.
     *
     * @param fonts
     * @param workgroupOrSet
     * @throws EspException
     */
    List<Entity> doRemoveFontsFromTarget(Entity[] fonts, Entity workgroupOrSet)
            throws EspException
    {
        // Unlike adding, relations are loaded before the target is verified, and for a private set
        // resolveParentWorkgroup is not called, so workgroupGuid stays unset on that path.
        boolean useTrustedEntityManager = false;
        fontMgr.verifyCredentials(creds, getEntityMgr());
        verifyFonts(fonts);
        loadFontContainerRelations();
        verifyWorkgroupOrSet(workgroupOrSet);

        // Private sets always use the trusted manager; other targets use it only when the user has
        // the create-or-delete-fonts permission in the workgroup or the set's parent workgroup.
        if (setOrWorkgroupIsPrivateSet(workgroupOrSet))
        {
            useTrustedEntityManager = true;
        }
        else
        {
            resolveParentWorkgroup(workgroupOrSet);
            String userName = creds.getValueForKey("credentials.esp.user.name");

            if (userName != null)
            {
                PersistorIF pif = PersistorFactory.getPersistor();
                PermissionsQueriesIF pqif = pif.getPermissionsQueriesIF();
                String userGuid = pqif.getGuidForUserName(userName, creds);

                if (userGuid != null
                        && userHasAddFontsPermission(userGuid, workgroupGuid,
                                creds))
                {
                    useTrustedEntityManager = true;
                }
            }
        }

        // Gather the list of modifications to fonts, and delete unused fonts
        // from server.
        List<Entity> deleteAttributesParameter = new ArrayList<Entity>();
        List<Entity> fontsToRemoveFromServer = new ArrayList<Entity>();
        List<String> fontGuidsRemovedFromWorkgroup = new ArrayList<String>();

        Collection<String> setGuidsInTargetWkgp = new HashSet<String>();

        // For a workgroup target, collects the guids of its sets so the font's relations to those
        // sets can be removed along with the workgroup relation.
        if (!targetIsSet)
        {
            Entity[] setsInTargetWkgpArray = fontMgr.getSetsInWorkgroup(
                    workgroupOrSet.getGUID(), creds, getEntityMgr());
            for (Entity set : setsInTargetWkgpArray)
            {
                setGuidsInTargetWkgp.add(set.getGUID());
            }
        }

        EntityManager entMgr = null;
        if (useTrustedEntityManager)
        {
            entMgr = getTrustedEntityMgr();
        }
        else
        {
            entMgr = getEntityMgr();
        }

        List<Entity> fontHistoryEnts = new ArrayList<Entity>();
        String userName = creds.getValueForKey("credentials.esp.user.name");
        String wgName = null;

        // Template asking only for the group name, which history records use as the workgroup
        // name.
        Entity returnTemplate = new Entity();
        returnTemplate
                .addAttribute(new Attribute("esp.group.name", "*"));
        Entity wgEntity = null;

        String machineIP = null;
        String machineID = null;

        if (null != creds.getDbLoginSession())
        {
            machineIP = creds.getDbLoginSession().getMachineIP();
            machineID = creds.getDbLoginSession().getMachineUUID();
        }

        // The workgroup is read with the trusted manager so its name is available for history even
        // when the regular manager is used for changes; set targets leave wgName null.
        if (!targetIsSet)
        {
            wgEntity = getTrustedEntityMgr().getPersistor()
                    .getCommonQueriesIF()
                    .getEntityForGuid("font.workgroup", workgroupGuid,
                            returnTemplate, true, creds);
        }

        if (null != wgEntity)
        {
            wgName = wgEntity.getAttributeValueString("esp.group.name");
        }

        // First, loop through all the fonts to see what to change. Fonts that
        // would be left without a workgroup go to fontsToRemoveFromServer.
        for (Entity font : fonts)
        {
            // Fonts missing from the cache are skipped without an error, unlike
            // doRelateFontsToTarget, which throws when none are found.
            Entity fontWithRelations = guidToFontWithRelationsMap.get(font
                    .getGUID());

            if (fontWithRelations != null)
            {
                // For a set, only the single relation to that set is queued for deletion; the font
                // keeps its workgroup and other sets.
                if (targetIsSet)
                {
                    // remove the font from this particular set.
                    Collection<String> setGuids;
                    setGuids = fontWithRelations
                        .getRelationTargetGuidsByDefName(
                            "font.face.set");


                    // Fonts not in this set contribute nothing, so removing a font that is not
                    // there is a no-op.
                    if (setGuids.contains(setGuid)) // Contains the one we're deleting.
                    {
                        // in this case the parameter for the delete method is a
                        // font entity with just a single relation to the given set.
                        Entity fontParam = new Entity();
                        fontParam.setEntityDef("font.face");
                        fontParam.setVersion(font.getVersion());
                        fontParam.setGUID(font.getGUID());
                        Relation setRelation = new Relation();
                        setRelation.setName("font.face.set");
                        setRelation.setTargetEntityGuid(setGuid);
                        Relation[] setRelationArray =
                            { setRelation };
                        fontParam.setRelations(setRelationArray);
                        deleteAttributesParameter.add(fontParam);
                    }
                }
                else
                {// Remove all relations to the workgroup, unless the font
                 // doesn't remain assigned to any workgroup.
                    Collection<String> workgroupGuids =
                            fontWithRelations.getRelationTargetGuidsByDefName("font.face.workgroup");

                    // Only fonts actually in the target workgroup are processed; for those, a
                    // removal history record is queued when reporting is enabled.
                    if (workgroupGuids.contains(workgroupGuid))
                    {
                        // put a history record
                        if (fontMgr.isHistoryReportingEnabled(creds))
                        {
                            String fontName =
                                    fontWithRelations
                                            .getAttributeValueString("font.face.postscript-name");

                            String fontVersion =
                                    fontWithRelations
                                            .getAttributeValueString("font.face.font-version");

                            String fontSenseId =
                                    fontWithRelations
                                            .getAttributeValueString("font.face.font-sense-id");

                            fontHistoryEnts
                                    .add(FontUsageHistoryDelegate
                                            .makeNewFontWorkgroupHistoryEntity(
                                                    false, font.getGUID(),
                                                    fontName, fontVersion,
                                                    fontSenseId, wgName,
                                                    workgroupGuid, userName, machineIP, machineID));
                        }

                        // If the font stays in another workgroup besides the
                        // 'dead fonts' workgroup, only remove its relations;
                        // otherwise schedule it for deletion from the server.
                        if ((workgroupGuids
                                .contains("55BD3AC3-CEC6-4635-B799-2B4C176392E1") && workgroupGuids
                                .size() > 2)
                                || (!workgroupGuids
                                        .contains("55BD3AC3-CEC6-4635-B799-2B4C176392E1") && workgroupGuids
                                        .size() > 1))
                        {
                            // Reached when another real workgroup remains. Example: {target, fixed
                            // guid, other} has size 3 > 2 and is kept; {target, fixed guid} has
                            // size 2 and goes to server deletion; without the fixed guid, {target,
                            // other} has size 2 > 1 and is kept while {target} alone is deleted.
                            Entity fontParam = new Entity();
                            fontParam.setEntityDef("font.face");
                            fontParam.setVersion(font.getVersion());
                            fontParam.setGUID(font.getGUID());

                            // Add delete relation to workgroup.
                            Relation workgroupRelation = new Relation();
                            workgroupRelation
                                    .setName("font.face.workgroup");
                            workgroupRelation
                                    .setTargetEntityGuid(workgroupGuid);
                            fontParam.addRelation(workgroupRelation);

                            // Add delete relation to set, if necessary
                            Collection<Relation> setRelations =
                                    fontWithRelations
                                            .getRelationsByDefName("font.face.set");

                            // Only relations to sets inside the target workgroup are removed;
                            // relations to sets of other workgroups the font still belongs to are
                            // kept.
                            if (setRelations != null
                                    && setRelations.size() > 0)
                            {
                                for (Relation setRelation : setRelations)
                                {
                                    if (setRelation.getTargetEntityGuid() != null
                                            && setGuidsInTargetWkgp
                                                    .contains(setRelation
                                                            .getTargetEntityGuid()))
                                    {
                                        // add an pending delete relation to
                                        // this
                                        // set
                                        Relation relToRemove = new Relation();
                                        relToRemove
                                                .setName("font.face.set");
                                        relToRemove
                                                .setTargetEntityGuid(setRelation
                                                        .getTargetEntityGuid());
                                        fontParam.addRelation(relToRemove);
                                    }
                                }
                            }

                            // The entity carries the workgroup relation plus the matching set
                            // relations, which deleteAttributesFromEntities removes from the font.
                            deleteAttributesParameter.add(fontParam);
                            fontGuidsRemovedFromWorkgroup.add(fontParam
                                    .getGUID());
                        }
                        else
                        {// No other workgroup remains. Queue it up to be
                         // deleted from the server entirely
                            fontsToRemoveFromServer.add(font);
                        }
                    }
                }
            }
            // Don't throw an exception if the fonts weren't found.
        }

        // Do a single entity manager call for all modifications needed.
        if (deleteAttributesParameter.size() > 0)
        {
            // All relation removals for all fonts go in this single call, made with the manager
            // chosen above.
            entMgr.deleteAttributesFromEntities(deleteAttributesParameter,
                    creds, true);
        }
        // add history entities for removed fonts
        if (fontMgr.isHistoryReportingEnabled(creds) && null != fontHistoryEnts
                && fontHistoryEnts.size() > 0)
        {
            // Removal history is always stored with the trusted manager, whichever manager made
            // the changes.
            FontUsageHistoryDelegate.addNewHistoryEntities(fontHistoryEnts,
                    creds, getTrustedEntityMgr());
        }

        List<Entity> deletedEntities = new ArrayList<Entity>();
        if (!targetIsSet)
        {
            // Workgroup removals only: each private set in the fixed workgroup drops fonts that
            // are no longer visible, then fonts left with no other workgroup are deleted from the
            // server.
            rebuildUsersAllFontsSetsAfterRemovalOfFaceFromGroup(creds, entMgr);

            if (fontsToRemoveFromServer.size() > 0)
            {
                // Validation and relation loading are skipped because this method has already done
                // them for the same fonts.
                deletedEntities.addAll(doRemoveFontsFromServer(
                        fontsToRemoveFromServer
                                .toArray(new Entity[fontsToRemoveFromServer
                                        .size()]), true));
            }
        }

        // For debugging, get total results for Font Face in database.
        QueryTerm queryForFontFaces = new QueryTerm(
                "query.criterion.entity.defname", "font.face",
                "font.face");
        // Counts all font.face entities and only logs the total; the result does not affect the
        // returned list.
        Long results = entMgr.queryForCount(creds, queryForFontFaces, null);
        if (results != null)
        {
            CoreServiceLog.info("Total number of fonts in server : " + results);
        }

        return deletedEntities;
    }

    /**
     * This method also will remove the font file and family entities.
     *
     * @param fonts
     * @throws EspException
     */
    List<Entity> doRemoveFontsFromServer(Entity[] fonts) throws EspException
    {
        // Entry point with full validation: credentials, fonts and relation loading run before
        // deletion.
        return doRemoveFontsFromServer(fonts, false);
    }

    List<Entity> doRemoveFontsFromServer(Entity[] fonts,
            boolean skipValidation) throws EspException
    {
        // When called from doRemoveFontsFromTarget with skipValidation true, the checks and
        // relation cache from that call are reused.
        if (!skipValidation)
        {
            fontMgr.verifyCredentials(creds, getEntityMgr());
            verifyFonts(fonts);
            loadAllFontRelations();
        }

        List<String> fontGuids = new ArrayList<String>();
        for (Entity font : fonts)
        {
            fontGuids.add(font.getGUID());
        }

        // Font file entities for all given font guids are fetched with the trusted manager, so
        // files can be found even when the user's manager could not read them.
        Collection<Entity> fontFileEnts = fontMgr.getAllFontFileEntities(
                fontGuids, creds, getTrustedEntityMgr());

        for (Entity file : fontFileEnts)
        {
            // Every file and face entity is given version -1 before deletion; the caller's font
            // objects are changed too, since they are added to the face list directly.
            file.setVersion(-1);
        }

        Collection<Entity> fontFaceEnts = new ArrayList<Entity>();
        for (Entity font : fonts)
        {
            font.setVersion(-1);
            fontFaceEnts.add(font);
        }

        List<Entity> deleteEntitiesParam = new ArrayList<Entity>();

        if (fontFaceEnts != null && fontFaceEnts.size() > 0)
        {
            List<Entity> fontHistoryEnts = new ArrayList<Entity>();
            String userName = creds.getValueForKey("credentials.esp.user.name");
            String machineIP = null;
            String machineID = null;

            if (null != creds.getDbLoginSession())
            {
                machineIP = creds.getDbLoginSession().getMachineIP();
                machineID = creds.getDbLoginSession().getMachineUUID();
            }

            // History records are built before the faces are deleted, because the attributes they
            // need can only be queried while the fonts still exist.
            if (fontMgr.isHistoryReportingEnabled(creds))
            {
                // Load the attributes needed for history if the given fonts
                // don't carry them.
                if (!fonts[0]
                        .hasAttribute("font.face.postscript-name")
                        || !fonts[0]
                                .hasAttribute("font.face.font-version")
                        || !fonts[0]
                                .hasAttribute("font.face.font-sense-id"))
                {
                    // Only the first font is checked for the three history attributes; if any is
                    // missing, all fonts are queried again by guid and the fonts variable then
                    // refers to the query result.
                    Entity returnTemplate = new Entity();
                    returnTemplate.addAttribute(new Attribute(
                            "font.face.postscript-name", "*"));
                    returnTemplate.addAttribute(new Attribute(
                            "font.face.font-version", "*"));
                    returnTemplate.addAttribute(new Attribute(
                            "font.face.font-sense-id", "*"));

                    Query fontQuery = new Query("font.face")
                            .guids(fontGuids.toArray(new String[0]));
                    fonts = fontMgr.trustedEntityMgr.queryForEntities(creds,
                            fontQuery.toQueryTerm(), returnTemplate, null);
                }

                for (Entity fontFaceEnt : fonts)
                {
                    String fontName =
                            fontFaceEnt
                                    .getAttributeValueString("font.face.postscript-name");

                    String fontVersion =
                            fontFaceEnt
                                    .getAttributeValueString("font.face.font-version");

                    String fontSenseId =
                            fontFaceEnt
                                    .getAttributeValueString("font.face.font-sense-id");

                    fontHistoryEnts.add(FontUsageHistoryDelegate
                            .makeNewFontAddRemoveHistoryEntity(false,
                                    fontFaceEnt.getGUID(), fontName,
                                    fontVersion, fontSenseId, userName,
                                    machineIP,
                                    machineID));
                }
            }

            deleteEntitiesParam.addAll(fontFaceEnts);
            // Faces are deleted with the regular entity manager, while the files were looked up
            // with the trusted one.
            getEntityMgr().deleteEntities(fontFaceEnts, creds);

            if (fontMgr.isHistoryReportingEnabled(creds)
                    && fontHistoryEnts.size() > 0)
            {
                // History records are stored only after the faces are deleted successfully, so a
                // failed delete writes no history.
                FontUsageHistoryDelegate.addNewHistoryEntities(fontHistoryEnts,
                        creds, getTrustedEntityMgr());
            }
        }

        // If we're leaking file entities, this warning should help us notice.
        if (fontFileEnts.size() < fonts.length)
        {
            // Compares file count with the fonts array, which may now be the queried array from
            // above; fewer files than fonts only triggers a warning.
            CoreServiceLog.warn("We may be leaking font.file entities; "
                    + "deleting fewer files than fonts.");
        }

        if (fontFileEnts != null && fontFileEnts.size() > 0)
        {
            deleteEntitiesParam.addAll(fontFileEnts);
            // File entities are deleted after the faces, also with the regular manager, and added
            // to the returned list.
            getEntityMgr().deleteEntities(fontFileEnts, creds);
        }

        // Cleanup after deleting fonts from workgroup.
        List<Entity> deletedFamsAndGroups = fontMgr
                .deleteEmptyFamiliesAndFamilyGroups(creds, 1000);

        // Families and family groups left empty by the deletions are removed by the font manager
        // and appended, so the returned list holds faces, then files, then these.
        if (deletedFamsAndGroups != null && deletedFamsAndGroups.size() > 0)
        {
            deleteEntitiesParam.addAll(deletedFamsAndGroups);
        }
        return deleteEntitiesParam;
    }

    /**
     * Throws InvalidParameterDataException naming the parameter whenever the value is null.
     */
    void verifyNonNull(Object param, String name) throws EspException
    {
        if (param == null)
        {
            throw new InvalidParameterDataException("Missing required parameter: "
                    + name);
        }
    }

    /**
     * Rejects a null or empty array, a null font, a missing definition, a definition other than
     * "font.face", or a missing guid. fontParamGuids is cleared first, so a failure partway leaves
     * it holding only the fonts checked so far.
     */
    private void verifyFonts(Entity[] inFonts) throws EspException
    {
        verifyNonNull(inFonts, "fonts");
        if (inFonts.length < 1)
        {
            throw new InvalidParameterDataException("list of fonts was empty");
        }
        fontParamGuids.clear();
        for (Entity font : inFonts)
        {
            verifyNonNull(font, "null font in font list");
            verifyNonNull(font.getEntityDef(), "font entity definition was missing");
            if (!font.getEntityDef().equals("font.face"))
            {
                throw new InvalidParameterDataException("list of fonts included entity of type " + font.getEntityDef());
            }
            verifyNonNull(font.getGUID(), "font guid was missing");
            fontParamGuids.add(font.getGUID());
        }
    }

    /**
     * Fetches all fonts in fontParamGuids in one query, requesting every relation in relationDefs
     * plus the three attributes history records need, and caches them by guid.
     */
    private void loadFontsRelations(Set<String> relationDefs)
            throws EspException
    {
        // Loads only when the cache is empty, so once filled, later calls with a different
        // relation set return without reloading; fonts the query does not return stay absent from
        // the map.
        if (fontParamGuids.size() > 0 && guidToFontWithRelationsMap.size() == 0)
        {
            CommonQueriesIF commonQueries = getEntityMgr().getPersistor()
                    .getCommonQueriesIF();

            Entity returnTemplate = new Entity();

            for (String relDef : relationDefs)
            {
                returnTemplate.addRelation(new Relation(
                        relDef, null, "*"));
            }

            returnTemplate.addAttribute(new Attribute("font.face.postscript-name",
                    "*"));

            returnTemplate.addAttribute(new Attribute("font.face.font-version",
                    "*"));

            returnTemplate.addAttribute(new Attribute("font.face.font-sense-id",
                    "*"));

            Set<Entity> fontsWithRelations = commonQueries
                    .getEntitiesForGuids("font.face", fontParamGuids,
                            returnTemplate,
                            false, creds);
            for (Entity ent : fontsWithRelations)
            {
                guidToFontWithRelationsMap.put(ent.getGUID(), ent);
            }
        }
    }

    /**
     * Requests the workgroup and set relations plus the assigned and scanned family and
     * family-group relations.
     */
    private void loadAllFontRelations() throws EspException
    {
        Set<String> relDefs = new HashSet<String>();
        relDefs.add("font.face.workgroup");
        relDefs.add("font.face.set");
        relDefs.add("font.face.assigned-family");
        relDefs.add("font.face.scanned-family");
        relDefs.add("font.face.assigned-family-group");
        relDefs.add("font.face.scanned-family-group");

        loadFontsRelations(relDefs);
    }

    /**
     * Requests only the workgroup and set relations, which is all adding and removing need.
     */
    private void loadFontContainerRelations() throws EspException
    {
        Set<String> relDefs = new HashSet<String>();
        relDefs.add("font.face.workgroup");
        relDefs.add("font.face.set");

        loadFontsRelations(relDefs);
    }

    /**
     * Validates the given workgroup or set, records its guid as the set or
     * workgroup guid, and loads its attributes from the database.
     */
    private void verifyWorkgroupOrSet(Entity wgOrSet) throws EspException
    {
        verifyNonNull(wgOrSet, "workgroup or set");
        verifyNonNull(wgOrSet.getEntityDef(), "workgroup or set entity definition");
        verifyNonNull(wgOrSet.getGUID(), "workgroup or set guid");
        // Any definition other than "font.set" or "font.workgroup" is rejected, so targetIsSet
        // false below means a workgroup.
        targetIsSet = wgOrSet.getEntityDef().equals("font.set");
        if (!targetIsSet
                && !wgOrSet.getEntityDef().equals("font.workgroup"))
        {
            throw new InvalidParameterDataException("The target must be either a font.workgroup or font.set");
        }

        if (targetIsSet)
        {
            setGuid = wgOrSet.getGUID();
        }
        else
        {
            workgroupGuid = wgOrSet.getGUID();
        }

        // Load the target workgroup or set from the database.
        Entity dbEnt = getTrustedEntityMgr()
                .getPersistor()
                .getCommonQueriesIF()
                .getEntityForGuid(wgOrSet.getEntityDef(), wgOrSet.getGUID(),
                        Query.makeReturnTemplate(true, false),
                        true, creds);
        // The stored attributes replace those on the caller's entity, so later code reads the
        // target's name and type from the database rather than from the input.
        wgOrSet.setAttributes(dbEnt.getAttributes());
    }

    /**
     * Does nothing for workgroup targets; for a set, it throws UnknownEntityException when no
     * containing workgroup is found.
     */
    private void resolveParentWorkgroup(Entity wgOrSet) throws EspException
    {
        if (targetIsSet)
        {
            parentWorkgroup = fontMgr.getWorkgroupContainingFontSet(setGuid,
                    creds, getEntityMgr());
            if (parentWorkgroup == null)
            {
                throw new UnknownEntityException(
                        "Could not find parent workgroup for set guid "
                                + setGuid);
            }
            workgroupGuid = parentWorkgroup.getGUID();
        }
    }

    /**
     * Returns false for workgroups and entities without a definition; for a set, true only when
     * its "font.set.type" value is "0", and it throws IllegalArgumentException when the type
     * cannot be read.
     */
    private boolean setOrWorkgroupIsPrivateSet(Entity wgOrSet)
            throws EspException
    {
        if (wgOrSet.getEntityDef() != null)
        {
            if (wgOrSet.getEntityDef().equals("font.set"))
            {
                Entity set = retrieveSet(wgOrSet, creds);
                if (set != null)
                {
                    Attribute type = set.getAttribute("font.set.type");
                    if (type != null && type.getValue() != null)
                    {
                        return type.getValue().equals("0");// Type zero is
                                                           // private.
                    }
                }
                throw new IllegalArgumentException(
                        "setOrWorkgroupIsPrivateSet could not ascertain type of set");
            }
        }
        return false;
    }

    /**
     * Returns false for sets and entities without a definition; for a workgroup, true only when
     * its "font.workgroup.type" value is "2", and it throws IllegalArgumentException when the type
     * cannot be read.
     */
    private boolean workgroupIsPersonalWorkgroup(Entity workgroup)
            throws EspException
    {
        if (workgroup.getEntityDef() != null)
        {
            if (workgroup.getEntityDef().equals("font.workgroup"))
            {
                Entity wkgp = retrieveWorkgroup(workgroup, creds);
                if (wkgp != null)
                {
                    Attribute type = wkgp.getAttribute("font.workgroup.type");
                    if (type != null && type.getValue() != null)
                    {
                        return type.getValue().equals("2");// Type 2 is
                                                           // personal workgroup
                    }
                }
                throw new IllegalArgumentException(
                        "workgroupIsPersonalWorkgroup could not ascertain type of workgroup");
            }
        }
        return false;
    }

    /**
     * Reads the set with all attributes and its font.set.font-user relation through the regular
     * entity manager; returns null without a query for any other definition.
     */
    private Entity retrieveSet(Entity set, Credentials creds)
            throws EspException
    {

        if (!"font.set".equals(set.getEntityDef()))
        {
            return null;
        }

        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", "*"));
        returnTemplate.addRelation(new Relation(
                "font.set.font-user", returnTemplate,
                new UUID().toString()));

        Entity result = getEntityMgr()
                .getPersistor()
                .getCommonQueriesIF()
                .getEntityForGuid(
                        set.getEntityDef(),
                        set.getGUID(),
                        returnTemplate,
                        true, creds);
        return result;
    }

    /**
     * Reads the workgroup with all attributes through the regular entity manager; returns null for
     * any other definition.
     */
    private Entity retrieveWorkgroup(Entity workgroup, Credentials creds)
            throws EspException
    {

        if (!"font.workgroup".equals(workgroup.getEntityDef()))
        {
            return null;
        }

        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", "*"));

        Entity result = getEntityMgr()
                .getPersistor()
                .getCommonQueriesIF()
                .getEntityForGuid(
                        workgroup.getEntityDef(),
                        workgroup.getGUID(),
                        returnTemplate,
                        true, creds);
        return result;
    }

    /**
     * Uses a new SetManager to fetch the private sets of the fixed workgroup guid and prunes each
     * of fonts no longer visible; does nothing when there are none.
     */
    private void rebuildUsersAllFontsSetsAfterRemovalOfFaceFromGroup(
            Credentials creds,
            EntityManager entMgr) throws EspException
    {
        SetManager setManager = new SetManager();

        Entity[] privateSets = setManager.getPrivateSetsInWorkgroup(creds,
                "55BD3AC3-CEC6-4635-B799-2B4C176392E1");

        if (privateSets != null && privateSets.length > 0)
        {
            for (Entity privateSet : privateSets)
            {
                setManager.removeFontsFromSetThatAreNoLongerVisible(creds,
                        privateSet);
            }
        }
    }
}
