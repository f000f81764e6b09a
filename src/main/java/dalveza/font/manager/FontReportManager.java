/*
 * Builds the font usage and font activity reports as XML documents, stores each one as a
 * repository file recorded by an esp.report entity, and starts the compliance data builder job
 * when a compliance report is requested. generateReport checks the configuration, then stores the
 * credentials, configuration, report time and a localized constraint summary in instance fields
 * before it dispatches on the type identifier. The helper methods read those fields, so they only
 * work after generateReport has set them. The usage path queries font.face entities for at most
 * one constraint, adds foundry, family, license, seat and compliance attributes to those same
 * entity objects, and renders them; the activity path queries font.usage-history entities by date
 * and event category. Both paths end in writeXMLToAsset, which swaps the file-id placeholder for
 * the assigned id before storing; other report types go to ReportManager.
 */
package dalveza.font.manager;

import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.manager.ReportManager;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.scheduler.FontComplianceDataBuilderJob;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.IllegalOperationException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.ReportColumn;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.dto.ReportConstraint;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.TextUtilities;
import dalveza.font.domain.FontConstants;
import dalveza.uts.locale.UmaStrings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the two compliance report identifiers and the two report type identifiers below itself,
 * and passes every other identifier or type to the ReportManager superclass.
 */
public class FontReportManager extends ReportManager {

	/**
	 * Both compliance identifiers are compared case-insensitively in supportsReport and
	 * startReport, so either spelling, in any case, selects the compliance job.
	 */
	public static final String FONTCOMPLIANCE_IDENTIFIERV1 = "compliance";
	public static final String FONTCOMPLIANCE_IDENTIFIER = "font.compliance";
	/**
	 * Compared case-insensitively against the configuration's type identifier in generateReport to
	 * choose the usage or the activity path.
	 */
	public static final String UTS_FONTUSAGE_REPORTTYPEID = "uts.report.font-usage";
	public static final String UTS_ACTIVITY_REPORTTYPEID = "uts.report.activity";

	/**
	 * Fallback column lists, filled in by the static block below, put into the configuration when
	 * a request names no columns; the order of the adds is the column order of the report, and the
	 * headings are fixed English text.
	 */
	private static List<ReportColumn> DEFAULT_ACTIVITY_REPORT_COLUMNS = null;
	private static List<ReportColumn> DEFAULT_FONT_USAGE_REPORT_COLUMNS = null;
	/**
	 * Sort used by the usage report when no column carries a sort option: ascending on the
	 * PostScript name attribute named in the value.
	 */
	private static Attribute DEFAULT_FONT_USAGE_SORT_ATTR = new Attribute("query.option.attrsort-ascending", "font.face.postscript-name");
	/**
	 * Sort used by the activity report when no column carries a sort option: ascending on the
	 * history event time.
	 */
	private static Attribute DEFAULT_ACTIVITY_SORT_ATTR = new Attribute("query.option.attrsort-ascending", "font.usage-history.time");
	/**
	 * Shared attribute instances added to each font whose compliance is computed;
	 * fontUsageReportToXML shows value "1" as the localized YES and any other value as NO.
	 */
	private static Attribute IN_COMPLIANCE_ATTR = new Attribute("uts.font-usage-report.in-compliance", "1");
	private static Attribute OUT_OF_COMPLIANCE_ATTR = new Attribute("uts.font-usage-report.in-compliance", "0");
    
    static {
        // Each ReportColumn pairs an attribute identifier, looked up on every row entity, with its
        // heading text.
        DEFAULT_ACTIVITY_REPORT_COLUMNS = new ArrayList<ReportColumn>();
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.time", "Event Time"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.event-type", "Event"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.font-name", "Font Name"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.font-guid", "Font GUID"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.font-version", "Font Version"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.fontsense-id", "FontSense ID"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.user-name", "User"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.user-guid", "User GUID"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.machine-ip", "Machine IP"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.machine-id", "Machine GUID"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.workgroup-name", "Workgroup"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.workgroup-guid", "Workgroup GUID"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.enforcement-mode", "Enforcement"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.license-name", "License"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.license-guid", "License GUID"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.license-seats", "License Seats"));
        DEFAULT_ACTIVITY_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.license-seats-in-use", "Seats in Use"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS = new ArrayList<ReportColumn>();
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("font.face.full-name", "Font"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("font.face.postscript-name", "PS Name"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("font.family.displayName", "Family"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("font.foundry.name", "Foundry"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("font.face.font-version", "Version"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("font.face.font-sense-id", "FontSense ID"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("font.license.name", "License"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("font.license.enforcementMode", "Enforcement Mode"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("font.license.numberOfSeats", "Licensed Seats"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("font.usage-history.license-seats-in-use", "Seats in Use"));
        DEFAULT_FONT_USAGE_REPORT_COLUMNS.add(new ReportColumn("uts.font-usage-report.in-compliance", "In Compliance"));        
    }

	/**
	 * Created once with EntityManager(true) on the first generateReport call and reused for every
	 * later query, lookup and add on this instance.
	 */
	protected EntityManager trustedEntityMgr;
	/**
	 * ISO 8601 time taken once per report, so the XML time attribute, the localized time element
	 * and the esp.report.time attribute all carry the same instant.
	 */
	protected String reportTime;
	/**
	 * Short localized form of reportTime, stored only as the esp.report.localizedTimeBrief
	 * attribute.
	 */
	protected String reportTimeLocalizedBrief;
	/**
	 * Credentials and configuration of the current generateReport call; every later call
	 * overwrites them, and all the helpers read them from here rather than taking parameters.
	 */
	protected Credentials creds;
	protected ReportConfiguration config;
	/**
	 * Localized text built by makeConstraintDescription, written both into the XML and into the
	 * esp.report.localizedConstraints attribute.
	 */
	protected String constraintDescription;


    // Constraint description/UI-related keys
    private static final String CONSTRAINTS_LABEL_KEY						= "CONSTRAINTS_LABEL";
    /**
     * Keys passed to UmaStrings.getLocalizedString together with the configuration's language;
     * only the label and NONE keys are used directly, the rest are reached through the map below.
     */
    private static final String NONE_KEY									= "NONE";
    private static final String ACTIVITY_KEY								= "ACTIVITY";
    private static final String COMPLIANCE_STATUS_KEY						= "COMPLIANCE_STATUS";
    private static final String FOUNDRY_KEY									= "FOUNDRY";
    private static final String GROUP_KEY									= "GROUP";
    private static final String WORKGROUP_SET_KEY							= "WORKGROUP_SET";
    private static final String LICENSE_KEY									= "LICENSE";
    private static final String USER_MACHINE_KEY							= "USER_MACHINE";
    private static final String START_DATE_KEY								= "START_DATE";
    private static final String END_DATE_KEY								= "END_DATE";
    
    /**
     * Maps a constraint type identifier to the localization key of its label;
     * getLocalizedConstraintLabel falls back to the raw identifier for any type missing here.
     */
    private static Map<String,String> CONSTRAINT_KEY_TO_LOCALIZED_KEY;
    
    private static String CHECK_FOR_FOUNDRY_SINGLE_GUID = "select {rootEntity.*} from font__font_facewhere " +            
            "rel_font_face_assigned_foundry=select id from font__font_foundry where guid=:foundryGuid" +
            ")OR (" +
            " rel_font_face_assigned_foundry IS NULL " +
            "AND " +
            "rel_font_face_scanned_foundry=( SELECT id from font__font_foundry where guid=:foundryGuid )" +
            " )";
    
    private static String CHECK_FOR_FOUNDRY_MULTIPLE_GUIDS = "select {rootEntity.*} from font__font_face as rootEntity" +
            "where  " +
            "rel_font_face_assigned_foundry IN " +
            "(select id from font__font_foundry where guid IN :foundryGuids)" +
            "OR (" +
            " rel_font_face_assigned_foundry IS NULL" +
            "AND " +
            " rel_font_face_scanned_foundry " +
            "IN " +
            "(SELECT id from font__font_foundry where guid IN :foundryGuids)" +
            " )";
    
    static {      
    	  // Filled once during class initialization and only read afterwards, through
    	  // getLocalizedConstraintLabel.
    	  CONSTRAINT_KEY_TO_LOCALIZED_KEY = Collections.synchronizedMap(new HashMap<String,String>());
          CONSTRAINT_KEY_TO_LOCALIZED_KEY.put("uts.activity-categories",ACTIVITY_KEY );
          CONSTRAINT_KEY_TO_LOCALIZED_KEY.put("uts.compliance-status-filter",COMPLIANCE_STATUS_KEY );
          CONSTRAINT_KEY_TO_LOCALIZED_KEY.put("uts.foundry-filter", FOUNDRY_KEY);
          CONSTRAINT_KEY_TO_LOCALIZED_KEY.put("uts.workgroup-filter", GROUP_KEY);
          CONSTRAINT_KEY_TO_LOCALIZED_KEY.put("uts.set-filter", WORKGROUP_SET_KEY);
          CONSTRAINT_KEY_TO_LOCALIZED_KEY.put("uts.license-filter", LICENSE_KEY);
          CONSTRAINT_KEY_TO_LOCALIZED_KEY.put("uts.user-machine-filter", USER_MACHINE_KEY);
          CONSTRAINT_KEY_TO_LOCALIZED_KEY.put("uts.date-start", START_DATE_KEY);
          CONSTRAINT_KEY_TO_LOCALIZED_KEY.put("uts.date-end", END_DATE_KEY);
    }

	@Override
	protected boolean supportsReport(String reportIdentifier) {
		if (reportIdentifier.equalsIgnoreCase(FONTCOMPLIANCE_IDENTIFIERV1) || reportIdentifier.equalsIgnoreCase(FONTCOMPLIANCE_IDENTIFIER)) {
			return true;
		} else {
			return super.supportsReport(reportIdentifier);
		}
	}

	@Override
	protected void startReport(Credentials creds, String reportIdentifier) throws EspException {
		if (reportIdentifier.equalsIgnoreCase(FONTCOMPLIANCE_IDENTIFIERV1) || reportIdentifier.equalsIgnoreCase(FONTCOMPLIANCE_IDENTIFIER)) {
			QuartzManager qm = QuartzManager.getInstance();
			qm.triggerJob("Font Compliance Data Builder Job", FontComplianceDataBuilderJob.GROUP_NAME);
		} else {
			super.startReport(creds, reportIdentifier);
		}
	}

	@Override
	public Entity generateReport(Credentials creds, ReportConfiguration config) throws EspException {
		Entity reportAssetEntity = null;

		if (null == config) {
			throw new IllegalArgumentException("ReportConfiguration was null");
		}
		// The configuration is stored before the credentials are checked, so a call with null
		// credentials still replaces this.config before it throws.
		this.config = config;
		if (null == creds) {
			throw new IllegalArgumentException("Credentials was null");
		}
		this.creds = creds;
		if (null == config.getTypeIdentifier() || config.getTypeIdentifier().length() == 0) {
			throw new InvalidParameterDataException("ReportConfiguration contains no type identifier");
		}
		if (null == this.trustedEntityMgr) {
			// The entity manager is built only on the first call and kept for the life of this
			// instance.
			this.trustedEntityMgr = new EntityManager(true);
		}

		// The report time must be set before the generators run, because both XML builders and
		// writeXMLToAsset read it.
		this.reportTime = ISO8601.dateToString(new Date());
		this.reportTimeLocalizedBrief = TextUtilities.iso8601ToLocalizedDateTimeString(this.reportTime, this.config.getLanguage(),
				DateFormat.SHORT);
		// Must run before either generator, since both XML builders and the asset attributes embed
		// constraintDescription.
		this.makeConstraintDescription();
		// Type identifiers are compared ignoring case; any type other than usage or activity goes
		// to ReportManager.generateReport unchanged.
		if (config.getTypeIdentifier().equalsIgnoreCase(UTS_FONTUSAGE_REPORTTYPEID)) {
			reportAssetEntity = this.generateFontUsageReport();
		} else if (config.getTypeIdentifier().equalsIgnoreCase(UTS_ACTIVITY_REPORTTYPEID)) {
			reportAssetEntity = this.generateActivityReport();
		} else
			// handle other report types...
		{
			reportAssetEntity = super.generateReport(creds, config);
		}

		CoreServiceLog.debug("reportAssetEntity: " + reportAssetEntity.toString());

		return reportAssetEntity;
	}

	private void makeConstraintDescription() {
		// Produces "<label> " followed by one entry per constraint joined by "; ", or the
		// localized NONE when there are no constraints. Date constraints show their first value as
		// a short localized date, or "--" when that value is null. Other constraints show " = "
		// and their display values joined by commas. For example, if the labels localize to
		// "Constraints:", "Foundry" and "Start", a foundry filter showing A and B plus a start
		// date gives "Constraints: Foundry = A,B; Start <short date>".
		StringBuffer descBuf = new StringBuffer();
		descBuf.append(UmaStrings.getLocalizedString(this.config.getLanguage(), CONSTRAINTS_LABEL_KEY));
		descBuf.append(" ");
		List<ReportConstraint> constraints = this.config.getConstraints();
		if (null == constraints || constraints.size() == 0) {
			descBuf.append(UmaStrings.getLocalizedString(this.config.getLanguage(), NONE_KEY));
		} else {
			for (int index = 0; index < constraints.size(); index++) {
				ReportConstraint constraint = constraints.get(index);
				descBuf.append(getLocalizedConstraintLabel(constraint.getTypeIdentifier()));
				if (constraint.getTypeIdentifier().equalsIgnoreCase("uts.date-start") ||
						constraint.getTypeIdentifier().equalsIgnoreCase("uts.date-end")) {
					// Only the first value of a date constraint is shown; any further values are
					// ignored here.
					String iso8601date = constraint.getValues().iterator().next();
					descBuf.append(" ");
					if (null == iso8601date) {
						descBuf.append("--");
					} else {
						descBuf.append(TextUtilities.iso8601ToLocalizedDateTimeString(iso8601date, this.config.getLanguage(),
								DateFormat.SHORT));
					}
				} else {
					// Display values are used, not the GUID values; when there are none, only the
					// label is written, with no " = ".
					List<String> names = constraint.getDisplayValues();
					if (null != names && names.size() > 0) {
						for (int nameIndex = 0; nameIndex < names.size(); nameIndex++) {
							if (0 == nameIndex) {
								descBuf.append(" = ");
							}
							descBuf.append(names.get(nameIndex));
							if (nameIndex < names.size() - 1) {
								descBuf.append(",");
							}
						}
					}
				}
				// The separator is added after every entry except the last, so the text never ends
				// in "; ".
				if (index < constraints.size() - 1) {
					descBuf.append("; ");
				}
			}
		}
        this.constraintDescription = descBuf.toString();
	}
	
	private String getLocalizedConstraintLabel(String constraintTypeIdentifier) {
	    // Two steps: the type identifier maps to a localization key, and the key is localized for
	    // the configuration's language. When either step yields null, a warning is logged and the
	    // raw type identifier is returned, so the description always has some label.
	    String value = CONSTRAINT_KEY_TO_LOCALIZED_KEY.get(constraintTypeIdentifier);
	    if (null != value) {
	        value = UmaStrings.getLocalizedString(this.config.getLanguage(), value);
	    }
        if (null == value) {
            CoreServiceLog.warn("Coult not find localized representation for constraint id "+constraintTypeIdentifier);
            value = constraintTypeIdentifier;
        }
        return value;
	}


	/**
	 * Builds the font usage report given the rows, columns, and constraints
	 * specified in the report configuration. Queries for the fonts matching
	 * the constraints, then expands them with additional data that was not
	 * queried for, but that is specified in the configuration's list of 
	 * columns to be output.
	 * 
	 * @return the esp.report entity for the stored report, or null.
	 */
	private Entity generateFontUsageReport() throws EspException {

		// A configuration without columns gets the shared default list, whose headings are not
		// localized; every later step reads the columns from the configuration, so they all see
		// the defaults.
		if (null == this.config.getColumns() || this.config.getColumns().size() == 0) {
			CoreServiceLog.warn("No columns specified for report by localized client; defaults being used, canned English headings (no localization)");
			this.config.setColumns(DEFAULT_FONT_USAGE_REPORT_COLUMNS);
		}
		Attribute sortOption = DEFAULT_FONT_USAGE_SORT_ATTR;
		ReportColumn sortCol = this.config.findFirstColumnWithSortOption();
		if (null != sortCol) {
			if (sortCol.getSort().intValue() == -1) {
				sortOption = new Attribute("query.option.attrsort-descending", sortCol.getIdentifier());
			} else {
				sortOption = new Attribute("query.option.attrsort-ascending", sortCol.getIdentifier());
			}
		}
		Attribute[] sortOptions = { sortOption };
		Entity reportAsset = null;

		// The same font entity objects sit in this list and in the map below, so the attributes
		// added through the map show up in the list that is rendered to XML.
		List<Entity> fonts = this.queryForUsageReportFonts();
		if (null != fonts) {
			// Add up the data fields that were specified as columns to be returned
			// in the query, but that were not specified as query constraints

			// stuff the found fonts in a map by guid for doing our relationship queries
			Map<String, Entity> fontLookupMap = new HashMap<String, Entity>();
			// Keyed by GUID for the lookups that follow; if two list entries share a GUID, only
			// the one stored last is in the map, while the list still holds both.
			for (Entity font : fonts) {
				fontLookupMap.put(font.getGUID(), font);
			}

			// need name of foundry and family?
			this.appendRelatedNameColumns(fontLookupMap);

			// need license info?
			this.appendLicenseAndUsageColumns(fontLookupMap);

			// Convert from a list of font entities to an XML report asset
			String xml = this.fontUsageReportToXML(fonts);

			// write the xml to a file in the repository, and return the esp.report entity for the new file
			reportAsset = this.writeXMLToAsset(xml);
		}
		return reportAsset;
	}
	
	
	private Entity generateActivityReport() throws EspException {
		
		// The default activity columns replace an empty or missing column list, with fixed English
		// headings.
		if (null == this.config.getColumns() || this.config.getColumns().size() == 0) {
			CoreServiceLog.warn("No columns specified for report by localized client; defaults being used, canned English headings (no localization)");
			this.config.setColumns(DEFAULT_ACTIVITY_REPORT_COLUMNS);
		}
		// Only the first constraint of each type is used; later constraints of the same type are
		// ignored.
		ReportConstraint startDateConstraint = this.config.getFirstConstraintWithTypeId("uts.date-start");
		ReportConstraint endDateConstraint = this.config.getFirstConstraintWithTypeId("uts.date-end");
		ReportConstraint categoryConstraint = this.config.getFirstConstraintWithTypeId("uts.activity-categories");
		Set<String> categoryValues = new HashSet<String>();
		boolean hasDateConstraints = null != startDateConstraint || null != endDateConstraint;
		// A category constraint whose values are null counts as no category constraint.
		boolean hasCategoryConstraint = (null != categoryConstraint && null != categoryConstraint.getValues());
		if (hasCategoryConstraint) {
			categoryValues.addAll(categoryConstraint.getValues());
	        // An empty category list or a list with every category means all
	        // history event categories, so the category constraint is left out
	        // of the query in that case.
	        Set<String> allCategories = FontConstants.getActivityCategorySet();
	        // Worked case: if the category set has three entries and the request names exactly
	        // those three, the category filter is dropped and the query runs on dates alone, or on
	        // all history. An empty request likewise drops it. A request naming only some of the
	        // categories keeps the filter.
	        if (categoryValues.size() == 0) {
	            hasCategoryConstraint = false;
	        } else if (categoryValues.size() == allCategories.size()) {
	            boolean catNotFound = false;
	            for (String category : allCategories) {
	                if (!categoryValues.contains(category)) {
	                    catNotFound = true;
	                }
	            }
	            if (!catNotFound) {
	                hasCategoryConstraint = false;
	            }
	        }
		}
		
		// Each date constraint that is present must carry exactly one value; this is checked
		// before any query runs, and the query builders rely on it when they read value 0.
		if (null != startDateConstraint && (null == startDateConstraint.getValues() || startDateConstraint.getValues().size() != 1)) {
			throw new IllegalQuerySyntaxException("Date value not specified.");
		}
		if (null != endDateConstraint && (null == endDateConstraint.getValues() || endDateConstraint.getValues().size() != 1)) {
			throw new IllegalQuerySyntaxException("Date value not specified.");
		}
		// The history template holds only a "*" name and value pair, unlike the font template,
		// which lists specific relations and attributes.
		Entity returnTemplate = new Entity();
		returnTemplate.addAttribute(new Attribute("*", "*"));
		
		// A column with a sort of -1 gives a descending sort on that column's identifier; any
		// other sort value gives ascending; with no sorted column the report is ascending by event
		// time.
		Attribute sortOption = DEFAULT_ACTIVITY_SORT_ATTR;
		ReportColumn sortCol = this.config.findFirstColumnWithSortOption();
		if (null != sortCol) {
			if (sortCol.getSort().intValue() == -1) {
				sortOption = new Attribute("query.option.attrsort-descending", sortCol.getIdentifier());
			} else {
				sortOption = new Attribute("query.option.attrsort-ascending", sortCol.getIdentifier());
			}
		}
		Attribute[] sortOptions = { sortOption };
		
		Entity[] historyEntities = null;
		// The two flags select one of four queries: neither gives all history, dates only gives
		// the time range, categories only gives the event-type OR, and both give time range AND
		// event types.
		if (!hasDateConstraints && !hasCategoryConstraint) {
			historyEntities = this.queryForAllHistoryEntities(returnTemplate, sortOptions);
		} else if (hasDateConstraints && !hasCategoryConstraint) {
			historyEntities = this.queryForHistoryEntitiesWithDateConstraint(startDateConstraint, endDateConstraint, returnTemplate, sortOptions);
		} else if (!hasDateConstraints && hasCategoryConstraint) {
			historyEntities = this.queryForHistoryEntitiesInEventCategories(categoryValues, returnTemplate, sortOptions);
		} else {
			historyEntities = this.queryForHistoryEntitiesWithAllConstraints(startDateConstraint, endDateConstraint, categoryValues,
					returnTemplate, sortOptions);
		}

		// The history entities are rendered in query order, so the sort option above decides the
		// row order.
		String xml = this.historyEntitiesToReportXML(historyEntities);
		return this.writeXMLToAsset(xml);
	}
	
	private Entity[] queryForHistoryEntitiesInEventCategories(Set<String> categoryValues, Entity returnTemplate, Attribute[] sortOptions)
			throws EspException {
		
		// The whole query is one OR group, so a row matches if its event type equals any of the
		// types added below.
		Query historyQuery = new Query("font.usage-history").or();
		Iterator<String> catIter = categoryValues.iterator();
		while (catIter.hasNext()) {
		    
			String category = catIter.next();
	        // Each known category adds two event-type equality terms; categories are matched
	        // ignoring case, and an unrecognized category adds nothing. For example
	        // {font-add-delete, workgroup-font-change} gives the OR of FONT_ADDED_TO_SERVER,
	        // FONT_DELETED_FROM_SERVER, FONT_ADDED_TO_WORKGROUP and FONT_REMOVED_FROM_WORKGROUP.
	        if (category.equalsIgnoreCase("uts.activity.font-add-delete")) {
				historyQuery.eq("font.usage-history.event-type", FontUsageHistoryEventType.FONT_ADDED_TO_SERVER.toString()).eq(
						"font.usage-history.event-type", FontUsageHistoryEventType.FONT_DELETED_FROM_SERVER.toString());
			} else if (category.equalsIgnoreCase("uts.activity.compliance-notifications")) {
				historyQuery.eq("font.usage-history.event-type", FontUsageHistoryEventType.FONT_OUT_OF_COMPLIANCE.toString()).eq(
						"font.usage-history.event-type", FontUsageHistoryEventType.FONT_REACHED_MAX_COMPLIANCE.toString());
			} else if (category.equalsIgnoreCase("uts.activity.workgroup-font-change")) {
				historyQuery.eq("font.usage-history.event-type", FontUsageHistoryEventType.FONT_ADDED_TO_WORKGROUP.toString()).eq(
						"font.usage-history.event-type", FontUsageHistoryEventType.FONT_REMOVED_FROM_WORKGROUP.toString());
				
			}
		}
		// Closes the OR group opened with the query.
		historyQuery.end();
		return this.trustedEntityMgr.queryForEntities(this.creds, historyQuery.toQueryTerm(), returnTemplate, sortOptions);
	}
	
	private Entity[] queryForHistoryEntitiesWithDateConstraint(ReportConstraint startDateConstraint, ReportConstraint endDateConstraint,
																					Entity returnTemplate, Attribute[] sortOptions)
																					throws EspException {
		if (null == startDateConstraint && null == endDateConstraint) { // both can't be null because this is not called in this case
			throw new IllegalArgumentException("At least one constraint parameter must be non-null.");
		}
		// Bounds are inclusive: a start date alone gives time >= start, an end date alone gives
		// time <= end, and both give an AND of the two. Each value is read from index 0, which
		// generateActivityReport has checked to be the only value.
		Query historyQuery = new Query("font.usage-history");
		if (endDateConstraint == null) {
			historyQuery.ge("font.usage-history.time", startDateConstraint.getValues().get(0));
		} else if (startDateConstraint == null) {
			historyQuery.le("font.usage-history.time", endDateConstraint.getValues().get(0));
		} else {
			historyQuery.and().ge("font.usage-history.time", startDateConstraint.getValues().get(0)).le("font.usage-history.time",
					endDateConstraint.getValues().get(0)).end();
		}
		return this.trustedEntityMgr.queryForEntities(this.creds, historyQuery.toQueryTerm(), returnTemplate, sortOptions);
	}
	
	private Entity[] queryForHistoryEntitiesWithAllConstraints(ReportConstraint startDateConstraint,
																ReportConstraint endDateConstraint, Set<String> categoryValues,
																Entity returnTemplate, Attribute[] sortOptions) throws EspException {
		// Builds time-range AND (event-type OR group). For example, a start date S with the
		// compliance-notifications category gives time >= S AND (event = FONT_OUT_OF_COMPLIANCE OR
		// event = FONT_REACHED_MAX_COMPLIANCE). When both dates are present, their AND is nested
		// inside the outer AND.
		Query historyQuery = new Query("font.usage-history").and();
		if (endDateConstraint == null) {
			historyQuery.ge("font.usage-history.time", startDateConstraint.getValues().get(0));
		} else if (startDateConstraint == null) {
			historyQuery.le("font.usage-history.time", endDateConstraint.getValues().get(0));
		} else {
			historyQuery.and().ge("font.usage-history.time", startDateConstraint.getValues().get(0)).le("font.usage-history.time",
					endDateConstraint.getValues().get(0)).end();
		}
		// The OR group of event types is opened inside the outer AND; it is filled the same way as
		// in queryForHistoryEntitiesInEventCategories.
		historyQuery.or();
		Iterator<String> catIter = categoryValues.iterator();
		while (catIter.hasNext()) {
		    String category = catIter.next();
			if (category.equalsIgnoreCase("uts.activity.font-add-delete")) {
				historyQuery.eq("font.usage-history.event-type", FontUsageHistoryEventType.FONT_ADDED_TO_SERVER.toString()).eq(
						"font.usage-history.event-type", FontUsageHistoryEventType.FONT_DELETED_FROM_SERVER.toString());
			} else if (category.equalsIgnoreCase("uts.activity.compliance-notifications")) {
				historyQuery.eq("font.usage-history.event-type", FontUsageHistoryEventType.FONT_OUT_OF_COMPLIANCE.toString()).eq(
						"font.usage-history.event-type", FontUsageHistoryEventType.FONT_REACHED_MAX_COMPLIANCE.toString());
			} else if (category.equalsIgnoreCase("uts.activity.workgroup-font-change")) {
				historyQuery.eq("font.usage-history.event-type", FontUsageHistoryEventType.FONT_ADDED_TO_WORKGROUP.toString()).eq(
						"font.usage-history.event-type", FontUsageHistoryEventType.FONT_REMOVED_FROM_WORKGROUP.toString());
				
			}
		}
		// The first end closes the event-type OR group and the second closes the outer AND.
		historyQuery.end();
		historyQuery.end();
		return this.trustedEntityMgr.queryForEntities(this.creds, historyQuery.toQueryTerm(), returnTemplate, sortOptions);
	}
	
	private Entity[] queryForAllHistoryEntities(Entity returnTemplate, Attribute[] sortOptions) throws EspException {
		// Used when neither dates nor categories restrict the activity report.
		Query historyQuery = new Query("font.usage-history").allEntities();
		return this.trustedEntityMgr.queryForEntities(this.creds, historyQuery.toQueryTerm(), returnTemplate, sortOptions);
	}
	
	private String historyEntitiesToReportXML(Entity[] historyEntities) {
		// Writes the report header, one column heading per configured column, then one row per
		// history entity with one cell per column in that same order. A cell is left empty when
		// the entity lacks the attribute or its value is empty. Event types are localized using
		// the value as the key, times become short localized dates, and enforcement modes become
		// NOTIFY_ONLY or STRICT. A workgroup name equal to the fixed value tested below is shown
		// as the localized ALL_FONTS.
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buf.append("<report type=\"");
		buf.append(this.config.getTypeIdentifier());
		buf.append("\" time=\"");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.reportTime));
		buf.append("\" lang=\"");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.config.getLanguage()));
		// This FILEUIDPLACEHOLDER-32-CHARACTERS is replaced with real fuid in writeXMLToAsset
		buf.append("\" fileuid=\"FILEUIDPLACEHOLDER-32-CHARACTERS\">\n\t<title>");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.config.getLocalizedTitle()));
		buf.append("</title>\n\t<time-label>");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.config.getLocalizedTimeLabel()));
		buf.append("</time-label>\n\t<time-localized>");
		buf.append(TextUtilities.iso8601ToLocalizedDateTimeString(this.reportTime, this.config.getLanguage(), DateFormat.FULL));
		buf.append("</time-localized>\n\t<constraint-description>");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.constraintDescription));
		buf.append("</constraint-description>\n\t<column-list>\n");
		List<ReportColumn> columns = this.config.getColumns();
        for (ReportColumn column : columns) {
			buf.append("\t\t<column>");
			buf.append(TextUtilities.encodeCommonXmlEscapes(column.getLocalizedName()));
			buf.append("</column>\n");
		}
		buf.append("\t</column-list>\n");
		buf.append("\t<row-list>\n");
        for (Entity ent : historyEntities) {
            buf.append("\t\t<row>\n");
            for (ReportColumn column : columns) {
                buf.append("\t\t\t<column>");
                Attribute attr = ent.getAttribute(column.getIdentifier());
                if (null != attr) {
                    if (null != attr.getValue() && attr.getValue().length() > 0) {
                        String value = attr.getValue();
                        if (attr.getName().equals("font.usage-history.event-type")) {
                            value = UmaStrings.getLocalizedString(this.config.getLanguage(), value);
                        } else if (attr.getName().equals("font.usage-history.time")) {
                            value = TextUtilities.iso8601ToLocalizedDateTimeString(value, this.config.getLanguage(), DateFormat.SHORT);
                        } else if (attr.getName().equals("font.usage-history.workgroup-name")
                                && attr.getValue().equalsIgnoreCase("55BD3AC3-CEC6-4635-B799-2B4C176392E1")) {
                            value = UmaStrings.getLocalizedString(this.config.getLanguage(), "ALL_FONTS");
                        } else if (attr.getName().equals("font.usage-history.enforcement-mode")) {
                            // Any non-empty enforcement mode other than the notify-only constant
                            // is shown as STRICT.
                            if (value.equalsIgnoreCase(FontConstants.FONT_LICENSE_ENFORCEMENTMODE_NOTIFYONLY.toString())) {
                                value = UmaStrings.getLocalizedString(this.config.getLanguage(), "NOTIFY_ONLY");
                            } else {
                                value = UmaStrings.getLocalizedString(this.config.getLanguage(), "STRICT");
                            }
                        }
                        
                        buf.append(TextUtilities.encodeCommonXmlEscapes(value));
                    }
                }
                buf.append("</column>\n");
            }
            buf.append("\t\t</row>\n");
        }
		buf.append("\t</row-list>\n");
		buf.append("</report>\n");
		return buf.toString();
	}


	/**
	 * Gets entities representing font.face entities that should be consulted 
	 * in the "Font Usage" report, given the rows, columns, and constraints
	 * specified in a report configuration. Does not do any processing of the 
	 * returned entities based on the list of columns selected; this is 
	 * intended only to generate the list of entities that we will need to 
	 * appropriately expand, thus it focuses only on the constraints.
	 * 
	 * @return a list containing a font entity for each report row.
	 */
	private List<Entity> queryForUsageReportFonts() throws EspException {

		// At most one constraint is allowed, and each type produces
		// a different set of fonts of interest:
		//	- uts.compliance-status-filter
		//	- uts.foundry-filter
		//	- uts.workgroup-filter, uts.license-filter, uts.set-filter, uts.user-machine-filter
		// Having no constraint at all is also legal. The 
		// compliance status filter is the most complex, because it 
		// involves quite a lot of computation.
		List<Entity> results = new ArrayList<Entity>();

		// the template names the relations and attributes each font should come back with
        Entity returnTemplate = new Entity();
        // The license and usage-record relations are always requested, because the license and
        // usage steps read the font.face.license and font.face.usage-record relation targets of
        // every font.
        returnTemplate.setEntityDef("font.face");
        returnTemplate.addRelation(new Relation("font.face.license", "*"));
        returnTemplate.addRelation(new Relation("font.face.usage-record", "*"));
        for (ReportColumn column : this.config.getColumns()) {
            String columnId = column.getIdentifier();
            // The foundry and family name columns need both the assigned and the scanned
            // relations, since appendRelatedNameColumns prefers the assigned target and falls back
            // to the scanned one. Other font.face columns are fetched as attributes;
            // font.face.license is skipped because it is a relation already added.
            if (columnId.equalsIgnoreCase("font.foundry.name")) {
                returnTemplate.addRelation(new Relation("font.face.scanned-foundry", "*"));
                returnTemplate.addRelation(new Relation("font.face.assigned-foundry", "*"));
            } else if (columnId.equalsIgnoreCase("font.family.displayName")) {
                returnTemplate.addRelation(new Relation("font.face.scanned-family", "*"));
                returnTemplate.addRelation(new Relation("font.face.assigned-family", "*"));
            } else if (columnId.startsWith("font.face.") && !columnId.equalsIgnoreCase("font.face.license")) {
                returnTemplate.addAttribute(new Attribute(column.getIdentifier(), "*"));
            }
        }

        // A column with a sort of -1 gives a descending sort on its identifier, any other value
        // gives ascending, and with no sorted column the default PostScript-name sort applies.
        Attribute sortOption = DEFAULT_FONT_USAGE_SORT_ATTR;
        ReportColumn sortCol = this.config.findFirstColumnWithSortOption();
        if (null != sortCol) {
            if (sortCol.getSort().intValue() == -1) {
                sortOption = new Attribute("query.option.attrsort-descending", sortCol.getIdentifier());
            } else {
                sortOption = new Attribute("query.option.attrsort-ascending", sortCol.getIdentifier());
            }
        }
        Attribute[] sortOptions = {sortOption};

        Entity[] fonts = null;
		List<ReportConstraint> constraints = this.config.getConstraints();
		if (null == constraints || constraints.size() == 0) {
			// No constraint means they want "all", so query for that!
			Query fontQuery = new Query("font.face").allEntities();
            fonts = this.trustedEntityMgr.queryForEntities(this.creds, fontQuery.toQueryTerm(), returnTemplate, sortOptions);
		} else {
			// A usage report accepts zero or one constraint; two or more throw before any query
			// runs.
			if (constraints.size() > 1) {
				throw new IllegalOperationException("At most one constraint is permitted on a font-usage report.");
			}
			ReportConstraint constraint = constraints.get(0);
			// Constraint types are matched ignoring case; foundry filters go to
			// queryForFontsByFoundries and every other type goes to the relation-based query,
			// which rejects types it does not know.
			if (constraint.getTypeIdentifier().equalsIgnoreCase("uts.compliance-status-filter")) {
				fonts = this.queryForFontsWithComplianceStatusConstraint(constraint, returnTemplate, sortOptions);
			} else if (constraint.getTypeIdentifier().equalsIgnoreCase("uts.foundry-filter")) {
				fonts = this.queryForFontsByFoundries(constraint.getValues().toArray(new String[] {}), returnTemplate, sortOptions);
			} else {
				fonts = this.queryForFontsWithRelationBasedConstraint(constraint, returnTemplate, sortOptions);
			}
		}
		// The array is copied into a new list, so a null query result yields an empty list rather
		// than null.
		if (null != fonts) {
			for (Entity font : fonts) {
				results.add(font);
			}
		}
		return results;
	}
	
	

    public Entity[] queryForFontsByFoundries(String[] foundryGUIDs, Entity returnTemplate, Attribute[] sortOptions)
            throws EspException {
        // A font matches if either its scanned-foundry or assigned-foundry is
        // one of the GUIDs; the assigned foundry wins, so a font matches when it
        // has no assigned foundry, or when its assigned foundry is one of the GUIDs.
        // There is no way to force a match with just the scanned value if there
        // is an assigned specified.
        Collection<Entity> resultsList = new ArrayList<Entity>();
        if (foundryGUIDs.length > 0) {
            // Both foundry relations are added to the caller's template object when missing, so
            // the assigned-foundry target can be read from each result below; the additions stay
            // on that template afterwards.
            if (!returnTemplate.hasRelationNamed("font.face.scanned-foundry")) {
                returnTemplate.addRelation(new Relation("font.face.scanned-foundry", "*"));
            }
            if (!returnTemplate.hasRelationNamed("font.face.assigned-foundry")) {
                returnTemplate.addRelation(new Relation("font.face.assigned-foundry", "*"));
            }
            QueryTerm scannedMatchTerm = new QueryTerm("query.criterion.relation.sources", "font.face.scanned-foundry", "font.face", foundryGUIDs);
            QueryTerm assignedMatchTerm = new QueryTerm("query.criterion.relation.sources", "font.face.assigned-foundry", "font.face", foundryGUIDs);
            QueryTerm[] subqueries = { scannedMatchTerm, assignedMatchTerm };
            QueryTerm scannedOrAssigned = new QueryTerm("query.operator.OR", "font.face", subqueries);
            Entity[] unfilteredResults = this.trustedEntityMgr.queryForEntities(this.creds, scannedOrAssigned, returnTemplate,
                    sortOptions);
            if (null != unfilteredResults) {
                // The GUIDs go into a set so that each font's assigned foundry is checked by a set
                // lookup rather than by scanning the array.
                Set<String> foundryGuidSet = new HashSet<String>();
                for (String fguid : foundryGUIDs) {
                    foundryGuidSet.add(fguid);
                }
                for (Entity fontFace : unfilteredResults) {
                    String assignedFoundry = fontFace.getSoleRelationTargetGUID("font.face.assigned-foundry");
                    if (null == assignedFoundry || assignedFoundry.length() <= 0 ||
                            foundryGuidSet.contains(assignedFoundry)) {
                        resultsList.add(fontFace);
                    }
                }
            }
        }
        return resultsList.toArray(new Entity[] {});
    }

	/**
	 * Gets entities representing font.face entities that should be consulted in 
	 * the "Font Usage" report, given a single constraint that is a workgroup, 
	 * set, foundry, license, or user-machine constraint.
	 * 
	 * @return an array containing a font entity for each report row.
	 */
	private Entity[] queryForFontsWithRelationBasedConstraint(ReportConstraint constraint, Entity returnTemplate,
																Attribute[] sortOptions) throws EspException {
		// Maps the constraint type to the font.face relation it filters on, then queries fonts
		// linked to any of the constraint's GUIDs. An unknown type or an empty value list throws
		// IllegalOperationException. One GUID gives a single relationSources term; several give an
		// OR of such terms, so for a workgroup filter with W1 and W2 a font linked to either one
		// matches.
		String constraintRelation = null;
		List<String> values = null;
		String constraintType = constraint.getTypeIdentifier();
		Query fontQuery = new Query("font.face");
		boolean queryingForTargets = false;
		if (constraintType.equalsIgnoreCase("uts.workgroup-filter")) {
			constraintRelation = "font.face.workgroup";
		} else if (constraintType.equalsIgnoreCase("uts.license-filter")) {
			constraintRelation = "font.face.license";
		} else if (constraintType.equalsIgnoreCase("uts.foundry-filter")) {
			// It better be the assigned foundry; this is the "right" relation for what the client expects to find,
			// but it will be missing, because we usually end up with the scanned-foundry instead.  So, we use a
			// special subquery usually.
			constraintRelation = "font.face.assigned-foundry";
		} else if (constraintType.equalsIgnoreCase("uts.set-filter")) {
			constraintRelation = "font.face.set";
		} else if (constraintType.equalsIgnoreCase("uts.user-machine-filter")) {
			constraintRelation = "font.face.usage-record";
		} else {
			throw new IllegalOperationException("Unsupported constraint " + constraintType + " specified for a font usage report.");
		}
		// Raw GUID values are used here, not the display values that appear in the constraint
		// description.
		values = constraint.getValues();
		if (null == values || values.size() == 0) {
			throw new IllegalOperationException("Constraint " + constraintType + " specified with no GUID values.");
		} else if (values.size() == 1) {
			if (queryingForTargets) {
				fontQuery.relationTargets(constraintRelation, values.get(0));
			} else {
				fontQuery.relationSources(constraintRelation, values.get(0));
			}
		} else {
			fontQuery.or();
            for (String relatedGuid : values) {
                if (queryingForTargets) {
                    fontQuery.relationTargets(constraintRelation, relatedGuid);
                } else {
                    fontQuery.relationSources(constraintRelation, relatedGuid);
                }
            }
			fontQuery.end();
		}
        return this.trustedEntityMgr.queryForEntities(this.creds, fontQuery.toQueryTerm(), returnTemplate, sortOptions);
	}


	/**
	 * Lightweight comparator simply for sorting Lists of entities in a specified way. Specifying an
	 * empty array of sortOptions is okay and behaves like no sorting at all.
	 *
	 */
	static class ManualEntitySorter implements Comparator<Entity> {

		/**
		 * Sort options in priority order: the name picks the direction, the value names the
		 * attribute to compare.
		 */
		Attribute[] sortOptions;

		public ManualEntitySorter(Attribute[] sortOptions) {
			this.sortOptions = sortOptions;
		}

		/*
		 * @see java.util.Comparator#compare(T, T)
		 */
		@Override
		public int compare(Entity ent0, Entity ent1) {

			int result = 0;
			for (Attribute sortOption : sortOptions) {
				boolean sortAscending = true;
				if ("query.option.attrsort-descending".equalsIgnoreCase(sortOption.getName())) {
					sortAscending = false;
				}
				String attr0 = ent0.getAttributeValueString(sortOption.getValue());
				String attr1 = ent1.getAttributeValueString(sortOption.getValue());
				if (null == attr0 && null == attr1) {
					continue;
				} else if (null == attr0) {
					result = -1;
				} else if (null == attr1) {
					result = 1;
				} else {
					result = attr0.compareToIgnoreCase(attr1);
				}
				if (!sortAscending) {
					result *= -1;
				}
				if (result != 0) {
					break;
				}
			}
			return result;
		}

	};

	/**
	 * Gets entities representing font.face entities that should be consulted in 
	 * the "Font Usage" report, given a single constraint that is a compliance-
	 * status constraint. Note this is the most complex of the single-constraint
	 * report queries, because it involves dynamically figuring whether the user 
	 * is violating compliance for any fonts, on the fly as we process the query.
	 * 
	 * @return an array containing a font entity for each report row.
	 */
	private Entity[] queryForFontsWithComplianceStatusConstraint(ReportConstraint constraint, Entity returnTemplate, Attribute[] sortOptions)
			throws EspException {
		// Turns the set of requested statuses into one kind of query, then answers it. An empty
		// set, or a set with both in and out, means all fonts, and the delegate is not used. In
		// plus max counts as the in-compliance query; out plus max returns both groups; a set with
		// none of the known statuses leaves every flag false and yields an empty array.
		// In-compliance is answered with a database query, and the out and max groups come from
		// the delegate and are sorted here.
		Set<String> values = new HashSet<String>();
		if (null != constraint.getValues()) {
			values.addAll(constraint.getValues());
		}
		boolean isAllFontsQuery = false;
		boolean isInComplianceQuery = false;
		boolean isOutOfCompliancePlusMaxComplianceQuery = false;
		boolean isOutOfComplianceQuery = false;
		boolean isMaxComplianceQuery = false;
		if (values.size() == 0) {
			isAllFontsQuery = true;
		} else if (values.size() == 1) {
			// A single unrecognized status sets no flag, so after the delegate runs the result
			// collection stays null and an empty array is returned.
			String complianceStatus = values.iterator().next();
			if (complianceStatus.equalsIgnoreCase("uts.compliance-status.in")) {
				isInComplianceQuery = true;
			} else if (complianceStatus.equalsIgnoreCase("uts.compliance-status.out")) {
				isOutOfComplianceQuery = true;
			} else if (complianceStatus.equalsIgnoreCase("uts.compliance-status.max")) {
				isMaxComplianceQuery = true;
			}
		} else {
			boolean foundIn = false;
			boolean foundOut = false;
			boolean foundMax = false;
			Iterator<String> iter = values.iterator();
			while (iter.hasNext()) {
				String status = iter.next();
				if (status.equalsIgnoreCase("uts.compliance-status.in")) {
					foundIn = true;
				} else if (status.equalsIgnoreCase("uts.compliance-status.out")) {
					foundOut = true;
				} else if (status.equalsIgnoreCase("uts.compliance-status.max")) {
					foundMax = true;
				}
			}
			// Checked in this order, so {in, out, max} is also treated as all fonts.
			if (foundIn && foundOut) {
				isAllFontsQuery = true;
			} else if (foundIn && foundMax) {
				isInComplianceQuery = true;
			} else if (foundOut && foundMax) {
				isOutOfCompliancePlusMaxComplianceQuery = true;
			} else if (foundOut) {
				isOutOfComplianceQuery = true;
			} else if (foundMax) { // redundant really
				isMaxComplianceQuery = true;
			}
		}
		if (isAllFontsQuery) {
			Query fontQuery = new Query("font.face").allEntities();
			return this.trustedEntityMgr.queryForEntities(this.creds, fontQuery.toQueryTerm(), returnTemplate, sortOptions);
		}
		
		// The delegate works out the compliance data of all fonts, using the template
		// for the data the returned font entities should carry.
		FontComplianceDelegate delegate = new FontComplianceDelegate(this.creds, this.trustedEntityMgr, returnTemplate);
		// Must run before any of the getters below, which read the compliance data it gathers.
		delegate.queryForAllComplianceFontUsageData();
		Collection<Entity> resultsCollection = null;
		if (isInComplianceQuery) {
            // In-compliance fonts are expressed as every font NOT IN the out-of-compliance GUIDs,
            // so the database applies the sort options and fills the template; with no
            // out-of-compliance fonts, all fonts are returned.
            String[] outGuids = delegate.getOutOfComplianceFontGuids().toArray(new String[] {});
            QueryTerm theQueryTerm = null;
            if (null != outGuids && outGuids.length > 0) {
            	// all fonts NOT IN the out-of-compliance fonts
            	QueryTerm allFontsQueryTerm = new QueryTerm("query.criterion.entity.defname", "font.face", "font.face"); // value not important!!
            	allFontsQueryTerm.setSubqueries(new QueryTerm[0]); // maybe redundant, but can't hurt
            	QueryTerm fontsByGuidQueryTerm = new Query("font.face").guids(outGuids).toQueryTerm();
            	QueryTerm[] notInSubqueries = { allFontsQueryTerm, fontsByGuidQueryTerm };
                theQueryTerm = new QueryTerm("query.operator.NOT-IN", "font.face", notInSubqueries);
                theQueryTerm.setCriteriaDefName(null);
            } else {
                // This is a peculiar case... all fonts are in compliance;
                // what complicates it is that it may be a query for a subset of all the fonts;
                // we can't assume it is querying for allEntities!
            	theQueryTerm = new Query("font.face").allEntities().toQueryTerm();
            }
            return this.trustedEntityMgr.queryForEntities(this.creds, theQueryTerm, returnTemplate, sortOptions);
            
		} else if (isOutOfComplianceQuery) {
			resultsCollection = delegate.getOutOfComplianceFonts();
		} else if (isMaxComplianceQuery) {
			resultsCollection = delegate.getMaxComplianceFonts();
		} else if (isOutOfCompliancePlusMaxComplianceQuery) {
			// The max-compliance fonts are appended to the collection returned for
			// out-of-compliance fonts before both are sorted together.
			resultsCollection = delegate.getOutOfComplianceFonts();
			resultsCollection.addAll(delegate.getMaxComplianceFonts());
		}
		if (null != resultsCollection) {
			List<Entity> sortedList = new ArrayList<Entity>();
			sortedList.addAll(resultsCollection);
	        // Delegate results arrive without the query sort, so they are sorted here with the
	        // same options the database queries use.
	        ManualEntitySorter sorter = new ManualEntitySorter(sortOptions);
	        Collections.sort(sortedList, sorter);
			return sortedList.toArray(new Entity[] {});
		} else {
			return new Entity[] {};
		}
	}
	
	private void appendRelatedNameColumns(Map<String, Entity> fontMap) throws EspException {
		// Adds a font.foundry.name and a font.family.displayName attribute to each font, only when
		// those columns are requested. For each font the assigned relation target is used when
		// present, otherwise the scanned one, and a name is added only when exactly one target
		// GUID is found. A related entity that has no name attribute contributes "--".
		boolean needFoundryNames = false;
		boolean needFamilyNames = false;
		for (ReportColumn column : this.config.getColumns()) {
			if (column.getIdentifier().equalsIgnoreCase("font.foundry.name")) {
				needFoundryNames = true;
			} else if (column.getIdentifier().equalsIgnoreCase("font.family.displayName")) {
				needFamilyNames = true;
			}
			// Stops scanning the columns once both needs are known.
			if (needFoundryNames && needFamilyNames) {
				break;
			}
		}
		if (!needFoundryNames && !needFamilyNames) {
			return;
		}
		Collection<Entity> fonts = fontMap.values();
		if (needFoundryNames) {
			Attribute noFoundryNameAttr = new Attribute("font.foundry.name", "--");
			Map<String, Attribute> foundryGuidToNameAttrMap = new HashMap<String, Attribute>();
			Entity foundryFormat = new Entity();
			foundryFormat.setEntityDef("font.foundry");
			foundryFormat.addAttribute(new Attribute("font.foundry.name", "*"));
            // All foundries are loaded in one call and indexed by GUID; each lookup for a font
            // then hits this map.
            Set<Entity> foundries = this.trustedEntityMgr.getPersistor().getCommonQueriesIF()
                    .getEntitiesForDefname("font.foundry", foundryFormat, this.creds);
			for (Entity foundry : foundries) {
				Attribute nameAttr = foundry.getAttribute("font.foundry.name");
				if (null == nameAttr) {
					nameAttr = noFoundryNameAttr;
				}
				foundryGuidToNameAttrMap.put(foundry.getGUID(), nameAttr);
			}
			// dereference guids of related foundries and stick the foundry names in the entities
			for (Entity font : fonts) {
				Collection<String> guids = font.getRelationTargetGuidsByDefName("font.face.assigned-foundry");
				if (null == guids || guids.size() == 0) {
					guids = font.getRelationTargetGuidsByDefName("font.face.scanned-foundry");
				}
				if (null != guids && guids.size() == 1) {
					String guid = guids.iterator().next();
					// Foundries that share a GUID share one Attribute instance, which is added to
					// every font related to that foundry.
					font.addAttribute(foundryGuidToNameAttrMap.get(guid));
				}
			}
		}
		if (needFamilyNames) {
			// Family GUIDs are collected first, so only the families that these fonts reference
			// are fetched, in a single call.
			Set<String> familyGuids = new HashSet<String>();
			for (Entity font : fonts) {
				Collection<String> guids = font.getRelationTargetGuidsByDefName("font.face.assigned-family");
				if (null == guids || guids.size() == 0) {
					guids = font.getRelationTargetGuidsByDefName("font.face.scanned-family");
				}
				if (null != guids && guids.size() == 1) {
					familyGuids.add(guids.iterator().next());
				}
			}
			Entity returnTemplate = new Entity();
			returnTemplate.setEntityDef("font.family");
			returnTemplate.addAttribute(new Attribute("font.family.displayName", "*"));
			if (null != familyGuids && familyGuids.size() > 0) {
				Set<Entity> families = this.trustedEntityMgr.getPersistor().getCommonQueriesIF()
						.getEntitiesForGuids("font.family", familyGuids, returnTemplate, false, this.creds);
				if (null != families) {
					Attribute noFamilyNameAttr = new Attribute("font.family.displayName", "--");
					Map<String, Attribute> familyGuidToNameAttrLookup = new HashMap<String, Attribute>();
					for (Entity family : families) {
						Attribute nameAttr = family.getAttribute("font.family.displayName");
						if (null == nameAttr) {
							nameAttr = noFamilyNameAttr;
						}
						familyGuidToNameAttrLookup.put(family.getGUID(), nameAttr);
					}
					for (Entity font : fonts) {
						Collection<String> guids = font.getRelationTargetGuidsByDefName("font.face.assigned-family");
						if (null == guids || guids.size() == 0) {
							guids = font.getRelationTargetGuidsByDefName("font.face.scanned-family");
						}
						if (null != guids && guids.size() == 1) {
							String guid = guids.iterator().next();
							font.addAttribute(familyGuidToNameAttrLookup.get(guid));
						}
					}
				}
			}
		}
	}
	
	/**
	 * For all the fonts in data, queries for related license and usage info as needed. Packages
	 * the desired info as attributes in the font entities.
	 * 
	 * @param fontMap the font entities of interest by guid, previously queried for based on the report's constraints
	 */
	private void appendLicenseAndUsageColumns(Map<String, Entity> fontMap) throws EspException {

		// Reads the columns to decide which data to compute. The in-compliance column needs seats,
		// usage and status, so it sets all three flags and ends the scan. License data is
		// processed before usage because the compliance test reads the font.license.numberOfSeats
		// attribute written by processLicensesForFontUsageReport.
		boolean needsLicenseInfo = false;
		boolean needsUsageCount = false;
		boolean needsComplianceStatus = false;
		String columnId = null;
		for(ReportColumn column: this.config.getColumns()) {
			columnId = column.getIdentifier();
	        if (columnId.equalsIgnoreCase("uts.font-usage-report.in-compliance")) {
	        	needsUsageCount = true;
	        	needsLicenseInfo = true;
	        	needsComplianceStatus = true;
	        	break;
	        } else if (columnId.equalsIgnoreCase("font.license.name") || columnId.equalsIgnoreCase("font.license.enforcementMode") || columnId.equalsIgnoreCase("font.license.numberOfSeats")) {
	        	needsLicenseInfo = true;
	        } else if (columnId.equalsIgnoreCase("font.usage-history.license-seats-in-use")) {
	        	needsUsageCount = true;
	        }
		}
		Collection<Entity> fonts = fontMap.values();
		if (needsLicenseInfo) {
			this.processLicensesForFontUsageReport(fonts);
		}
		if (needsUsageCount) {
			this.determineUsageForFontUsageReport(fonts, needsComplianceStatus);
		}
	}


	/**
	 * For all the fonts in data, looks up their related licenses and packages the
	 * combined license names, enforcement mode and number of seats as attributes
	 * in the font entities.
	 * 
	 * @param fonts the font entities of interest, previously queried for based on the report's constraints
	 */
	private void processLicensesForFontUsageReport(Collection<Entity> fonts) throws EspException {
		// All licenses are loaded once and indexed by GUID, then each font's license relation
		// targets are resolved through that map.
		Map<String, Entity> licenseLookupMap = new HashMap<String, Entity>();
		Entity licenseFormat = new Entity();
		licenseFormat.setEntityDef("font.license");
		licenseFormat.addAttribute(new Attribute("font.license.name", "*"));
		licenseFormat.addAttribute(new Attribute("font.license.enforcementMode", "*"));
		licenseFormat.addAttribute(new Attribute("font.license.numberOfSeats", "*"));
        Set<Entity> licenses = this.trustedEntityMgr.getPersistor().getCommonQueriesIF()
                .getEntitiesForDefname("font.license", licenseFormat, this.creds);
		Iterator<Entity> licIter = licenses.iterator();
		while (licIter.hasNext()) {
			Entity license = licIter.next();
			licenseLookupMap.put(license.getGUID(), license);
		}
		Iterator<Entity> fontIterator = fonts.iterator();
        while (fontIterator.hasNext()) {
            Entity font = fontIterator.next();
            Collection<String> licenseGuids = font.getRelationTargetGuidsByDefName("font.face.license");
            // Fonts with no license targets get none of the license attributes; later they count
            // as having no seat limit.
            if (null != licenseGuids && licenseGuids.size() > 0) {
                int totalNumSeats = 0;
                int enforcementMode = -1;
                StringBuffer licenseNames = new StringBuffer();
                Iterator<String> licGuidIter = licenseGuids.iterator();
                while (licGuidIter.hasNext()) {
                    String licenseGuid = licGuidIter.next();
                    Entity license = licenseLookupMap.get(licenseGuid);
                    String name = license.getAttributeValueString("font.license.name");
                    String modeString = license.getAttributeValueString("font.license.enforcementMode");
                    String seatString = license.getAttributeValueString("font.license.numberOfSeats");
                    // Non-empty names are joined with commas in the order the relation targets are
                    // iterated, so two licenses named A and B give "A,B".
                    if (null != name && name.length() > 0) {
                        if (licenseNames.length() > 0) {
                            licenseNames.append(",");
                        }
                        licenseNames.append(name);
                    }
                    if (null != modeString && modeString.length() > 0) {
                        // Notify-only wins once it is seen; otherwise the last mode parsed is
                        // kept. So strict then notify-only gives notify-only, and notify-only then
                        // strict also stays notify-only. With no mode values the attribute is
                        // written as -1. A non-numeric mode or seat value makes Integer.parseInt
                        // throw NumberFormatException, which aborts the report.
                        int thisMode = Integer.parseInt(modeString);
                        if (FontConstants.FONT_LICENSE_ENFORCEMENTMODE_NOTIFYONLY.intValue() == thisMode) {
                            enforcementMode = thisMode;
                        } else if (enforcementMode != FontConstants.FONT_LICENSE_ENFORCEMENTMODE_NOTIFYONLY.intValue()) {
                            enforcementMode = thisMode;
                        }
                    }
                    if (null != seatString && seatString.length() > 0) {
                        int numSeats = Integer.parseInt(seatString);
                        // Only positive seat counts are added; for example seats "5", "3" and "0"
                        // total 8, and a font whose licenses have no positive counts gets 0.
                        if (numSeats > 0) {
                            totalNumSeats += numSeats;
                        }
                    }
                }
                if (licenseNames.length() > 0) {
                	font.addAttribute(new Attribute("font.license.name", licenseNames.toString()));
                }
                // Both attributes are written for every licensed font, even when no mode or seat
                // value was found, so the compliance test sees a number rather than an absent
                // value.
                font.addAttribute(new Attribute("font.license.enforcementMode", Integer.toString(enforcementMode)));
                font.addAttribute(new Attribute("font.license.numberOfSeats", Integer.toString(totalNumSeats)));
            }
        }
	}

	/**
	 * For all the fonts in data, queries for their usage records and counts the distinct
	 * machines using each font. Packages the count, and the compliance status if needed,
	 * as attributes in the font entities.
	 * 
	 * @param fonts the font entities of interest, previously queried for based on the report's constraints
	 * @param needsComplianceStatus whether to add the in-compliance attribute as well
	 */
    private void determineUsageForFontUsageReport(Collection<Entity> fonts, boolean needsComplianceStatus) throws EspException {

        // Counts, for each font, the distinct machine IDs among its usage records and stores the
        // count as seats in use. When requested it also marks each font in or out of compliance
        // against the summed license seats. An empty or null collection returns at once.
        if (null == fonts || fonts.size() == 0) {
            return;
        }
        
        Entity usageRecordFormat = new Entity();
        usageRecordFormat.setEntityDef("font.usage-record");
        usageRecordFormat.addAttribute(new Attribute("font.usage-record.machine-id", "*"));
        
        Query query = new Query("font.usage-record");
        // The query grows with the font count: one font gives a single relationTargets term, 2 to
        // 99 fonts give an OR of such terms, and 100 or more fetch every usage record. Each font's
        // own records are picked out below by GUID, so extra records do no harm.
        if (fonts.size() == 1) {
            query.relationTargets("font.face.usage-record", fonts.iterator().next().getGUID());
        } else if (fonts.size() < 100) {
            Iterator<Entity> theFontsIterator = fonts.iterator();
            query.or();
            while (theFontsIterator.hasNext()) {
                Entity theFont = theFontsIterator.next();
                query.relationTargets("font.face.usage-record", theFont.getGUID());
            }
            query.end();
        } else {
            // too many fonts for one OR query, so all usage records are returned
            query.allEntities();
        }

        // No sort is passed, since records are matched to fonts by GUID and their order does not
        // matter.
        Entity[] usageArray = this.trustedEntityMgr.getPersistor().getQueryIF().queryForEntities(query.toQueryTerm(),
                usageRecordFormat, null, this.creds);
        if (null != usageArray && usageArray.length > 0) {
            for (Entity font : fonts) {
                // A set, so repeated uses on one machine count once; records on machines M1, M1
                // and M2 give 2 seats in use.
                Set<String> fontMachineUses = new HashSet<String>();
                Collection<String> relatedUsageGuids = font.getRelationTargetGuidsByDefName("font.face.usage-record");
                if (null != relatedUsageGuids) {
                    for (Entity usage : usageArray) {
                        if (relatedUsageGuids.contains(usage.getGUID())) {
                            String machineId = usage.getAttributeValueString("font.usage-record.machine-id");
                            if (null != machineId && machineId.length() > 0) {
                                fontMachineUses.add(machineId);
                            }
                        }
                    }
                }
                int numUses = fontMachineUses.size();
                font.addAttribute(new Attribute("font.usage-history.license-seats-in-use", Integer.toString(numUses)));
                if (needsComplianceStatus) {
                    String seatsString = font.getAttributeValueString("font.license.numberOfSeats");
                    int numSeats = -1;
                    if (null != seatsString && seatsString.length() > 0) {
                        numSeats = Integer.parseInt(seatsString);
                    }
                    // A font with no seat attribute counts as in compliance. Otherwise it is in
                    // compliance when its uses do not exceed its seats: 2 uses against 5 seats is
                    // in, while 2 uses against 0 seats is out.
                    boolean inCompliance = (numSeats == -1 || numUses <= numSeats);
                    if (inCompliance) {
                        font.addAttribute(IN_COMPLIANCE_ATTR);
                    } else {
                        font.addAttribute(OUT_OF_COMPLIANCE_ATTR);
                    }
                }
            }
        } else if (needsComplianceStatus) {
            // None of the fonts are used on any machine
            for (Entity font : fonts) {
                font.addAttribute(IN_COMPLIANCE_ATTR);
            }
        }
    }

	private String fontUsageReportToXML(List<Entity> fontMockEntities) {
		// Renders the font entities in list order, one cell per configured column, in the same
		// layout as the activity XML. Enforcement modes equal to the strict or notify-only
		// constants are localized and any other value, such as the -1 written for licenses without
		// a mode, is shown as it is. The in-compliance value "1" becomes YES and anything else NO.
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buf.append("<report type=\"");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.config.getTypeIdentifier()));
		buf.append("\" time=\"");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.reportTime));
		buf.append("\" lang=\"");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.config.getLanguage()));
		// This FILEUIDPLACEHOLDER-32-CHARACTERS is replaced with real fuid in writeXMLToAsset
		buf.append("\" fileuid=\"FILEUIDPLACEHOLDER-32-CHARACTERS\">\n\t<title>");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.config.getLocalizedTitle()));
		buf.append("</title>\n\t<time-label>");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.config.getLocalizedTimeLabel()));
		buf.append("</time-label>\n\t<time-localized>");
		buf.append(TextUtilities.iso8601ToLocalizedDateTimeString(this.reportTime, this.config.getLanguage(), DateFormat.FULL));
		buf.append("</time-localized>\n\t<constraint-description>");
		buf.append(TextUtilities.encodeCommonXmlEscapes(this.constraintDescription));
		buf.append("</constraint-description>\n\t<column-list>\n");
		List<ReportColumn> columns = this.config.getColumns();
		// The defaults are used for rendering only; the configuration keeps its own empty list
		// here.
		if (null == columns || columns.size() == 0) {
			CoreServiceLog.warn("No columns specified for report by localized client; defaults being used, canned English headings (no localization)");
			columns = DEFAULT_FONT_USAGE_REPORT_COLUMNS;
		}
		for(ReportColumn column: columns) {
			buf.append("\t\t<column>");
			buf.append(TextUtilities.encodeCommonXmlEscapes(column.getLocalizedName()));
			buf.append("</column>\n");
		}
		buf.append("\t</column-list>\n");
		buf.append("\t<row-list>\n");
		// Declared outside the loops and reassigned for each non-empty cell, so no value carries
		// over into an empty cell.
		String value = null;
        for (Entity ent : fontMockEntities) {
            buf.append("\t\t<row>\n");
            for (ReportColumn column : columns) {
                buf.append("\t\t\t<column>");
                Attribute attr = ent.getAttribute(column.getIdentifier());
                if (null != attr) {
                    if (null != attr.getValue() && attr.getValue().length() > 0) {
                        value = attr.getValue();
                        if (attr.getName().equalsIgnoreCase("font.license.enforcementMode")) {
                            if (value.equalsIgnoreCase(FontConstants.FONT_LICENSE_ENFORCEMENTMODE_STRICT.toString())) {
                                value = UmaStrings.getLocalizedString(this.config.getLanguage(), "STRICT");
                            } else if (value.equalsIgnoreCase(FontConstants.FONT_LICENSE_ENFORCEMENTMODE_NOTIFYONLY.toString())) {
                                value = UmaStrings.getLocalizedString(this.config.getLanguage(), "NOTIFY_ONLY");
                            } //else: leave as is
                        } else if (attr.getName().equalsIgnoreCase("uts.font-usage-report.in-compliance")) {
                            if (value.equalsIgnoreCase("1")) {
                                value = UmaStrings.getLocalizedString(this.config.getLanguage(), "YES");
                            } else {
                                value = UmaStrings.getLocalizedString(this.config.getLanguage(), "NO");
                            }
                        }
                        buf.append(TextUtilities.encodeCommonXmlEscapes(value));
                    }
                }
                buf.append("</column>\n");
            }
            buf.append("\t\t</row>\n");
        }
		buf.append("\t</row-list>\n");
		buf.append("</report>\n");
		return buf.toString();
	}

	/**
	 * Creates an esp.report entity and a repository-stored file from the XML string passed in.
	 * 
	 * @param xml the report xml to store in the asset
	 * @return the esp.report entity added to the db as a result, or null if the file could not be stored.
	 */
    private Entity writeXMLToAsset(String xml) throws EspException {
        // Creates the esp.report entity, lets prepareToAddAssets assign a file id and a repository
        // key, replaces the placeholder in the XML with the file id, writes the UTF-8 bytes to
        // that repository, and then adds the entity to the database. A missing file id or
        // repository key logs a warning and returns null. A failed preparation, a missing
        // repository instance or an unexpected add count throws.
        byte xmlBytes[] = null;
        // Both report types store the filename activity-report.xml. The filesize starts as the
        // character count and is replaced with the UTF-8 byte count once the real XML is known; a
        // single "é" counts as 1 character but 2 bytes.
        Attribute[] attributes = { new Attribute("esp.asset.filename", "activity-report.xml"),
                new Attribute("esp.asset.filesize", Integer.toString(xml.length())),
                new Attribute("esp.asset.mime-type", "text/xml"), new Attribute("esp.report.typeIdentifier", this.config.getTypeIdentifier()),
                new Attribute("esp.report.language", this.config.getLanguage()),
                new Attribute("esp.report.localizedTitle", this.config.getLocalizedTitle()),
                new Attribute("esp.report.localizedTimeLabel", this.config.getLocalizedTimeLabel()),
                new Attribute("esp.report.localizedConstraints", this.constraintDescription),
                new Attribute("esp.report.localizedTimeBrief", this.reportTimeLocalizedBrief),
                new Attribute("esp.report.time", this.reportTime) };
        Entity espReportEnt = new Entity();
        espReportEnt.setEntityDef("esp.report");
        espReportEnt.setAttributes(attributes);
        Collection<Entity> entities = new ArrayList<Entity>();
        entities.add(espReportEnt);

        entities = this.trustedEntityMgr.prepareToAddAssets(entities, this.creds);
        if (null != entities && entities.size() != 0) {
            // The prepared entity carries the esp.asset.fuid and esp.asset.rep attributes read
            // below.
            espReportEnt = entities.iterator().next();

            Attribute fuidAttr = espReportEnt.getAttribute("esp.asset.fuid");
            if (fuidAttr == null) {
                CoreServiceLog.warn("Unable to get fuid for new report file");
                return null;
            }
            String fuid = fuidAttr.getValue();
            if (fuid == null) {
                CoreServiceLog.warn("Unable to get fuid for new report file");
                return null;
            }

            // Replace the placeholder fuid in the xml with the real fuid

            xml = xml.replace("FILEUIDPLACEHOLDER-32-CHARACTERS", fuid);

            try {
                // UTF-8 is the encoding declared in the XML header, so the stored bytes match that
                // declaration.
                xmlBytes = xml.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new EspException(e);
            }

            // Update filesize attr while we are at it

            espReportEnt.setAttribute(new Attribute("esp.asset.filesize", Integer.toString(xmlBytes.length)));

            // Copy the xml to the repository

            Attribute repAttr = espReportEnt.getAttribute("esp.asset.rep");
            if (repAttr == null) {
                CoreServiceLog.warn("Unable to get repository key");
                return null;
            }
            String ruid = repAttr.getValue();
            if (ruid == null || ruid.equals("")) {
                CoreServiceLog.warn("Unable to get repository key");
                return null;
            }

            RepositoryInfo repInfo = new RepositoryInfo();
            try {
                repInfo.setRuid(ruid);
            } catch (IllegalQuerySyntaxException e) {
                e.printStackTrace();
            }

            // The file is written to the repository before the entity is added to the database, so
            // a failure in addEntities leaves the stored file in place.
            RepositoryIF rif = RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
            if (rif == null) {
	            throw new InternalServerException("Unable to get repository instance");
            }
            InputStream is = new ByteArrayInputStream(xmlBytes);
            rif.addFile(fuid, true, is);

            // add the asset entity to the database
            CoreServiceLog.debug("espReportEnt:" + espReportEnt.toString());
            // The list is reused so that only the prepared entity, now holding the real filesize,
            // is added.
            entities.clear();
            entities.add(espReportEnt);
            Collection<Entity> addEntitiesResults = this.trustedEntityMgr.addEntities(entities, this.creds, false);
            // Exactly one result is expected for the one entity added; the returned entity, not
            // the local one, is what the caller gets.
            if (addEntitiesResults.size() != entities.size()) {
                throw new EspException("addEntities did not return " + addEntitiesResults.size() + " result as expected");
            }
            return addEntitiesResults.iterator().next();
        } else {
            throw new EspException("Failed to prepare to add report asset to local file system");
        }
    }

}
