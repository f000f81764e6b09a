package dalveza.font.manager;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.exception.RequiredParameterNotFoundException;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.UUID;
import dalveza.font.domain.FontConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.SQLQuery;

/*
 * The FontManager class handles font-specific logic: adding fonts, workgroup
 * and set membership, family cleanup and license-seat compliance tracking.
 */
public class FontManager {

	public static final String LICENSE_GUID_PARAMETER_CANNOT_BE_NULL = "licenseGuid parameter cannot be null.";

	public static final String ADD_OR_DELETE_PARAMETER_CANNOT_BE_NULL = "addOrDelete parameter cannot be null.";

	public static final String FONT_GUIDS_PARAMETER_MUST_CONTAIN_AT_LEAST_ONE_FONT_GUID = "fontGuids parameter must contain at least one font guid.";

	public static final String ADD_OR_DELETE_PARAMETER_IS_INVALID = "addOrDelete parameter options are: 'add' or 'delete'";

	EntityManager entityMgr;

	EntityManager trustedEntityMgr;

	Entity defaultsEntity = null;

	// no-arg ctor
	public FontManager() {
		entityMgr = new EntityManager();
		trustedEntityMgr = new EntityManager(true);
	}

	/**
	 * Only the regular manager is injected. The manager built with true is always created here.
	 */
	public FontManager(EntityManager entityMgr) {
		this.entityMgr = entityMgr;
		trustedEntityMgr = new EntityManager(true);
	}

	public EntityManager getEntityMgr() {
		return entityMgr;
	}

	public EntityManager getTrustedEntityMgr() {
		return trustedEntityMgr;
	}

	public boolean isComplianceTrackingEnabled(Credentials creds)
			throws EspException {
		String value = null;
		synchronized (this) {
			// Checking and loading inside one lock stops two threads from loading at once. If no
			// defaults entity exists, it stays null, and every call queries again.
			if (null == defaultsEntity) {
				loadDefaultsEntity(creds);
			}
			if (null != defaultsEntity) {
				value = defaultsEntity
						.getAttributeValueString("font.serverDefaults.complianceTrackingEnabled");
			}
		}
		// Only a case-insensitive "false" disables tracking. Any other value, including a missing
		// one, leaves it enabled.
		if (null != value && value.equalsIgnoreCase("false")) {
			return false;
		}
		return true;
		// note - null means true also - should only happen if font.serverDefaults
		// entity hasn't yet been created for this server
	}

	/**
	 * Clearing the cache forces the next tracking check to reload the defaults entity.
	 */
	public void nullifyDefaultsEntity() {
		synchronized (this) {
			defaultsEntity = null;
		}
	}

	boolean isHistoryReportingEnabled(Credentials creds) throws EspException {
		String value = null;
		synchronized (this) {
			if (null == defaultsEntity) {
				loadDefaultsEntity(creds);
			}
			if (null != defaultsEntity) {
				value = defaultsEntity
						.getAttributeValueString("font.serverDefaults.historyReportingEnabled");
			}
		}
		if (null != value && value.equalsIgnoreCase("false")) {
			return false;
		}
		return true;
		// note - null means true also - should only happen if font.serverDefaults
		// entity hasn't yet been created for this server
	}

	/**
	 * Must be called while holding the instance lock. If several defaults entities exist,
	 * whichever one the set iterates first is used.
	 */
	private void loadDefaultsEntity(Credentials creds) throws EspException {
		CoreServiceLog.debug("Loading font.serverDefaults entity for FontManager...");
		Entity returnTemplate = Query.makeReturnTemplate(true, false);
		Set<Entity> defaults = trustedEntityMgr.getPersistor()
				.getCommonQueriesIF().getEntitiesForDefname("font.serverDefaults",
						returnTemplate, creds);
		if (null != defaults && defaults.size() >= 1) {
			defaultsEntity = defaults.iterator().next();
		}
	}

	/**
	 * The same four attributes and the foundry relation are hard-coded in
	 * loadUniqueFontFromDatabase. Changing these criteria requires changing that method as well.
	 */
	static Set<String> uniqueFontAttributeCriteria = new HashSet<String>();

	static {
		uniqueFontAttributeCriteria.add("font.face.font-sense-id");
		uniqueFontAttributeCriteria.add("font.face.postscript-name");
		uniqueFontAttributeCriteria.add("font.face.font-version");
		uniqueFontAttributeCriteria.add("font.face.type");
	}

	static Set<String> uniqueFontRelationCriteria = new HashSet<String>();

	static {
		uniqueFontRelationCriteria.add("font.face.scanned-foundry");
	}

	private boolean commit = true;

	private static String CHECK_FOR_EXISTING_USAGES_QUERY_MULTIFONTS = "select count(r.eid2) "
			+ "from font__font_face__font_face_usage_record r "
			+ "where r.eid1 in "
			+ "(SELECT id from font__font_face WHERE guid IN (:fontGuids)) "
			+ "and r.eid2=(select id from font__font_usage_record where font_usage_record_machine_id=:machineID and font_usage_record_user_shortname=:userShortname)";

	private static String CHECK_FOR_EXISTING_USAGES_QUERY_SINGLEFONT = "select count(r.eid2) "
			+ "from font__font_face__font_face_usage_record r "
			+ "where r.eid1=(SELECT id from font__font_face WHERE guid=:fontGuid) "
			+ "and r.eid2=(select id from font__font_usage_record where font_usage_record_machine_id=:machineID and font_usage_record_user_shortname=:userShortname)";

	private static String FONT_GUIDS_TOKEN = "fontGuids";

	private static String FONT_GUID_TOKEN = "fontGuid";

	private static String MACHINE_ID_TOKEN = "machineID";

	private static String USER_SHORTNAME_TOKEN = "userShortname";

	/**
	 * count(distinct machine_id) makes seats per machine. Several usage records that share a
	 * machine ID count once.
	 */
	private static String USAGE_COUNT_QUERY = "select count(distinct u.font_usage_record_machine_id) "
			+ "from font__font_usage_record u, font__font_face__font_face_usage_record r "
			+ "where u.id=r.eid2 "
			+ "and r.eid1=(select id from font__font_face where guid=:fontGuid)";

	private static String USAGE_QUERY_FONT_GUID_TOKEN = "fontGuid";

	/*
	 * Add font data sent from the client.
	 */
	public List<Entity> addFonts(Credentials creds, List<Entity> fontsAndData)
			throws EspException {

		CoreServiceLog.info("FontManager.addFonts has been invoked");

		if (CoreServiceLog.isDebugEnabled()) {
			CoreServiceLog.debug("fontsAndData:");
			StringBuffer sb = new StringBuffer();
			sb.append("\n<entity-list>\n");
			for (Entity font : fontsAndData) {
				sb.append(font.toXML(1));
			}
			sb.append("</entity-list>\n");
			CoreServiceLog.debug(sb.toString());
		}

		AddFontsDelegate delegate = new AddFontsDelegate(fontsAndData, creds, this);
		List<Entity> results = delegate.addFonts();
		// commit is overwritten on every addFonts call. verifyCommit reports only the most recent
		// call on this instance.
		commit = delegate.verifyCommit();
		return results;
	}

	/**
	 * Associate fonts with a license, thereby associating them with the
	 * license's configuration settings. Or delete the relationships between the
	 * given fonts and the given license.
	 * 
	 * @param credentials
	 * @param fontGuids
	 * @param licenseGuid
	 * @param addOrDelete
	 */
	public void modifyFontLicenses(Credentials credentials, String[] fontGuids,
			String licenseGuid, String addOrDelete) throws EspException {

		Long start = System.nanoTime();

		CoreServiceLog.debug("FontManager.modifyFontLicenses has been invoked.");

		if (licenseGuid == null) {
			CoreServiceLog.error("licenseGuid parameter cannot be null.");
			throw new EspException("licenseGuid parameter cannot be null.");
		}

		if (addOrDelete == null) {
			CoreServiceLog.error("addOrDelete parameter cannot be null.");
			throw new EspException("addOrDelete parameter cannot be null.");
		}

		if (!"add".equalsIgnoreCase(addOrDelete)
				&& !"delete".equalsIgnoreCase(addOrDelete)) {
			CoreServiceLog.error("addOrDelete parameter options are: 'add' or 'delete'");
			throw new EspException("addOrDelete parameter options are: 'add' or 'delete'");
		}

		if (fontGuids.length == 0) {
			CoreServiceLog.error("fontGuids parameter must contain at least one font guid.");
			throw new EspException("fontGuids parameter must contain at least one font guid.");
		}

		// Credentials are verified through a newly created EntityManager, not the one held by this
		// instance.
		verifyCredentials(credentials, new EntityManager());

		FontLicenseDelegate fontLicenseDelegate = new FontLicenseDelegate();

		Integer relationshipsWritten = Integer.valueOf(0);
		try {
			relationshipsWritten = fontLicenseDelegate.modifyFontLicenses(
					fontGuids, licenseGuid, addOrDelete);

			Long end = System.nanoTime();
			CoreServiceLog
					.warn("FontManager.modifyFontLicenses has completed.  Elapsed time:  "
							+ (end - start));

		} catch (InvalidParameterDataException e) {
			CoreServiceLog.error("Deletion of fontLicenses via modifyFontLicenses service call not yet implemented.");
			throw new EspException(e);
		}

		// Writing zero relationships is treated as failure, for example when none of the guids
		// resolve.
		if (relationshipsWritten.intValue() == 0) {
			throw new EspException(
					"Unable to write fontLicense relationships.  Possibly invalid guids passed in for fonts or licenses.  Please check logs.");
		}
	}

	public void relateFontsToWorkgroup(Credentials creds, Entity[] fonts,
			Entity workgroupOrSet) throws EspException {

		CoreServiceLog.info("FontManager.relateFontsToWorkgroup has been invoked");

		FontSetWorkgroupDelegate.relateFontsToWorkgroup(creds, fonts,
				workgroupOrSet, this);
	}

	public List<Entity> removeFontsFromWorkgroup(Credentials creds,
			Entity[] fonts, Entity workgroupOrSet, Boolean deleteFromServer)
			throws EspException {

		CoreServiceLog.info("FontManager.removeFontsFromWorkgroup has been invoked");

		return FontSetWorkgroupDelegate.removeFontsFromWorkgroup(creds, fonts,
				workgroupOrSet, deleteFromServer, this);
	}

	/**
	 * Returns true: - if font1.attrs are all equal to font2.attrs for all
	 * attributes defined in uniqueFontAttributeCriteria - font1 relations are
	 * equal to font2 relation for all relation defined in
	 * uniqueFontRelationCriteria
	 */
	public static boolean areFontsDuplicates(Entity font1, Entity font2) {
		if (font1 == null || font2 == null) {
			throw new IllegalArgumentException(
					"input to areFontsDuplicates cannot be null");
		}

		// check if required attributes are equals
		for (String attrName : uniqueFontAttributeCriteria) {

			Attribute font1Attr = font1.getAttribute(attrName);
			Attribute font2Attr = font2.getAttribute(attrName);

			// A font missing any criterion attribute or relation raises an exception rather than
			// being treated as a non-duplicate.
			if (font1Attr == null || font2Attr == null) {
				throw new IllegalArgumentException(
						"font does not have attribute for " + attrName);
			}
			// if any of the attrs are != we known we don't have a duplicate
			// (according to our criteria) so return false
			if (!font1Attr.equals(font2Attr)) {
				return false;
			}
		}

		// check if required relations are all equals
		for (String relName : uniqueFontRelationCriteria) {

			String font1Target = font1.getSoleRelationTargetGUID(relName);
			String font2Target = font2.getSoleRelationTargetGUID(relName);
			if (font1Target == null || font1Target.length() == 0
					|| font2Target == null || font2Target.length() == 0) {
				throw new IllegalArgumentException(
						"font does not have relation for " + relName);
			}
			// if any of the relations are != we known we don't have a duplicate
			// (according to our criteria) so return false
			if (!font1Target.equals(font2Target)) {
				return false;
			}
		}

		return true;
	}

	/*
	 * Query the DB for the font matching the identifying data of the template.
	 */
	public static Entity loadUniqueFontFromDatabase(Entity template,
			Credentials creds) throws EspException {
		Attribute fontSense = template.getAttribute("font.face.font-sense-id");

		Attribute postscriptName = template
				.getAttribute("font.face.postscript-name");

		Attribute version = template.getAttribute("font.face.font-version");

		Attribute type = template.getAttribute("font.face.type");

		Relation scannedFoundry = null;

		if (template.getRelations() == null) {
			throw new IllegalArgumentException("relation to scannedFoundry cannot be null");
		}

		for (Relation rel : template.getRelations()) {
			if (rel.getName().equals("font.face.scanned-foundry")) {
				scannedFoundry = rel;
			}
		}

		if (fontSense == null) {
			throw new IllegalArgumentException("fontSense cannot be null");
		}

		if (postscriptName == null) {
			throw new IllegalArgumentException("postscriptName cannot be null");
		}

		if (version == null) {
			throw new IllegalArgumentException("version cannot be null");
		}

		if (scannedFoundry == null) {
			throw new IllegalArgumentException("scannedFoundry cannot be null");
		}

		if (type == null) {
			throw new IllegalArgumentException("type cannot be null");
		}

		return loadUniqueFontFromDatabase(fontSense, postscriptName, version,
				type, scannedFoundry, creds);
	}

	/*
	 * Query the DB for the font matching the given identifying data.
	 */
	public static Entity loadUniqueFontFromDatabase(Attribute fontSense,
			Attribute postscriptName, Attribute version, Attribute type,
			Relation scannedFoundry, Credentials creds) throws EspException {

		Entity ret = null;

		if (fontSense == null || postscriptName == null || version == null
				|| scannedFoundry == null || type == null) {
			throw new IllegalArgumentException(
					"One or more required attrs or relations are null");
		}

		// Only font-sense-id goes to the database. Postscript name, type, version and foundry are
		// compared in memory below, and the first full match is returned.
		QueryTerm query = new QueryTerm("query.criterion.attribute.value-eq",
				fontSense.getName(), "font.face", new String[] { fontSense
						.getValue() }, null);

		Entity returnTemplate = new Entity();

		returnTemplate.addAttribute(new Attribute("*", null));

		returnTemplate.addRelation(new Relation("*", null, new UUID()
				.toString()));

		Entity[] matchers = null;

		try {
			matchers = new EntityManager().queryForEntities(creds, query,
					returnTemplate, null);
		} catch (EspException e) {
			CoreServiceLog.warn("Could not query for dupe fonts: " + e);
			throw e;
		}

		if (matchers != null && matchers.length > 0) {

			boolean multipleMatches = matchers.length > 1;

			if (multipleMatches)
				CoreServiceLog
						.debug("We have more than one font with the same fontSense ID: "
								+ fontSense.getValue());

			// we have some fonts with the same attrs
			// need to check relations
			for (Entity match : matchers) {

				String matchPsName = match.getAttribute(
						"font.face.postscript-name").getValue();

				String matchType = match.getAttribute("font.face.type")
						.getValue();

				String matchVersion = match.getAttribute(
						"font.face.font-version").getValue();

				String matchFondryGuid = match.getSoleRelationTargetGUID(
						"font.face.scanned-foundry");

				// The comparisons use String.equals, so they are case-sensitive, unlike the
				// usage-record lookups.
				if (matchPsName.equals(postscriptName.getValue())
						&& matchType.equals(type.getValue())
						&& matchVersion.equals(version.getValue())
						&& matchFondryGuid.equals(scannedFoundry
								.getTargetEntityGuid())) {

					ret = match;
					break;
				}
			}

		}

		return ret;
	}

	public boolean verifyCommit() {
		return commit;
	}

	/**
	 * Verify credentials that aren't necessarily associated with a specific
	 * user. (e.g. machine-login credentials)
	 * 
	 * @param creds
	 * @param entityMgr
	 */
	public void verifyCredentials(Credentials creds, EntityManager entityMgr)
			throws EspException {

		if (creds == null)
			throw new InvalidCredentialsException("Credentials cannot be null");

		if (entityMgr == null)
			entityMgr = new EntityManager();

		// ensure credentials are viable by cheaply getting an entity count (
		// 'esp.server-id' )
		QueryTerm qt = new QueryTerm("query.criterion.entity.defname",
				"esp.server-id", "esp.server-id");
		// The count itself is discarded. The query runs only so that unusable credentials make it
		// throw.
		entityMgr.queryForCount(creds, qt, null);
	}

	/**
	 * Returns all font.file's related to the given font.face's through the
	 * file, file2, shadow-file and shadow-file2 relations.
	 * 
	 * @param fontGuids
	 * @param creds
	 * @param entityMgr
	 * @return
	 * @throws EspException
	 */
	public Collection<Entity> getAllFontFileEntities(List<String> fontGuids,
			Credentials creds, EntityManager entityMgr) throws EspException {

		String[] fontGuidArray = fontGuids
				.toArray(new String[fontGuids.size()]);

		// query for all the font files, no matter the version
		QueryTerm[] subqueries = new QueryTerm[4];
		subqueries[0] = new QueryTerm("query.criterion.relation.targets",
				"font.face.file", "font.file", fontGuidArray);

		subqueries[1] = new QueryTerm("query.criterion.relation.targets",
				"font.face.file2", "font.file", fontGuidArray);

		subqueries[2] = new QueryTerm("query.criterion.relation.targets",
				"font.face.shadow-file", "font.file", fontGuidArray);

		subqueries[3] = new QueryTerm("query.criterion.relation.targets",
				"font.face.shadow-file2", "font.file", fontGuidArray);

		if (entityMgr == null)
			entityMgr = new EntityManager();

		// The four results are concatenated without removing duplicates. A file reachable through
		// two relations appears twice.
		Entity[] results1 = entityMgr.queryForEntities(creds, subqueries[0],
				new Entity(), null);

		Entity[] results2 = entityMgr.queryForEntities(creds, subqueries[1],
				new Entity(), null);

		Entity[] results3 = entityMgr.queryForEntities(creds, subqueries[2],
				new Entity(), null);

		Entity[] results4 = entityMgr.queryForEntities(creds, subqueries[3],
				new Entity(), null);

		List<Entity> resultList = new ArrayList<Entity>();

		for (Entity result : results1) {
			resultList.add(result);
		}

		for (Entity result : results2) {
			resultList.add(result);
		}

		for (Entity result : results3) {
			resultList.add(result);
		}

		for (Entity result : results4) {
			resultList.add(result);
		}

		return resultList;
	}

	/**
	 * Find the font.workgroup to which a given font.set belongs.
	 * 
	 * @param setGuid
	 * @param creds
	 * @param entityMgr
	 * @return font.workgroup, or null if none found.
	 * @throws EspException
	 */
	public Entity getWorkgroupContainingFontSet(String setGuid,
			Credentials creds, EntityManager entityMgr) throws EspException {

		QueryTerm query = new QueryTerm("query.criterion.relation.targets",
				"font.set.workgroup", "font.workgroup", new String[] { setGuid });

		if (entityMgr == null)
			entityMgr = new EntityManager();

		Entity[] results = entityMgr.queryForEntities(creds, query,
				new Entity(), null);

		if (results != null && results.length > 0) {
			if (results.length > 1) {
				CoreServiceLog
						.warn("Data error - there is more than one font workgroup related to font set "
								+ setGuid);
			}
			return results[0];
		}

		return null;
	}

	/**
	 * Helper quickly get all workgroups to which a font face belongs.
	 * 
	 * @param fontFaceGuid
	 * @param creds
	 * @param entityMgr
	 * @return font workgroup entities.
	 * @throws EspException
	 */
	public Entity[] getThisFontFacesWorkgroups(String fontFaceGuid,
			Credentials creds, EntityManager entityMgr) throws EspException {

		QueryTerm query = new QueryTerm("query.criterion.relation.targets",
				"font.face.workgroup", "font.workgroup",
				new String[] { fontFaceGuid });

		if (entityMgr == null)
			entityMgr = new EntityManager();

		return entityMgr.queryForEntities(creds, query, new Entity(), null);
	}

	public String[] getGuidsOfFontFacesInWorkgroup(String workgroupGuid,
			Credentials creds, EntityManager entityMgr) throws EspException {

		QueryTerm qt = new QueryTerm("query.criterion.relation.sources",
				"font.face.workgroup", "font.face",
				new String[] { workgroupGuid });

		// Unlike the neighbouring lookups, no default EntityManager is created here, so entityMgr
		// must be non-null.
		return entityMgr.queryForGuids(creds, qt, null);
	}

	public String[] getGuidsOfFontFacesInFontSet(String setGuid,
			Credentials creds, EntityManager entityMgr) throws EspException {

		QueryTerm qt = new QueryTerm("query.criterion.relation.sources",
				"font.face.set", "font.face", new String[] { setGuid });

		return entityMgr.queryForGuids(creds, qt, null);
	}

	public Long getNumOfFontFacesInFontSet(String setGuid, Credentials creds,
			EntityManager entityMgr) throws EspException {

		QueryTerm qt = new QueryTerm("query.criterion.relation.sources",
				"font.face.set", "font.face", new String[] { setGuid });

		return entityMgr.queryForCount(creds, qt, null);
	}

	/**
	 * Find the sets in a given workgroup.
	 * 
	 * @param workgroupGuid
	 * @param creds
	 * @param entityMgr
	 * @return
	 * @throws EspException
	 */
	public Entity[] getSetsInWorkgroup(String workgroupGuid, Credentials creds,
			EntityManager entityMgr) throws EspException {

		if (workgroupGuid == null)
			throw new IllegalArgumentException("workgroup guid cannot be null");

		QueryTerm query = new QueryTerm("query.criterion.relation.sources",
				"font.set.workgroup", "font.set", new String[] { workgroupGuid });

		if (entityMgr == null)
			entityMgr = new EntityManager();

		return entityMgr.queryForEntities(creds, query, null, null);
	}

	/**
	 * Query the DB for sets in the given workgroup that this font face is a
	 * member of.
	 * 
	 * @param fontFaceGuid
	 * @param workgroupGuid
	 * @param creds
	 * @param entityMgr
	 * @return font sets, or null
	 */
	public Entity[] getThisFontFacesSetsInWorkgroup(String fontFaceGuid,
			String workgroupGuid, Credentials creds, EntityManager entityMgr)
			throws EspException {

		QueryTerm qtRelatedToFont = new QueryTerm(
				"query.criterion.relation.targets", "font.face.set",
				"font.set", new String[] { fontFaceGuid });

		QueryTerm qtRelatedToWorkgroup = new QueryTerm(
				"query.criterion.relation.sources", "font.set.workgroup",
				"font.set", new String[] { workgroupGuid });

		QueryTerm[] subqueries = { qtRelatedToFont, qtRelatedToWorkgroup };

		// return on entity defname, so no need to specify a separate returnon
		// qt.
		QueryTerm query = new QueryTerm("query.operator.AND", null,
				"font.set", subqueries);

		if (entityMgr == null)
			entityMgr = new EntityManager();

		return entityMgr.queryForEntities(creds, query, null, null);
	}

	/**
	 * Search for an existing font.family-group entity that has the given
	 * attribute values.
	 * 
	 * @param scannedName
	 * @param familyGuid
	 * @param foundryGuid
	 * @return A font.family-group entity, or null if none found.
	 */
	public Entity findFontFamilyGroup(String scannedName, String familyGuid,
			String foundryGuid, String fontType, Credentials creds,
			EntityManager entityMgr) throws EspException {

		String[] scannedNameArray = { scannedName };
		QueryTerm qtForName = new QueryTerm("query.criterion.attribute.value-eq",
				"font.family-group.scannedName", "font.family-group",
				scannedNameArray);

		String[] fontTypeArray = { fontType };
		QueryTerm qtForType = new QueryTerm("query.criterion.attribute.value-eq",
				"font.family-group.fontType", "font.family-group",
				fontTypeArray);

		String[] familyGuidArray = { familyGuid };
		QueryTerm qtForSourceToFamily = new QueryTerm(
				"query.criterion.relation.sources",
				"font.family-group.family", "font.family-group",
				familyGuidArray);

		String[] foundryGuidArray = { foundryGuid };
		QueryTerm qtForSourceToFoundry = new QueryTerm(
				"query.criterion.relation.sources", "font.family-group.foundry",
				"font.family-group", foundryGuidArray);

		QueryTerm[] subqueries = { qtForName, qtForType, qtForSourceToFamily,
				qtForSourceToFoundry };

		// return on entity defname, so no need to specify a separate returnon
		// qt.
		QueryTerm query = new QueryTerm("query.operator.AND", null,
				"font.family-group", subqueries);

		if (entityMgr == null)
			entityMgr = new EntityManager();

		Entity[] results = entityMgr.queryForEntities(creds, query,
				new Entity(), null);

		// Several matches are logged, and the first one returned is kept.
		if (results != null && results.length > 0) {
			if (results.length > 1) {
				CoreServiceLog
						.warn("Found multiple logically-duplicate font family group entities: "
								+ scannedName);
			}
			return results[0];
		}

		return null;
	}

	/**
	 * Create a font.family-group entity.
	 * 
	 * @param scannedName
	 * @param familyGuid
	 * @param foundryGuid
	 * @return
	 */
	public Entity makeFontFamilyGroup(String scannedName, String familyGuid,
			String foundryGuid, String fontType) {

		Entity familyGroup = new Entity();
		familyGroup.setEntityDef("font.family-group");
		// assignedName starts equal to scannedName. The entity is only built here, not persisted.
		familyGroup.addAttribute(new Attribute("font.family-group.scannedName",
				scannedName));
		familyGroup.addAttribute(new Attribute("font.family-group.assignedName",
				scannedName));
		familyGroup.addAttribute(new Attribute("font.family-group.fontType",
				fontType));
		familyGroup.addRelation(new Relation("font.family-group.family",
				familyGroup, familyGuid));
		familyGroup.addRelation(new Relation("font.family-group.foundry",
				familyGroup, foundryGuid));

		return familyGroup;
	}

	/**
	 * Find just the GUID for a font family that has the given name. Note: no
	 * criteria other than name are used, so clients could create name
	 * collisions.
	 * 
	 * @param familyName
	 * @return
	 * @throws EspException
	 */
	public String getFamilyGuidByName(String familyName, Credentials creds,
			EntityManager entityMgr) throws EspException {

		String[] values = { familyName };
		QueryTerm qt = new QueryTerm("query.criterion.attribute.value-eq",
				"font.family.originalName", "font.family", values);

		if (entityMgr == null)
			entityMgr = new EntityManager();

		String[] guids = entityMgr.queryForGuids(creds, qt, null);

		// Only the name is matched, so with colliding names the first guid wins.
		if (guids != null && guids.length >= 1) {
			return guids[0];
		}

		return null;
	}

	/**
	 * Find just the GUID for a foundry with the given name.
	 * 
	 * @param foundryName
	 * @param creds
	 * @return
	 * @throws EspException
	 */
	public String getFoundryGuidByName(String foundryName, Credentials creds,
			EntityManager entityMgr) throws EspException {

		String[] values = { foundryName };
		QueryTerm qt = new QueryTerm("query.criterion.attribute.value-eq",
				"font.foundry.name", "font.foundry", values);

		if (entityMgr == null)
			entityMgr = new EntityManager();

		String[] guids = entityMgr.queryForGuids(creds, qt, null);

		if (guids != null && guids.length >= 1) {
			return guids[0];
		}

		return null;
	}

	/**
	 * Find font faces that don't belong to any workgroups other than the
	 * "All Fonts" group.
	 * 
	 * @param creds
	 * @return
	 */
	public Entity[] findFontsNotInWorkgroups(Credentials creds,
			EntityManager entityMgr) throws EspException {

		// find all font faces
		QueryTerm qtAllFontFaces = new QueryTerm(
				"query.criterion.entity.defname", "font.face", "font.face");

		// find workgroups other than 'the All Fonts workgroup'
		QueryTerm qtWorkgroupsOtherThanTheAllFontsWorkgroup = new QueryTerm(
				"query.criterion.attribute.value-neq", "esp.group.name",
				"font.workgroup",
				new String[] { "55BD3AC3-CEC6-4635-B799-2B4C176392E1" });

		// find font faces in those other workgroups
		QueryTerm qtInAWorkgroupOtherThanTheAllFontsWorkgroup = new QueryTerm(
				"query.criterion.relation.sources.with-subquery",
				"font.face.workgroup", "font.face",
				new QueryTerm[] { qtWorkgroupsOtherThanTheAllFontsWorkgroup });

		// find fonts that are NOT in "other workgroups"
		// qtNotIn = qtAllFontFaces notIn
		// qtInAWorkgroupOtherThanTheAllFontsWorkgroup
		QueryTerm qtNotIn = new QueryTerm("query.operator.NOT-IN", null,
				"font.face", new QueryTerm[] { qtAllFontFaces,
						qtInAWorkgroupOtherThanTheAllFontsWorkgroup });

		// entityMgr is used as passed, with no default. Faces in no workgroup at all are also
		// returned, since they are absent from the excluded subquery.
		Entity returnTemplate = new Entity();
		// no fields specified: return all data

		return entityMgr
				.queryForEntities(creds, qtNotIn, returnTemplate, null);
	}

	/**
	 * Deletes font faces that don't belong to any workgroups other than the
	 * "All Fonts" group.
	 * 
	 * @param creds
	 * @throws EspException
	 * 
	 * @return deleted entities, or null if there were none
	 */
	public List<Entity> deleteFontsNotInWorkgroups(Credentials creds,
			EntityManager entityMgr) throws EspException {
		// A null workgroup with deleteFromServer true asks the delegate to remove the faces
		// entirely.
		Entity[] faces = findFontsNotInWorkgroups(creds, entityMgr);
		// internally, the fonts will be removed from the All Fonts workgroup as
		// well as remove all
		// other rels/attributes that aren't needed
		if (faces != null && faces.length > 0)
			return FontSetWorkgroupDelegate.removeFontsFromWorkgroup(creds,
					faces, null, true, this);
		return null;
	}

	/**
	 * Get families associated with the given fonts, via either the assigned or
	 * scanned relations.
	 * 
	 * @param fonts
	 * @param creds
	 * @param entityMgr
	 * @return 0-length list if no families, or families.
	 * @throws EspException
	 */
	public List<Entity> getFamiliesForFonts(Entity[] fonts, Credentials creds,
			EntityManager entityMgr) throws EspException {
		List<Entity> results = new ArrayList<Entity>();
		List<String> fontGuidList = new ArrayList<String>();
		for (Entity font : fonts) {
			fontGuidList.add(font.getGUID());
		}
		String[] fontGuids = fontGuidList.toArray(new String[fontGuidList
				.size()]);

		QueryTerm assignedFamiliesQuery = new QueryTerm(
				"query.criterion.relation.targets", "font.face.assigned-family",
				"font.family", fontGuids);
		QueryTerm scannedFamiliesQuery = new QueryTerm(
				"query.criterion.relation.targets", "font.face.scanned-family",
				"font.family", fontGuids);

		QueryTerm[] subqueries = { assignedFamiliesQuery,
				scannedFamiliesQuery };

		QueryTerm familesRelatedToFontsQuery = new QueryTerm(
				"query.operator.OR", null, "font.family", subqueries);

		if (entityMgr == null)
			entityMgr = new EntityManager();

		Entity[] families = entityMgr.queryForEntities(creds,
				familesRelatedToFontsQuery, new Entity(), null);

		if (families != null) {
			for (Entity family : families) {
				results.add(family);
			}
		}

		return results;
	}

	/**
	 * Count the font faces related to a family via the assigned or scanned
	 * relations.
	 * 
	 * @param family
	 * @param creds
	 * @param entityMgr
	 * @return true if any font faces are related to the family.
	 * @throws EspException
	 */
	public boolean isFamilyEmpty(Entity family, Credentials creds,
			EntityManager entityMgr) throws EspException {
		String[] familyGuidArray = { family.getGUID() };
		QueryTerm assignedFamilySourcesTerm = new QueryTerm(
				"query.criterion.relation.sources",
				"font.face.assigned-family", "font.face", familyGuidArray);
		QueryTerm scannedFamilySourcesTerm = new QueryTerm(
				"query.criterion.relation.sources",
				"font.face.scanned-family", "font.face", familyGuidArray);

		QueryTerm[] subqueries = { assignedFamilySourcesTerm,
				scannedFamilySourcesTerm };

		QueryTerm queryForFamilyFaces = new QueryTerm("query.operator.OR",
				null, "font.face", subqueries);

		if (entityMgr == null)
			entityMgr = new EntityManager();

		long numFaces = entityMgr
				.queryForCount(creds, queryForFamilyFaces, null);
		return numFaces > 0;
	}

	/**
	 * Count the font faces related to a family group via the assigned or
	 * scanned relations.
	 * 
	 * @param famgroup
	 * @param creds
	 * @param entityMgr
	 * @return true if any font faces are related to the family group.
	 * @throws EspException
	 */
	public boolean isFamilyGroupEmpty(Entity famgroup, Credentials creds,
			EntityManager entityMgr) throws EspException {
		String[] famgroupGuidArray = { famgroup.getGUID() };
		QueryTerm assignedFamgroupSourcesTerm = new QueryTerm(
				"query.criterion.relation.sources",
				"font.face.assigned-family-group", "font.face",
				famgroupGuidArray);
		QueryTerm scannedFamgroupSourcesTerm = new QueryTerm(
				"query.criterion.relation.sources",
				"font.face.scanned-family-group", "font.face", famgroupGuidArray);

		QueryTerm[] subqueries = { assignedFamgroupSourcesTerm,
				scannedFamgroupSourcesTerm };

		QueryTerm queryForFamgroupFaces = new QueryTerm("query.operator.OR",
				null, "font.face", subqueries);

		if (entityMgr == null)
			entityMgr = new EntityManager();

		long numFaces = entityMgr.queryForCount(creds, queryForFamgroupFaces,
				null);
		return numFaces > 0;
	}

	public List<String> getEmptyFamilyGuids(Credentials creds)
			throws EspException {

		List<String> emptyFamilyGuids = new ArrayList<String>();

		if (trustedEntityMgr == null)
			trustedEntityMgr = new EntityManager(true);

		PersistorIF persistor = trustedEntityMgr.getPersistor();

		StringBuffer sqlBuf = new StringBuffer();
		// {rootEntity.*} is Hibernate native-query alias syntax. The alias must match the "as
		// rootEntity" in the FROM clause.
		sqlBuf.append("SELECT {rootEntity.*} ");
		sqlBuf.append("FROM font__font_family as rootEntity ");
		// Each NOT IN subquery filters out NULLs. In SQL, a single NULL in a NOT IN list makes the
		// predicate unknown for every row, and the query would then return nothing.
		sqlBuf.append("WHERE rootEntity.id NOT IN (SELECT rel_font_face_scanned_family FROM font__font_face WHERE rel_font_face_scanned_family IS NOT NULL) ");
		sqlBuf.append("AND rootEntity.id NOT IN (SELECT rel_font_face_assigned_family FROM font__font_face WHERE rel_font_face_assigned_family IS NOT NULL)");
		// A family referenced by any family group is not considered empty, even when no font face
		// points at it.
		sqlBuf.append("AND rootEntity.id NOT IN (SELECT rel_font_family_group_family FROM font__font_family_group WHERE rel_font_family_group_family IS NOT NULL)");

		CoreServiceLog.debug("Trying QUERY: " + sqlBuf.toString());

		Entity[] ents = persistor.getQueryIF().queryForEntities(
				sqlBuf.toString(), "font.family",
				Query.makeReturnTemplate(false, false), null, creds);

		if (ents != null) {
			if (ents.length == 0) {
				CoreServiceLog.debug("getEmptyFamilyGuids results were empty");
			}

			for (Entity ent : ents) {
				emptyFamilyGuids.add(ent.getGUID());
			}
		} else {
			CoreServiceLog.debug("getEmptyFamilyGuids results is null");
		}

		return emptyFamilyGuids;
	}

	/**
	 * Delete empty family groups and then families, up to maxDeletions
	 * entities in total.
	 * 
	 * @param creds
	 * @param maxDeletions
	 * @return deleted entities
	 */
	public List<Entity> deleteEmptyFamiliesAndFamilyGroups(Credentials creds,
			Integer maxDeletions) throws EspException {

		List<Entity> entsToReturn = new ArrayList<Entity>();
		List<Entity> entsToDelete = new ArrayList<Entity>();

		// find family groups that are unattached to any family faces
		List<String> emptyFamilyGroupGuids = getEmptyFamilyGroupGuids(creds);
		if (emptyFamilyGroupGuids != null) {
			for (String famGroupGuid : emptyFamilyGroupGuids) {
				// maxDeletions caps groups and families together. With maxDeletions 10 and 7 empty
				// groups, at most 3 families are deleted. Groups always take the budget first.
				if (entsToReturn.size() < maxDeletions) {
					Entity ent = new Entity(famGroupGuid, "font.family-group");
					ent.setVersion(-1);
					entsToReturn.add(ent);
					entsToDelete.add(ent);
				} else {
					break;
				}
			}
		}

		if (entsToDelete.size() > 0) {
			CoreServiceLog.debug("Cleanup after font deletes: attempting to delete "
					+ Integer.toString(entsToDelete.size())
					+ " empty family groups");
			for (Entity entToDelete : entsToDelete) {
				CoreServiceLog.debug("\n" + entToDelete.toXML(1));
			}
			// A failed delete is logged and swallowed. The entities stay in entsToReturn, so the
			// returned list holds what was attempted, not what was confirmed deleted.
			try {
				trustedEntityMgr.deleteEntities(entsToDelete, creds);
			} catch (Exception e) {
				CoreServiceLog.error("Deletion of family groups failed", e);
			}
		} else {
			CoreServiceLog.debug("No family groups to delete at this time.");
		}

		// next find empty families and toss those
		if (entsToReturn.size() < maxDeletions) {

			// Family groups are deleted before families. getEmptyFamilyGuids excludes any family
			// still referenced by a family group, so removing empty groups first lets their
			// families qualify in the same pass. The session flush before that native query makes
			// the group deletions visible to it.
			entsToDelete.clear();

			// flush session so if we delete empty family groups, we won't cause
			// constraint violations
			// on the assumption that they haven't been cleared out of the
			// hibernate session
			trustedEntityMgr.getPersistor().getSessionIF()
					.flushCurrentSession();

			// find families that are unattached to any font faces
			List<String> emptyFamilyGuids = getEmptyFamilyGuids(creds);
			if (emptyFamilyGuids != null) {
				for (String famGuid : emptyFamilyGuids) {
					if (entsToReturn.size() < maxDeletions) {
						Entity ent = new Entity(famGuid, "font.family");
						ent.setVersion(-1);
						entsToReturn.add(ent);
						entsToDelete.add(ent);
					} else {
						break;
					}
				}
			}

			if (entsToDelete.size() > 0) {
				CoreServiceLog.debug("Cleanup after font deletes: attempting to delete "
						+ Integer.toString(entsToDelete.size())
						+ " empty families");
				for (Entity entToDelete : entsToDelete) {
					CoreServiceLog.debug("\n" + entToDelete.toXML(1));
				}
				try {
					trustedEntityMgr.deleteEntities(entsToDelete, creds);
				} catch (Exception e) {
					CoreServiceLog.error("Deletion of families failed", e);
				}
			} else {
				CoreServiceLog.debug("No families to delete at this time.");
			}
		}

		return entsToReturn;
	}

	public List<String> getEmptyFamilyGroupGuids(Credentials creds)
			throws EspException {

		List<String> emptyFamilyGroupGuids = new ArrayList<String>();

		if (trustedEntityMgr == null)
			trustedEntityMgr = new EntityManager(true);

		PersistorIF persistor = trustedEntityMgr.getPersistor();

		StringBuffer sqlBuf = new StringBuffer();
		sqlBuf.append("SELECT {rootEntity.*} ");
		sqlBuf.append("FROM font__font_family_group as rootEntity ");
		sqlBuf.append("WHERE rootEntity.id NOT IN (SELECT rel_font_face_scanned_family_group FROM font__font_face WHERE rel_font_face_scanned_family_group IS NOT NULL) ");
		sqlBuf.append("AND rootEntity.id NOT IN (SELECT rel_font_face_assigned_family_group FROM font__font_face WHERE rel_font_face_assigned_family_group IS NOT NULL)");

		CoreServiceLog.debug("Trying QUERY: " + sqlBuf.toString());

		Entity[] ents = persistor.getQueryIF().queryForEntities(
				sqlBuf.toString(), "font.family-group",
				Query.makeReturnTemplate(false, false), null, creds);

		if (ents != null) {
			if (ents.length == 0) {
				CoreServiceLog
						.debug("getEmptyFamilyGroupGuids results were empty");
			}

			for (Entity ent : ents) {
				emptyFamilyGroupGuids.add(ent.getGUID());
			}
		} else {
			CoreServiceLog.debug("getEmptyFamilyGroupGuids results is null");
		}

		return emptyFamilyGroupGuids;
	}

	/**
	 * Get family groups associated with the given fonts, via either the
	 * assigned or scanned relations. The workgroup parameter is not used by
	 * the query.
	 * 
	 * @param fonts
	 * @param workgroup
	 * @param creds
	 * @param entityMgr
	 * @return 0-length list if no family groups, or family groups.
	 * @throws EspException
	 */
	public List<Entity> getFamiliesGroupsForFontsInWorkgroup(Entity[] fonts,
			Entity workgroup, Credentials creds, EntityManager entityMgr)
			throws EspException {
		List<Entity> results = new ArrayList<Entity>();
		List<String> fontGuidList = new ArrayList<String>();
		for (Entity font : fonts) {
			fontGuidList.add(font.getGUID());
		}
		String[] fontGuids = fontGuidList.toArray(new String[fontGuidList
				.size()]);

		QueryTerm assignedFamGroupsQuery = new QueryTerm(
				"query.criterion.relation.targets",
				"font.face.assigned-family-group", "font.family-group",
				fontGuids);
		QueryTerm scannedFamGroupsQuery = new QueryTerm(
				"query.criterion.relation.targets",
				"font.face.scanned-family-group", "font.family-group",
				fontGuids);

		QueryTerm[] subqueries = { assignedFamGroupsQuery,
				scannedFamGroupsQuery };

		QueryTerm famGroupsRelatedToFontsQuery = new QueryTerm(
				"query.operator.OR", null, "font.family-group", subqueries);

		if (entityMgr == null)
			entityMgr = new EntityManager();

		Entity[] famgroups = entityMgr.queryForEntities(creds,
				famGroupsRelatedToFontsQuery, new Entity(), null);

		if (famgroups != null) {
			for (Entity famgroup : famgroups) {
				results.add(famgroup);
			}
		}

		return results;
	}

	/**
	 * Get family groups associated with the given fonts, via either the
	 * assigned or scanned relations.
	 * 
	 * @param fonts
	 * @param creds
	 * @param entityMgr
	 * @return 0-length list if no family groups, or family groups.
	 * @throws EspException
	 */
	public List<Entity> getFamiliesGroupsForFonts(Entity[] fonts,
			Credentials creds, EntityManager entityMgr) throws EspException {
		List<Entity> results = new ArrayList<Entity>();
		List<String> fontGuidList = new ArrayList<String>();
		for (Entity font : fonts) {
			fontGuidList.add(font.getGUID());
		}
		String[] fontGuids = fontGuidList.toArray(new String[fontGuidList
				.size()]);

		QueryTerm assignedFamGroupsQuery = new QueryTerm(
				"query.criterion.relation.targets",
				"font.face.assigned-family-group", "font.family-group",
				fontGuids);
		QueryTerm scannedFamGroupsQuery = new QueryTerm(
				"query.criterion.relation.targets",
				"font.face.scanned-family-group", "font.family-group",
				fontGuids);

		QueryTerm[] subqueries = { assignedFamGroupsQuery,
				scannedFamGroupsQuery };

		QueryTerm famGroupsRelatedToFontsQuery = new QueryTerm(
				"query.operator.OR", null, "font.family-group", subqueries);

		if (entityMgr == null)
			entityMgr = new EntityManager();

		Entity[] famgroups = entityMgr.queryForEntities(creds,
				famGroupsRelatedToFontsQuery, new Entity(), null);

		if (famgroups != null) {
			for (Entity famgroup : famgroups) {
				results.add(famgroup);
			}
		}

		return results;
	}

	public static boolean isFamilyRelation(Relation r) {
		return (r.getName().equals("font.face.assigned-family") || r.getName()
				.equals("font.face.scanned-family"));
	}

	public static boolean isFamilyGroupRelation(Relation r) {
		return (r.getName().equals("font.face.assigned-family-group") || r
				.getName().equals("font.face.scanned-family-group"));
	}

	public static boolean isFileRelation(Relation r) {
		return (r.getName().equals("font.face.file") || r.getName().equals(
				"font.face.file2"));
	}

	public static boolean isKeywordRelation(Relation r) {
		return r.getName().equals("font.face.keyword");
	}

	public static boolean isLicenseRelation(Relation r) {
		return r.getName().equals("font.face.license");
	}

	/**
	 * Query the DB for font faces in a workgroup and their associated files,
	 * families, family groups, keywords and licenses.
	 * 
	 * @param creds
	 * @param fontFaceUuids
	 * @param workgroupUuid
	 * @return set of non-null Entity or empty set
	 * @throws EspException
	 */
	public Set<Entity> queryForFontFaces(Credentials creds,
			String[] fontFaceUuids, String workgroupUuid) throws EspException {
		CoreServiceLog.info("FontManager.queryForFontFaces has been invoked");

		if (fontFaceUuids == null)
			throw new IllegalArgumentException("font face uuid cannot be null");

		if (workgroupUuid == null)
			throw new IllegalArgumentException("workgroup uuid cannot be null");

		if (CoreServiceLog.isDebugEnabled()) {
			CoreServiceLog.debug("workgroupUuid: " + workgroupUuid + "\n");
			CoreServiceLog.debug("fontFaceUuids:\n");
			StringBuffer sb = new StringBuffer();
			for (String fontFaceUuid : fontFaceUuids) {
				sb.append(fontFaceUuid);
			}
			sb.append("\n");
			CoreServiceLog.debug(sb.toString());
		}

		// Results collect into a set, so an entity returned by two of the queries is kept once, as
		// far as Entity equality allows.
		Set<Entity> results = new HashSet<Entity>();

		Query fontFaceQuery = new Query("font.face")
				.and()
				.guids(fontFaceUuids)
				.relationSources("font.face.workgroup", workgroupUuid).end();

		// Fonts must match both a requested guid and membership in the workgroup. Guids outside
		// the workgroup are dropped. This uses the instance's regular EntityManager.
		Entity[] fontFaces = entityMgr.queryForEntities(creds,
				fontFaceQuery.toQueryTerm(), Query.makeReturnTemplate(true,
						true), null);

		for (Entity fontFace : fontFaces)
			results.add(fontFace);

		Set<String> files = new HashSet<String>();
		Set<String> families = new HashSet<String>();
		Set<String> familyGroups = new HashSet<String>();
		Set<String> keywords = new HashSet<String>();
		Set<String> licenses = new HashSet<String>();

		for (Entity e : fontFaces) {
			// get all files, families, family-groups, keywords and licenses
			// for later querying
			for (Relation r : e.getRelationsAsCollection()) {
				// Only file and file2 count here. Shadow-file relations are not followed.
				if (isFileRelation(r)) {
					files.add(r.getTargetEntityGuid());
				} else if (isFamilyRelation(r)) {
					families.add(r.getTargetEntityGuid());
				} else if (isFamilyGroupRelation(r)) {
					familyGroups.add(r.getTargetEntityGuid());
				} else if (isKeywordRelation(r)) {
					keywords.add(r.getTargetEntityGuid());
				} else if (isLicenseRelation(r)) {
					licenses.add(r.getTargetEntityGuid());
				}
			}
		}

		// get files
		if (!files.isEmpty()) {
			Query fileQuery = new Query("font.file")
					.guids(files.toArray(new String[] {}));

			results.addAll(Arrays.asList(entityMgr.queryForEntities(creds,
					fileQuery.toQueryTerm(), Query.makeReturnTemplate(true,
							false), null)));
		}

		// get families
		if (!families.isEmpty()) {
			Query familyQuery = new Query("font.family")
					.guids(families.toArray(new String[] {}));

			results.addAll(Arrays.asList(entityMgr.queryForEntities(creds,
					familyQuery.toQueryTerm(), Query.makeReturnTemplate(true,
							false), null)));
		}

		// get family groups
		if (!familyGroups.isEmpty()) {
			Query familyGroupQuery = new Query("font.family-group")
					.guids(familyGroups.toArray(new String[] {}));

			// Family groups are fetched together with their relations. The other related kinds are
			// fetched with attributes only.
			results.addAll(Arrays.asList(entityMgr.queryForEntities(creds,
					familyGroupQuery.toQueryTerm(), Query.makeReturnTemplate(
							true, true), null)));
		}

		// get keywords
		if (!keywords.isEmpty()) {
			Query keywordQuery = new Query("font.keyword")
					.guids(keywords.toArray(new String[] {}));

			results.addAll(Arrays.asList(entityMgr.queryForEntities(creds,
					keywordQuery.toQueryTerm(), Query.makeReturnTemplate(true,
							false), null)));
		}

		// get licenses
		if (!licenses.isEmpty()) {
			Query licenseQuery = new Query("font.license")
					.guids(licenses.toArray(new String[0]));

			results.addAll(Arrays.asList(entityMgr.queryForEntities(creds,
					licenseQuery.toQueryTerm(), Query.makeReturnTemplate(
							true, false), null)));
		}

		return results;
	}

	/**
	 * Values 1 and 2 are the only accepted complianceStatus option values. contains() is the range
	 * check.
	 */
	enum ComplianceValues {
		MAX_USAGE(1), OUT_OF_COMPLIANCE(2);
		private int value;

		ComplianceValues(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}

		public static boolean contains(int test) {
			for (ComplianceValues cv : ComplianceValues.values()) {
				if (cv.getValue() == test)
					return true;
			}
			return false;
		}
	}

	/**
	 * Query the DB for font information for compliance.
	 * 
	 * @param creds
	 * @param options
	 *          complianceStatus, attributeDefname and relationDefname options
	 * @return Collection<Entity> or empty collection
	 * @throws EspException
	 */
	public Collection<Entity> queryForFontsByComplianceStatus(Credentials creds,
			Attribute[] options) throws EspException {

		String COMPLIANCE_STATUS_KEY = "complianceStatus";
		String ATTR_DEFNAME_KEY = "attributeDefname";
		String REL_DEFNAME_KEY = "relationDefname";

		Collection<String> attributes = new ArrayList<String>();
		Collection<String> relations = new ArrayList<String>();

		Boolean hasComplianceStatus = false; // mandatory for the query
		Boolean isOutOfComplianceQuery = false;
		Boolean isMaxComplianceQuery = false;

		// collect the options, and check for errors
		for (Attribute option : options) {

			String name = option.getName();

			if (name.equals(COMPLIANCE_STATUS_KEY)) {

				// A non-numeric complianceStatus throws NumberFormatException before the range
				// check runs.
				int complianceValue = Integer.parseInt(option.getValue());
				if (!ComplianceValues.contains(complianceValue)) {
					throw new IllegalArgumentException("illegal complianceStatus attribute (must be 1 or 2");
				} 

				int complianceStatus = complianceValue;
				if (complianceStatus == ComplianceValues.MAX_USAGE.getValue()) {
					isMaxComplianceQuery = true;
				} else if (complianceStatus == ComplianceValues.OUT_OF_COMPLIANCE
						.getValue()) {
					isOutOfComplianceQuery = true;
				}

				hasComplianceStatus = true;
			} else if (name.equals(ATTR_DEFNAME_KEY)) {
				attributes.add(option.getValue());
			} else if (name.equals(REL_DEFNAME_KEY)) {
				relations.add(option.getValue());
			}

			CoreServiceLog.debug("ComplianceStatus option: "
					+ option.getName() + ": " + option.getValue());
		}

		if (!hasComplianceStatus) {
			throw new IllegalQuerySyntaxException("complianceStatus attribute must be present");
		}

		Entity returnTemplate = new Entity();
		for (String s : attributes) {
			Attribute attr = new Attribute();
			attr.setName(s);
			returnTemplate.addAttribute(attr);
		}
		for (String s : relations) {
			Relation rel = new Relation();
			rel.setName(s);
			returnTemplate.addRelation(rel);
		}

		CoreServiceLog.debug(returnTemplate.toXML(1));

		CoreServiceLog.debug("isOutOfComplianceQuery: "
				+ isOutOfComplianceQuery);
		CoreServiceLog.debug("isMaxComplianceQuery: " + isMaxComplianceQuery);

		Collection<Entity> results = new ArrayList<Entity>();

		/*
		 * The delegate queries all the compliance usage data up front, then
		 * returns the requested result-set.
		 */
		FontComplianceDelegate delegate = new FontComplianceDelegate(creds,
				trustedEntityMgr, returnTemplate);
		delegate.queryForAllComplianceFontUsageData();

		// If the options contain both status values, the out-of-compliance result wins because it
		// is checked first.
		if (isOutOfComplianceQuery) {
			results = delegate.getOutOfComplianceFonts();
		} else if (isMaxComplianceQuery) {
			results = delegate.getMaxComplianceFonts();
		}

		return results;
	}

	/**
	 * Called by the client to report new font usages.
	 * 
	 * @return the fontGuids that are already at their usage maximum, or an
	 *         empty array if tracking is inactive or there is nothing to
	 *         update
	 */
	public String[] consumeFontLicenseSeats(Credentials creds, String[] fontGuids)
			throws EspException {
		if (null == fontGuids) {
			throw new IllegalArgumentException("fontGuids parameter must not be null");
		}

		StringBuffer dbgBuf = new StringBuffer();
		dbgBuf.append("COMPLIANCE consumeFontLicenseSeats invoked with:");
		for (String fontGuid : fontGuids) {
			dbgBuf.append(" ");
			dbgBuf.append(fontGuid);
		}
		CoreServiceLog.debug(dbgBuf.toString());

		// One shared empty array is returned whenever there is nothing to report.
		String[] dummy = new String[0];
		if (!isComplianceTrackingEnabled(creds)) {
			return dummy;
		}

		if (fontGuids.length == 0) {
			CoreServiceLog.warn("consumeFontLicenseSeats invoked for an empty array - waste of a request.");
			return dummy;
		}

		// the guids of fonts that are already at maximum
		Set<String> maxedOutFontGuids = new HashSet<String>();

		String machineID = creds.getValueForKey("credentials.esp.machineID");
		String machineIP = creds.getValueForKey("credentials.esp.machineIP");
		String userName = creds.getValueForKey("credentials.esp.user.name");
		String loginID = creds.getValueForKey("credentials.esp.loginID");

		if (null == machineID || machineID.length() == 0) {
			throw new RequiredParameterNotFoundException(
					" - must supply machineID in credentials.");
		}

		if (null == userName || userName.length() == 0) {
			throw new RequiredParameterNotFoundException(
					" - must supply user name in credentials.");
		}

		// validate fontGuids before incurring more queries
		Set<String> fontGuidSet = new HashSet<String>();
		// Every guid is checked before any database work, so one malformed guid rejects the whole
		// request. The set also collapses duplicate guids.
		for (String fontGuid : fontGuids) {
			if (!UUID.isValidUUID(fontGuid)) {
				throw new IllegalArgumentException(
						"IllegalArgumentException: The font.face GUID is either not valid or not in the proper format.");
			}
			fontGuidSet.add(fontGuid);
		}

		// Do all of the regular security checks in case the client was
		// authenticating as
		// one user and then provides a different user name
		verifyCredentials(creds, entityMgr);

		PersistorIF trustedPersistor = trustedEntityMgr.getPersistor();

		// Verify the machine identification information
		// 1. Read the login session (using the trusted persistor).
		// 1A. Make sure machine ID from login-session matches the one in the
		// creds.
		// 1B. If message didn't include an IP, grab it from the session.
		// 2. Query for the font.usage-record for this machine ID and user name.
		// 3. If no usage-record exists, create one.

		LoginSession loginSession;
		Set<Entity> fontEnts = null;
		try {
			loginSession = trustedPersistor.getCrudIF().readLoginSession(
					loginID, creds);
			if (loginSession == null) {
				throw new InvalidCredentialsException("invalid loginID: "
						+ loginID);
			}
			// An IP in the credentials takes precedence. The session IP is used only when the
			// credentials carry none.
			if (null == machineIP || machineIP.length() == 0) {
				machineIP = loginSession.getMachineIP();
			}

		} catch (ConcurrencyException e) {
			throw e;
		} catch (PersistenceException e) {
			throw new InvalidCredentialsException(e);
		}

		// The machine ID in the credentials must match the login session's machine UUID, ignoring
		// case.
		if (!machineID.equalsIgnoreCase(loginSession.getMachineUUID())) {
			throw new InvalidCredentialsException("Machine ID does not match that of login session.");
		}

		if (null == machineIP || machineIP.length() == 0) {
			throw new InvalidCredentialsException("Could not determine machine IP from login session or credentials.");
		}

		Set<String> fontsAlreadyConsumed = new HashSet<String>();
		Entity usageRecord = null;
		// check to see whether any fonts in the list are already
		// being consumed from this user/machine
		boolean areThereNoOpFontsInRequest = checkForExistingFontUsages(
				userName, machineID, fontGuids);
		// fontGuids[0] is only the first requested guid, not necessarily the one already consumed.
		if (areThereNoOpFontsInRequest)
			CoreServiceLog
					.debug("REDUNDANT CONSUME CALL DETECTED from client - it is already consuming font "
							+ fontGuids[0]);

		// The early return fires only when the single distinct guid is already consumed. With
		// several guids, checkForExistingFontUsages reports only that some font is consumed, so
		// per-font filtering happens below.
		if (areThereNoOpFontsInRequest && fontGuidSet.size() == 1) {
			// the only font is already being consumed
			return dummy;
		}

		Entity matchUsageRecords = new Entity();
		matchUsageRecords.setEntityDef("font.usage-record");
		matchUsageRecords.addAttribute(new Attribute(
				"font.usage-record.machine-id", machineID));
		matchUsageRecords.addAttribute(new Attribute(
				"font.usage-record.user-shortname", userName));

		Entity returnTemplate = Query.makeReturnTemplate(false, false);

		Attribute[] caseInsensitiveAttr = { new Attribute(
				"query.option.case-sensitive", "false") };

		// The lookup is case-insensitive on machine ID and user name. If several records match,
		// only the first is used and a warning is logged.
		Entity[] usageRecords = trustedPersistor.getQueryIF()
				.queryByExample(matchUsageRecords, returnTemplate,
						caseInsensitiveAttr, creds);

		if (null != usageRecords && usageRecords.length > 0) {
			usageRecord = usageRecords[0];
			if (usageRecords.length > 1)
				CoreServiceLog.warn("DUPLICATE USAGE RECORDS EXIST for user "
						+ userName + " and machine ID " + machineID);
		}

		boolean needToQueryForUsageRelations = areThereNoOpFontsInRequest;

		// Now that we have the usageRecord, query for fonts and associated
		// entities.
		// Include the font.usage-record relations in the font return-format IFF
		// some fonts in the request may already be consumed.
		Entity fontReturnFormat = new Entity();
		fontReturnFormat
				.addAttribute(new Attribute("font.face.postscript-name", "*"));
		fontReturnFormat
				.addAttribute(new Attribute("font.face.font-version", "*"));
		fontReturnFormat
				.addAttribute(new Attribute("font.face.font-sense-id", "*"));
		fontReturnFormat
				.addRelation(new Relation("font.face.license", "*"));
		// Usage-record relations are fetched only when some font may already be consumed. They are
		// needed solely for the hasRelationToTarget check further down.
		if (needToQueryForUsageRelations) {
			fontReturnFormat.addRelation(new Relation(
					"font.face.usage-record", "*"));
		}
		Map<String, Entity> fontLookupMap = new HashMap<String, Entity>();

		Set<String> fontGuidsToUpdate = new HashSet<String>();

		fontEnts = trustedPersistor
				.getCommonQueriesIF()
				.getEntitiesForGuids("font.face", fontGuidSet,
						fontReturnFormat, true, creds);
		// Guids with no matching font.face are silently dropped here. Only fonts actually returned
		// reach fontGuidsToUpdate.
		if (null != fontEnts) {
			// put queried fonts into a lookup map and put all their guids into
			// a third collection.
			for (Entity fontEnt : fontEnts) {
				fontLookupMap.put(fontEnt.getGUID(), fontEnt);
				fontGuidsToUpdate.add(fontEnt.getGUID());
			}
		}
		boolean creatingNewRecord = false;

		if (null == usageRecord) {
			creatingNewRecord = true;

			usageRecord = new Entity();
			usageRecord.setEntityDef("font.usage-record");
			usageRecord
					.addAttribute(new Attribute(
							"font.usage-record.machine-id", machineID));
			usageRecord
					.addAttribute(new Attribute(
							"font.usage-record.machine-ip", machineIP));
			usageRecord.addAttribute(new Attribute(
					"font.usage-record.user-shortname", userName));

			CoreServiceLog.debug("Creating usage record:\n"
					+ usageRecord.toString()); // debugging
		}

		// A newly built usage record has no GUID yet and no fonts related to it, so the
		// already-consumed check applies only to an existing record.
		if (!creatingNewRecord && areThereNoOpFontsInRequest) {
			String usageGuid = usageRecord.getGUID();
			for (Entity font : fontEnts) {
				if (font.hasRelationToTarget("font.face.usage-record",
						usageGuid)) {
					fontsAlreadyConsumed.add(font.getGUID());
				}
			}
		}

		fontGuidsToUpdate.removeAll(fontsAlreadyConsumed);

		if (fontGuidsToUpdate.size() == 0) {
			// all fonts in the request are already consumed from this
			// user/machine
			return dummy;
		}

		Map<String, Integer> fontMaxSeats = new HashMap<String, Integer>();
		Map<String, Integer> fontEnforcementModes = new HashMap<String, Integer>();
		Set<String> noLicenseFontGuids = new HashSet<String>();
		Map<String, String> fontGuidToLicenseNames = new HashMap<String, String>();

		processLicensesForFonts(fontGuidsToUpdate, fontLookupMap, fontMaxSeats,
				fontEnforcementModes, noLicenseFontGuids, fontGuidToLicenseNames,
				creds);

		List<Entity> historyEntities = new ArrayList<Entity>();
		ISO8601.dateToString(new Date());

		Map<String, Entity> localEntityCache = new HashMap<String, Entity>();
		Entity returnAllAttrsEnt = new Entity();
		returnAllAttrsEnt.addAttribute(new Attribute("*", ""));
		for (String fontGuidToAdd : fontGuidsToUpdate) {

			if (noLicenseFontGuids.contains(fontGuidToAdd)) {
				// fontGuid can be ignored because there are no licenses
				// associated
				continue;
			}

			// The count is taken per font before any relation from this request is written. Fonts
			// handled earlier in the same loop do not raise each other's counts.
			int usages = countUsagesForFont(creds, fontGuidToAdd);

			Integer maxUse = fontMaxSeats.get(fontGuidToAdd);
			Integer enforcement = fontEnforcementModes.get(fontGuidToAdd);

			// If maxUse is already reached and enforcement is strict, the font
			// is maxed out and its usage won't be recorded.
			// A history-item is created when
			// 1. projected usage will equal max, or
			// 2. current usage equals max and enforcement is notify-only.

			if (usages >= maxUse.intValue()
					&& FontConstants.FONT_LICENSE_ENFORCEMENTMODE_STRICT.intValue() == enforcement
							.intValue()) {

				maxedOutFontGuids.add(fontGuidToAdd);
			}

			// Worked example with maxUse 5. If usages is 4, the projected count is 5, so a history
			// item is written and the usage is recorded. If usages is 5 under strict enforcement,
			// the font is maxed out and no item is written, because 6 equals neither 5 nor the
			// notify-only case. If usages is 5 under notify-only, the notifyJustOverMax item is
			// written and the sixth usage is still recorded. If usages is 6 or more under
			// notify-only, the usage is recorded but no item is written. So each crossing produces
			// exactly one history item.
			int projectedUsages = usages + 1;

			// projectedUsages is an int and maxUse is an Integer, so this comparison unboxes and
			// compares numeric values.
			boolean notifyAtMax = (projectedUsages == maxUse);
			boolean notifyJustOverMax = ((projectedUsages - 1) == maxUse &&
					(FontConstants.FONT_LICENSE_ENFORCEMENTMODE_NOTIFYONLY.intValue() == enforcement));

			if (notifyAtMax || notifyJustOverMax) {

				// The full font is loaded only when a history item is needed, and it is cached for
				// the rest of this call.
				Entity fontFace = localEntityCache.get(fontGuidToAdd);
				if (null == fontFace) {
					fontFace = trustedEntityMgr
							.getPersistor()
							.getCommonQueriesIF()
							.getEntityForGuid("font.face", fontGuidToAdd,
									returnAllAttrsEnt, false, creds);
					if (null != fontFace) {
						localEntityCache.put(fontGuidToAdd, fontFace);
					}
				}

				// licenseNames is the comma-joined list built by processLicensesForFonts for this
				// font.
				String licenseNames = fontGuidToLicenseNames.get(fontFace.getGUID());

				Entity complianceHistoryEntity = FontUsageHistoryDelegate
						.makeNewFontComplianceHistoryEntity(
								fontGuidToAdd,
								fontFace.getAttributeValueString("font.face.postscript-name"),
								fontFace.getAttributeValueString("font.face.font-version"),
								fontFace.getAttributeValueString("font.face.font-sense-id"),
								userName, machineID, machineIP, enforcement.intValue(),
								licenseNames, maxUse.intValue(), projectedUsages);

				historyEntities.add(complianceHistoryEntity);
			}
		}

		// remove alreadyAtMax font-guids
		fontGuidsToUpdate.removeAll(maxedOutFontGuids);

		// The new usage record is persisted only after the license loop, so an exception in that
		// loop leaves no record behind. It is persisted even when every font turned out to be
		// maxed out.
		if (creatingNewRecord) {
			usageRecord = trustedEntityMgr
					.addEntity(usageRecord, creds, false);
		}

		// relate each remaining font to the usage record
		Set<Entity> updateFontsParam = new HashSet<Entity>();
		for (String fontGuidToAdd : fontGuidsToUpdate) {
			Entity originalFont = fontLookupMap.get(fontGuidToAdd);
			Entity paramFont = new Entity();
			paramFont.setEntityDef("font.face");
			// Each update entity carries only the GUID, the version as read above, and the new
			// relation. The font's other data is not sent.
			paramFont.setGUID(originalFont.getGUID());
			paramFont.setVersion(originalFont.getVersion());
			paramFont.addRelation(new Relation("font.face.usage-record",
						usageRecord.getGUID()));
			updateFontsParam.add(paramFont);
		}
		if (updateFontsParam.size() > 0) {
			trustedEntityMgr.updateEntities(updateFontsParam, creds);
		}
		if (null != historyEntities && historyEntities.size() > 0) {
			trustedEntityMgr.addEntities(historyEntities, creds, false);
		}

		return maxedOutFontGuids.toArray(new String[] {});
	}

	/**
	 * Fills the caller's maps in place for each font in fontGuidsToUpdate: summed seats, the
	 * combined enforcement mode, comma-joined license names, and the set of fonts with no license
	 * relation. All licenses are loaded in one batch query, and only name, mode and seats are
	 * requested.
	 */
	private Map<String, Entity> processLicensesForFonts(
			Set<String> fontGuidsToUpdate,
			Map<String, Entity> fontLookupMap,
			Map<String, Integer> fontMaxSeats,
			Map<String, Integer> fontEnforcementModes,
			Set<String> noLicenseFonts, Map<String, String> fontGuidToLicenseNames, 
			Credentials creds) 
			throws EspException {
		// Iterate through the fonts and their licenses to sum the seats of
		// multiple licenses, collect the license names and settle on an
		// enforcement mode for each font.

		Set<String> allLicenseGuids = new HashSet<String>();

		Map<String, Collection<String>> fontGuidToLicenseGuids = new HashMap<String, Collection<String>>();
		
		for (String fontGuid : fontGuidsToUpdate) {
			Entity font = fontLookupMap.get(fontGuid);
			if (null == font) {
				continue; // should never happen
			}
			Collection<String> licenseGuids = font.getRelationTargetGuidsByDefName("font.face.license");
			// Fonts with no font.face.license relation go into noLicenseFonts. The caller skips
			// them entirely, so they are never maxed out and never produce history.
			if (null == licenseGuids || licenseGuids.size() == 0) {
				noLicenseFonts.add(fontGuid);
			} else {
				allLicenseGuids.addAll(licenseGuids);
				fontGuidToLicenseGuids.put(fontGuid, licenseGuids);
			}
		}
        
        Entity licenseReturnFormat = new Entity();
        licenseReturnFormat
            .addAttribute(new Attribute("font.license.name", "*"));
        licenseReturnFormat
        	.addAttribute(new Attribute("font.license.enforcementMode", "*"));
        licenseReturnFormat
			.addAttribute(new Attribute("font.license.numberOfSeats", "*"));
        
        Set<Entity> licenses = new HashSet<Entity>();
                
        if (allLicenseGuids.size() > 0) {
        	licenses = trustedEntityMgr
				.getPersistor()
				.getCommonQueriesIF()
				.getEntitiesForGuids("font.license", allLicenseGuids,
					licenseReturnFormat, false, creds);
        }
        
        Map<String, Entity> licenseLookup = new HashMap<String, Entity>();
        if (null != licenses) {
	        for (Entity license : licenses) {
	        	licenseLookup.put(license.getGUID(), license);
	        }
        }
		
		for (String fontGuid : fontGuidsToUpdate) {
			
			Collection<String> licenseGuids = fontGuidToLicenseGuids.get(fontGuid);
			if (null == licenseGuids || licenseGuids.size() == 0) {
				noLicenseFonts.add(fontGuid);
			} else {
				StringBuffer licenseNameBuf = new StringBuffer();
				int licenseIndex = 0;
				// licenseIndex advances only for licenses found in licenseLookup. A license guid
				// with no loaded entity adds no comma, no name, no seats and no mode.
				for (String licenseGuid : licenseGuids) {
					Entity license = licenseLookup.get(licenseGuid);
					if (license != null) {
						String licenseName = license.getAttributeValueString("font.license.name");
						if (licenseIndex > 0) {
							licenseNameBuf.append(","); // not localized, since it would be inconsistent with license-names			
						}
						licenseNameBuf.append(licenseName);
					}
					if (license == null) {
						continue;
					}
					// A license with a blank or missing enforcementMode counts as notify-only. A
					// non-numeric value makes Integer.valueOf throw NumberFormatException and
					// aborts the whole request.
					String enforcementModeValueStr = license.getAttributeValueString("font.license.enforcementMode");
					Integer enforcementModeValue = Integer.valueOf(FontConstants.FONT_LICENSE_ENFORCEMENTMODE_NOTIFYONLY.intValue());
					if (enforcementModeValueStr != null && enforcementModeValueStr.length() > 0) {
						enforcementModeValue = Integer.valueOf(enforcementModeValueStr);
					}
					String numSeatsValueStr = license.getAttributeValueString("font.license.numberOfSeats");
					int numSeatsValue = 0;
					if (numSeatsValueStr != null && numSeatsValueStr.length() > 0) {
						numSeatsValue = Integer.parseInt(numSeatsValueStr);
					}

					// Seats are summed across every license of the font that was found. Licenses
					// of 5 and 3 seats give a maximum of 8. A license with no numberOfSeats adds
					// 0.
					if (fontMaxSeats.containsKey(fontGuid))
						fontMaxSeats.put(fontGuid, fontMaxSeats.get(fontGuid) + numSeatsValue);
					else
						fontMaxSeats.put(fontGuid, numSeatsValue);

					// When a font's licenses disagree on enforcement mode, the font falls back to
					// notify-only. Once it is notify-only it stays that way, so strict applies
					// only if every found license is strict. Example: A (5 seats, strict) and B (3
					// seats, notify-only) give 8 seats, notify-only, and the names "A,B".
					if (fontEnforcementModes.containsKey(fontGuid)) {
						Integer previousMode = fontEnforcementModes.get(fontGuid);
						// compare the numeric values, not the Integer references
						if (!previousMode.equals(enforcementModeValue)) {
							CoreServiceLog.debug("Two licenses have different enforcement-modes for font "
										+ fontGuid
										+ " - using notify-only"); 
						
							if (!FontConstants.FONT_LICENSE_ENFORCEMENTMODE_NOTIFYONLY.equals(previousMode)) {
								fontEnforcementModes.put(fontGuid, FontConstants.FONT_LICENSE_ENFORCEMENTMODE_NOTIFYONLY);
							}
						}					
					} else {
						fontEnforcementModes.put(fontGuid, enforcementModeValue);
					}
					
					licenseIndex++;
				}
				fontGuidToLicenseNames.put(fontGuid, licenseNameBuf.toString());
			}
		}
		return licenseLookup;
	}

	/**
	 * Returns true if at least one of the guids is already related to this machine and user's
	 * usage record. An empty or null array returns false without a query.
	 */
	private boolean checkForExistingFontUsages(String userName, String machineID, String[] fontGuids) {

		if (null == fontGuids || fontGuids.length == 0)
			return false;

		SQLQuery query = null;

		// A single guid uses "=" with setString. Several guids use IN with setParameterList, which
		// expands the array into a bound list.
		if (fontGuids.length > 1) {
			query = trustedEntityMgr.getPersistor().getSessionIF()
					.getCurrentSession().createSQLQuery(CHECK_FOR_EXISTING_USAGES_QUERY_MULTIFONTS);

			query.setParameterList(FONT_GUIDS_TOKEN, fontGuids);
		} else if (fontGuids.length == 1) {
			query = trustedEntityMgr.getPersistor().getSessionIF()
					.getCurrentSession().createSQLQuery(CHECK_FOR_EXISTING_USAGES_QUERY_SINGLEFONT);

			query.setString(FONT_GUID_TOKEN, fontGuids[0]);
		}

		query.setString(MACHINE_ID_TOKEN, machineID);

		query.setString(USER_SHORTNAME_TOKEN, userName);

		long countResult = ((Number) query.uniqueResult()).longValue();

		return (countResult != 0);
	}

	/**
	 * Called by the client to report free seats for fonts. Removes the
	 * relations between the given fonts and the user/machine usage record.
	 * 
	 * @param creds
	 * @param fontGuids
	 */
	public void releaseFontLicenseSeats(Credentials creds, String[] fontGuids)
			throws EspException {
		if (null == fontGuids) {
			throw new IllegalArgumentException("fontGuids must be non-null");
		}

		// Here the tracking check comes before the empty-array check. With tracking off, nothing
		// is validated.
		if (!isComplianceTrackingEnabled(creds)) {
			return;
		}

		if (fontGuids.length == 0) {
			return;
		}

		StringBuffer dbgBuf = new StringBuffer();
		dbgBuf.append("COMPLIANCE releaseFontLicenseSeats invoked with:");
		for (String fontGuid : fontGuids) {
			dbgBuf.append(" ");
			dbgBuf.append(fontGuid);
		}
		CoreServiceLog.debug(dbgBuf.toString());

		String machineID = creds.getValueForKey("credentials.esp.machineID");
		String userName = creds.getValueForKey("credentials.esp.user.name");
		String loginID = creds.getValueForKey("credentials.esp.loginID");

		if (null == machineID || machineID.length() == 0) {
			throw new RequiredParameterNotFoundException(
					" - must supply machineID in credentials.");
		}

		if (null == userName || userName.length() == 0) {
			throw new RequiredParameterNotFoundException(
					" - must supply user name in credentials.");
		}

		// validate fontGuids
		for (String fontGuid : fontGuids) {
			if (!UUID.isValidUUID(fontGuid)) {
				throw new IllegalArgumentException(
						"IllegalArgumentException: The font.face GUID is either not valid or not in the proper format.");
			}
		}

		// Do all of the regular security checks in case the client was
		// authenticating as
		// one user and then provides a different user name
		verifyCredentials(creds, entityMgr);

		PersistorIF trustedPersistor = trustedEntityMgr.getPersistor();

		LoginSession loginSession;

		try {

			CoreServiceLog.debug("attempting to read login session for login id: "
							+ loginID);

			loginSession = trustedPersistor.getCrudIF().readLoginSession(
					loginID, creds);
			if (loginSession == null) {
				throw new InvalidCredentialsException("invalid loginID: "
						+ loginID);
			}
		} catch (ConcurrencyException e) {
			throw e;
		} catch (PersistenceException e) {
			throw new InvalidCredentialsException(e);
		}

		if (!machineID.equalsIgnoreCase(loginSession.getMachineUUID())) {
			throw new InvalidCredentialsException("Machine ID does not match that of login session.");
		}

		// find the usage record for the user name and machine-id from the creds
		Query usageQuery = new Query("font.usage-record");
		usageQuery.eq("font.usage-record.machine-id", machineID);
		usageQuery.and();
		usageQuery.eq("font.usage-record.user-shortname", userName);

		Attribute[] caseInsensitiveAttr = { new Attribute(
				"query.option.case-sensitive", "false") };

		Entity[] results = trustedPersistor.getQueryIF().queryForEntities(
				usageQuery.toQueryTerm(), Query.makeReturnTemplate(true, false),
				caseInsensitiveAttr, creds);

		// If no usage record exists for this machine and user, there is nothing to release and the
		// call returns quietly.
		if (null != results && results.length != 0) {
			if (results.length > 1) {
				// we should only ever have one matching usage-record
				CoreServiceLog.debug("Logic error - we should never have more than one font.usage-record per user/machineID; ignoring all but first.");
			}
			
			// If several usage records match, only the first one's relations are removed.
			Entity usageEnt = results[0];
			
			Set<Entity> removeFontUsageRelationsParam = new HashSet<Entity>();
			for (String fontGuid : fontGuids) {
				// remove the usage-record relation from each input font
				Entity font = new Entity();
				font.setEntityDef("font.face");
				font.setVersion(-1); 
				font.setGUID(fontGuid);
				font.addRelation(new Relation("font.face.usage-record",
					usageEnt.getGUID()));
				removeFontUsageRelationsParam.add(font);
			}
			if (removeFontUsageRelationsParam.size() > 0) {
				// Only the usage-record relation is deleted. The fonts and the usage record itself
				// remain.
				trustedEntityMgr.deleteAttributesFromEntities(
					removeFontUsageRelationsParam, creds);
			}
		}
	}

	/**
	 * Counts distinct machine IDs, not users, related to the font through usage records. Two users
	 * on one machine use one seat. One user on three machines uses three seats.
	 */
	private int countUsagesForFont(Credentials creds, String fontGuid) throws EspException {

		SQLQuery query = trustedEntityMgr.getPersistor().getSessionIF()
				.getCurrentSession().createSQLQuery(USAGE_COUNT_QUERY);

		query.setString(USAGE_QUERY_FONT_GUID_TOKEN, fontGuid);

		Number countResult = (Number) query.uniqueResult();

		return countResult.intValue();
	}
}
