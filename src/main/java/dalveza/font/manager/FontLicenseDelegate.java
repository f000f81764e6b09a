/*
 * Adds or removes the relations between a group of fonts and one license through the DAOs, then
 * raises each font's version and writes the change to the change list. The public constructor
 * creates its own DAOs. The protected one accepts supplied DAOs.
 */
package dalveza.font.manager;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dao.ChangeListDao;
import dalveza.esp.dao.FontDao;
import dalveza.esp.dao.FontLicenseDao;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.dao.EmptyResultDataAccessException;

public class FontLicenseDelegate {

	private final FontLicenseDao fontLicenseDao;
	private final FontDao fontDao;
	private final ChangeListDao changeListDao;
	
	public FontLicenseDelegate() { 
		this.fontLicenseDao = new FontLicenseDao();
		this.fontDao = new FontDao();
		this.changeListDao = new ChangeListDao();
	}
	
	protected FontLicenseDelegate(FontLicenseDao fLicenseDao, FontDao fDao, ChangeListDao chgListDao) {
		this.fontLicenseDao = fLicenseDao;
		this.fontDao = fDao;
		this.changeListDao = chgListDao;
	}
	
	/**
	 * Returns the DAO's relationship count, or 0 when none of the font GUIDs match. It throws
	 * EspException when the license GUID is unknown. Any value of addOrDelete other than "add"
	 * (ignoring case) removes the relations. Font GUIDs are trimmed and upper-cased before the key
	 * lookup.
	 */
	public Integer modifyFontLicenses(String[] fontGuids, String licenseGuid, String addOrDelete) throws EspException {
		CoreServiceLog.debug("starting FontLicenseDelegate.modifyFontLicenses method with:  " + fontGuids.length + " fonts.");
		
		//check if licenseGuid is valid		
		Long licenseKey; 
		try {
			licenseKey = fontLicenseDao.findLicensePrimaryKeyForGuid(licenseGuid);
		} catch (EmptyResultDataAccessException ex) {
			throw new EspException("licenseGuid does not exist.  Unable to relate fonts to licenses.");
		}
		
		//send fontGuids to uppercase and then retrieve their primary keys
		List <String> fGuids = new ArrayList<String> ();
		for(String guid: fontGuids) {
			fGuids.add(guid.trim().toUpperCase());
		}
		Collection<Long> fontKeys = fontDao.findFontPrimaryKeysForGuids(fGuids);
		// Returning early here also skips recording changes, so no versions are raised when no
		// font matched.
		if (fontKeys.size() == 0) {
			CoreServiceLog.error("None of the fontGuids sent in were valid.  Unable to associate any fonts to licenses.");
			return 0;
		}
		
		//relate each font to the license. if addOrDelete string is 'add' then add; otherwise delete
		Integer relationshipCount;
		if (addOrDelete.equalsIgnoreCase("add")) {
			relationshipCount = fontLicenseDao.relateFontsToLicense(fontKeys, licenseKey);	
		} else {
			relationshipCount = fontLicenseDao.removeFontsFromLicense(fontKeys, licenseKey);
		}
		
		recordRelationshipChanges(fontGuids, licenseGuid, addOrDelete);
		return relationshipCount;
	}


	private void recordRelationshipChanges(String[] fontGuids, String licenseGuid, String addOrDelete) throws EspException {
		CoreServiceLog.warn("Recording relationship changes for modification of font licenses for license guid:  " + licenseGuid);
	
		// Versions are raised before the entities are built so each recorded font carries its new
		// version, looked up by the GUID as given.
		HashMap <String,Integer> fontGuidAndVersionMap = this.fontDao.increaseAndGetFontVersion(fontGuids);
		
		Set <Entity> fontsWithRelationship = new HashSet <Entity>();
		for (String fontGuid: fontGuids) {
			// Each change-list entity holds only the GUID, type, version and the single license
			// relation being changed.
			Entity font = new Entity(fontGuid, "font.face");
			font.setVersion(fontGuidAndVersionMap.get(fontGuid));
			Relation licenseRelation = new Relation("font.face.license", font, licenseGuid);
			font.addRelation(licenseRelation);
			fontsWithRelationship.add(font);
		}
		
		this.changeListDao.recordFontLicenseModifications(fontsWithRelationship, addOrDelete);
	}
	

}
