/*
 * Works out per-font license compliance by comparing how many distinct machines use each font
 * against the total seats on the licenses related to that font. queryForAllComplianceFontUsageData
 * must run before any other public method: it loads every usage record, then the fonts related to
 * those records, builds a font-to-machines map and a font-to-license-GUIDs map, fetches seat
 * counts for the licenses involved, and finally sorts fonts into the at-max and out-of-compliance
 * GUID sets. The getters read the state that call leaves in the fields. The lookup maps and result
 * sets are only ever added to.
 */
package dalveza.font.manager;

import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FontComplianceDelegate {

	private Credentials creds;
	private EntityManager trustedEntityMgr;
	/**
	 * Built by the constructor as a new entity, so the relations it adds are not added to the
	 * caller's template object.
	 */
	private Entity fontReturnTemplate;

	
	/**
	 * Starts as an empty array so getUsageRecords returns a non-null value before any query has
	 * run.
	 */
	private Entity[] usageRecords = new Entity[0];
	private Map <String,Entity> usageRecordLookup = new HashMap<String,Entity>();
	/**
	 * Maps a font GUID to a set of machine IDs, so a machine with several usage records for one
	 * font is counted once.
	 */
	private Map <String,Set<String>> fontGuidToMachineIdMap = new HashMap<String,Set<String>>();
	
	private Collection <Entity> fontsInUse;
	private  Map <String,Collection<String>> fontToLicenseGuidMap = new HashMap <String,Collection<String>>();
	private Set <String> inUseLicenseGuids = new HashSet<String>();
	private Map<String,Entity> licenseLookupMap = new HashMap<String,Entity>();
	private Collection<Entity> inUseLicenses;
	
	private Set<String> outOfComplianceFontGuids = new HashSet<String>();
	private Set<String> atMaxComplianceFontGuids = new HashSet<String>();

	
	/**
	 * Makes sure the template used for the font query asks for both the license and usage-record
	 * relations, because the two map builders read those relation targets from each returned font.
	 */
	public FontComplianceDelegate (Credentials creds, EntityManager trustedEntityMgr, Entity fontReturnTemplate) {
		this.creds = creds;
		this.trustedEntityMgr = trustedEntityMgr;
		this.fontReturnTemplate = new Entity();
		
		// since just the return template is passed in we need to build out a template with license and usage relationships, if one or both don't already exist
		if (null != fontReturnTemplate) {
			this.fontReturnTemplate.addAttributes(fontReturnTemplate.getAttributesAsCollection());
			this.fontReturnTemplate.addRelations(fontReturnTemplate.getRelationsAsCollection());
			
			if(!this.fontReturnTemplate.hasRelationNamed("font.face.license")) {
				this.fontReturnTemplate.addRelation(new Relation("font.face.license", "*"));
			}		
			if(!this.fontReturnTemplate.hasRelationNamed("font.face.usage-record")) {
				this.fontReturnTemplate.addRelation(new Relation("font.face.usage-record", "*"));
			}
			
		}
		else {
			// With no caller template, the wildcard attribute asks for every attribute along with
			// both relations.
			this.fontReturnTemplate.addAttribute(new Attribute("*", "*"));
			this.fontReturnTemplate.addRelation(new Relation("font.face.license", "*"));
			this.fontReturnTemplate.addRelation(new Relation("font.face.usage-record", "*"));
		}
	}
	
	
	public Entity[] getUsageRecords() {
		return usageRecords;
	}
	
	public Set<String> getConsumedFontGuids() {
		return fontGuidToMachineIdMap.keySet();
	}
	
	/**
	 * Fonts with no recorded machine usage report 0 rather than failing.
	 */
	public int getMachineCountForFont(String fontGuid) {
		Set<String> machines = fontGuidToMachineIdMap.get(fontGuid);
		if (null != machines) { return machines.size(); }
		else { return 0; }
	}
	
	
	
	/**
	 * Returns -1 when the font has no related license GUIDs, which callers treat as "no license
	 * data". Otherwise it sums numberOfSeats over the related licenses. Licenses missing from the
	 * lookup or with a blank value add nothing. For example, licenses with "5" and "3" give 8, and
	 * a single license with a blank value gives 0. A non-numeric value makes Integer.parseInt
	 * throw.
	 */
	public int getLicenseSeatCountForFont(String fontGuid) {
		int count = -1;
		Collection<String> licenseGuids = fontToLicenseGuidMap.get(fontGuid);
		
		if (null != licenseGuids && licenseGuids.size() > 0) {
			count = 0;
			for(String licenseGuid: licenseGuids) {
				Entity license = licenseLookupMap.get(licenseGuid);
				if (null != license) {					
					String seatCountString = license.getAttributeValueString("font.license.numberOfSeats");
					if(null != seatCountString && seatCountString.length() > 0) {
						count = count + Integer.parseInt(seatCountString);
					}
				}
			}
		}
		
		
		return count;
	}
	
	
	public Collection<Entity> getFontsInUse() {
		return fontsInUse;
	}
	
	/**
	 * Picks out the fonts from fontsInUse whose GUID is in the at-max set, using each entity's
	 * GUID.
	 */
	public Collection<Entity> getMaxComplianceFonts() {
		Collection<Entity> fonts = new HashSet<Entity>();
		for(Entity ent: fontsInUse) {
			if(atMaxComplianceFontGuids.contains(ent.getGUID())) {
				fonts.add(ent);
			}
		}
		return fonts;
	}
	
	public Collection<Entity> getOutOfComplianceFonts() {
		Collection<Entity> fonts = new HashSet<Entity>();
		for(Entity ent: fontsInUse) {
			if(outOfComplianceFontGuids.contains(ent.getGUID())) {
				fonts.add(ent);
			}
		}
		return fonts;
	}
	
	public Collection<String> getOutOfComplianceFontGuids() {
		return outOfComplianceFontGuids;
	}	
	
	
	
	/**
	 * The order of steps matters. The usage lookup must be filled before queryForInUseFonts reads
	 * its key set. fontsInUse must be set before both maps are built. The license GUIDs must be
	 * gathered before the license query. The license lookup must be filled before classification.
	 */
	public void queryForAllComplianceFontUsageData() throws EspException {
			
		usageRecords = queryForAllFontUsageRecords();
		if (null != usageRecords) {
			for (Entity usageRec: usageRecords) {
				usageRecordLookup.put(usageRec.getGUID(), usageRec);
			}
		}
		
		fontsInUse = queryForInUseFonts();
		
		fontGuidToMachineIdMap = buildFontGuidToMachineIdMap();
		fontToLicenseGuidMap = buildFontToLicenseGuidMap();
		
		// Takes the union of license GUIDs across all fonts, so a license shared by several fonts
		// is fetched once.
		for(Collection<String> valueSet: fontToLicenseGuidMap.values()) {
			inUseLicenseGuids.addAll(valueSet);
		}
		
		inUseLicenses = queryForInUseLicensesWithSeatCounts();
		if (null != inUseLicenses) {
			for(Entity license: inUseLicenses) {
				licenseLookupMap.put(license.getGUID(), license);
			}
		}
		
		buildFontComplianceGuidSets();
		
		
		
		
	}
	
	
	private Entity[] queryForAllFontUsageRecords() throws EspException {
		return trustedEntityMgr.queryForEntities(creds, new Query("font.usage-record").allEntities().toQueryTerm(), Query.makeReturnTemplate(true, false), null);		
	}
	
	private Map <String,Set<String>> buildFontGuidToMachineIdMap() {
		Map <String,Set<String>> fontGuidMachineIdMap = new HashMap <String,Set<String>>();
		
		if(null != fontsInUse) {
			for(Entity fontFace: fontsInUse) {
				// Usage GUIDs not found among the loaded records are skipped. Records without a
				// machine ID are logged and left out of the count.
				Collection <String> usageGuids = fontFace.getRelationTargetGuidsByDefName("font.face.usage-record");
				if(null != usageGuids) {
					for(String usageGuid: usageGuids) {
						Entity usageEnt = usageRecordLookup.get(usageGuid);
						if (usageEnt != null) {
							String machineID = usageEnt.getAttributeValueString("font.usage-record.machine-id");
							if (null == machineID) {
								CoreServiceLog.warn("Unexpected: usage record " + usageEnt.getGUID() + " has no machine ID");
							}
							else {
								Set <String> machines = fontGuidMachineIdMap.get(fontFace.getGUID());
								if(null == machines) {
									machines = new HashSet<String>();
									fontGuidMachineIdMap.put(fontFace.getGUID(), machines);
								}
								machines.add(machineID);
							}
						}
					}					
				}			
			}
		}
		
		return fontGuidMachineIdMap;
	}
	
	
	private Map<String, Collection<String>> buildFontToLicenseGuidMap() {
		Map <String,Collection<String>> fontToLicenseGuids = new HashMap <String,Collection<String>>();
		
		// Fonts with no license relation get no entry, which later makes their seat count -1 so
		// they are never classified.
		for(Entity usedFont: fontsInUse) {
			Collection<String> licenseGuids = usedFont.getRelationTargetGuidsByDefName("font.face.license");
			if(null != licenseGuids) {
				fontToLicenseGuids.put(usedFont.getGUID(), licenseGuids);
			}
		}
		
		return fontToLicenseGuids;
	}


	/**
	 * Finds fonts that are the source of a usage-record relation to any loaded usage record. One
	 * GUID uses a single term. Several GUIDs are wrapped in or()/end(). With no usage records no
	 * query is run and an empty set is returned.
	 */
	private Collection<Entity> queryForInUseFonts() throws EspException {
		Entity [] results = null;
		HashSet <Entity> returnSet = new HashSet <Entity>();
		Set <String> usageGuids = getUsageRecordGuids();
		
		//query for those fonts that have a relationship to one of these usage records, and return the ID of the license
		Query query = null;
		if (null != usageGuids && usageGuids.size() > 0) {			
			query = new Query("font.face");
			if (usageGuids.size() == 1) {
				query.relationSources("font.face.usage-record", usageGuids.iterator().next());		
			}
			else {
				query.or();
				for(String usageGuid: usageGuids) {
					query.relationSources("font.face.usage-record", usageGuid);
				}
				query.end();							
			}		
		}
		
		if(null != query) {
			// Uses the built template so each result carries the relations needed by the map
			// builders.
			results = trustedEntityMgr.getPersistor().getQueryIF().queryForEntities(query.toQueryTerm(), this.fontReturnTemplate, null, this.creds);
			if (null != results) {
				for(Entity result: results) {
					returnSet.add(result);
				}
			}
		}
		
		return returnSet;
	}
	
	private Set <String> getUsageRecordGuids() {
		if (null == usageRecordLookup) {
			return null;
		}
		else {
			return usageRecordLookup.keySet();
		}
	}
	
	private Collection<Entity> queryForInUseLicensesWithSeatCounts() throws EspException {
		
		// With no license GUIDs the query is skipped and an empty set comes back, leaving the
		// license lookup empty.
		if (null == inUseLicenseGuids || inUseLicenseGuids.size() == 0) {
			return new HashSet <Entity> (); 
		}
		else {
			// The template requests only the seat-count attribute, which is all that
			// getLicenseSeatCountForFont reads.
			Entity licenseTemplate = new Entity ();
			licenseTemplate.addAttribute(new Attribute("font.license.numberOfSeats", "*"));		
			
			return trustedEntityMgr.getPersistor().getCommonQueriesIF().getEntitiesForGuids("font.license", inUseLicenseGuids, licenseTemplate, false, creds);			
		}
	}
	
	
	/**
	 * For example, 3 machines and 3 seats puts a font in the at-max set, 4 machines and 3 seats
	 * puts it in the out-of-compliance set, and 2 machines and 3 seats puts it in neither.
	 */
	private void buildFontComplianceGuidSets() {
		for(Entity font: this.fontsInUse) {
			int usageCount = getMachineCountForFont(font.getGUID());
			int seatCount = getLicenseSeatCountForFont(font.getGUID());
			if(seatCount >= 0) {  // seat count is only valid if there is license data 
				if (usageCount == seatCount) {
					atMaxComplianceFontGuids.add(font.getGUID());
				}
				else if (usageCount > seatCount) {
					outOfComplianceFontGuids.add(font.getGUID());
				}
			}
		}
	}
	
		
	
}
