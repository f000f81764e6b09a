/*
 * Supplies fixed fixtures for access-control tests. At class load, the static block finds
 * adminAccessControlData.csv beside this class and parses its rows into AccessControl objects. It
 * then picks the first control whose action int is 24 and caches both results in static fields for
 * the getters. getPermsetMock separately builds an admin permission-set Entity from hard-coded
 * values.
 */
package dalveza.esp.core.manager;

import au.com.bytecode.opencsv.CSVReader;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessControlTestUtilities {

	/**
	 * Filled once at class load; getAccessControlList hands out this same array, so any change a
	 * test makes to it is seen by later tests.
	 */
	private static AccessControl[] mockControls;
	private static AccessControl changeMyPassword;
	private static String filename;
	
	static {
		// The path is resolved against this class's package on the classpath; if the file is
		// absent the URL is null and class initialization fails.
		URL url = AccessControlTestUtilities.class.getResource("./adminAccessControlData.csv");
		filename = url.getFile();
		
		// Order matters: filename must be set before buildAccessControlList reads it, and
		// changeMyPassword can only be picked after mockControls exists.
		mockControls = buildAccessControlList();
		changeMyPassword = grabPasswordSpecificAcl(mockControls);
	}
	
	//Find an ACL granting change password in a list of ACLs. 
	private static AccessControl grabPasswordSpecificAcl(AccessControl[] mockControls) {
		for(AccessControl accessControl : mockControls) 
			if(accessControl.getActionInt() == 24)
				return accessControl;
		// Reached when no scanned control has action 24, so getPasswordChangeAcl then returns
		// null.
		return null;
	}
	
	//Creates a mock admin permission set entity.
	public static Entity getPermsetMock() {
		
		// A new Entity is built on every call, so a test may change it without affecting others.
		Entity mockPermset = new Entity();
		mockPermset.setGUID("A700A5E8-D4CB-765B-91DC-D6FF51AA950F");
		mockPermset.setEntityDef("font.permissions");
		
		EntityDef defObject = new EntityDef();
		defObject.setName("font.permissions");
		Domain domain = new Domain();
		domain.setName("font");
		domain.setVersion(12);
		domain.setPrimaryKey(Long.valueOf(2));
		defObject.setDomain(domain);
		defObject.setParentDef("esp.permset");
		defObject.setPrimaryKey(30L);
		mockPermset.setEntityDefObject(defObject);
		
		mockPermset.setVersion(new Integer(0));
		mockPermset.setPrimaryKey(2L);
		// All nineteen flags and the name go into a HashSet, so their iteration order is not
		// fixed.
		Set<Attribute> attrs = new HashSet<Attribute>();
		Attribute name = new Attribute("esp.permset.name", "admin-permset");
		attrs.add(name);
		Attribute mngUsers = new Attribute("font.permissions.canManageUsers", "true");
		attrs.add(mngUsers);
		Attribute modfyKywrds = new Attribute("font.permissions.canModifyFontKeywordAssignments", "true");
		attrs.add(modfyKywrds);
		Attribute modfyMiscMeta = new Attribute("font.permissions.canModifyMiscMetadataAssignments", "true");
		attrs.add(modfyMiscMeta);
		Attribute chgPassword = new Attribute("font.permissions.canChangeOwnPassword", "true");
		attrs.add(chgPassword);
		Attribute mdfyLicense = new Attribute("font.permissions.canModifyFontLicenseAssignments", "true");
		attrs.add(mdfyLicense);
		Attribute fullAdmin = new Attribute("font.permissions.isFullAdmin", "true");
		attrs.add(fullAdmin);
		Attribute actvtFonts = new Attribute("font.permissions.canActivateFonts", "true");
		attrs.add(actvtFonts);
		Attribute mdfyLicenseList = new Attribute("font.permissions.canModifyFontLicensesList", "true");
		attrs.add(mdfyLicenseList);	
		Attribute activateAcrossWkgrps = new Attribute("font.permissions.canActivateAcrossWorkgroups", "true");
		attrs.add(activateAcrossWkgrps);
		Attribute wkgrpAdmin = new Attribute("font.permissions.isWorkgroupAdmin", "true");
		attrs.add(wkgrpAdmin);
		Attribute shrdWkgrpSets = new Attribute("font.permissions.canCreateOrDeleteSharedWorkgroupSets", "true");
		attrs.add(shrdWkgrpSets);
		Attribute viewAllFonts = new Attribute("font.permissions.canViewAllFontsWorkgroup", "true");
		attrs.add(viewAllFonts);
		Attribute srvrActiveSets = new Attribute("font.permissions.canCreateOrDeleteServerPermanentlyActiveSets", "true");
		attrs.add(srvrActiveSets);
		Attribute mdfyShrdWrkgrpSets = new Attribute("font.permissions.canModifySharedWorkgroupSets", "true");
		attrs.add(mdfyShrdWrkgrpSets);
		Attribute mdfyMiscMetaLists = new Attribute("font.permissions.canModifyMiscMetadataLists", "true");
		attrs.add(mdfyMiscMetaLists);
		Attribute fonts = new Attribute("font.permissions.canCreateOrDeleteFonts", "true");
		attrs.add(fonts);
		Attribute exportFonts = new Attribute("font.permissions.canExportFonts", "true");
		attrs.add(exportFonts);
		Attribute mdfyFontKeywords = new Attribute("font.permissions.canModifyFontKeywordsList", "true");
		attrs.add(mdfyFontKeywords);
		mockPermset.addAttributes(attrs);
		
		return mockPermset;
	}
	
	//Reads a list of ACLs from a csv file into memory.
	private static AccessControl[] buildAccessControlList() {
		
		// Fixed size of 22 slots: a CSV with fewer rows leaves trailing null entries, and one with
		// more rows overflows the array.
		AccessControl[] accessControls = new AccessControl[22];
		
		File file = new File(filename);
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(file));
		} catch (FileNotFoundException e1) {
			System.out.println(e1);
		}
	     String [] values = null;
	     List<String[]> lines = null;
	     try {
			lines = reader.readAll();
		} catch (IOException e) {
			System.out.println(e);
		}
	     int i = 0;
	     // Each row needs at least 13 columns. Column 0 gives the primary key, 2 the GUID, 3 the
	     // subject and 12 the action; the other columns are ignored.
	     for (String[] line : lines) {
	    	 AccessControl ac = new AccessControl();
	    	 values = line;
	    	 ac.setPrimaryKey(Long.parseLong(values[0]));
	    	 ac.setGUID(values[2]);
	    	 ac.setSubject(values[3]);
	    	 // Target scope 1 and grant true are fixed for every control, whatever the CSV holds.
	    	 ac.setTargetScopeInt(1);
	    	 ac.setActionInt(Integer.valueOf(values[12]));
	    	 ac.setGrant(true);
	    	 accessControls[i] = ac;
	    	 i++;
	     }
	     
	     return accessControls;
	     
	}

	public static AccessControl[] getAccessControlList() {
		return mockControls;
	}
	
	/**
	 * Returns the cached control chosen at load time by grabPasswordSpecificAcl, or null if none
	 * matched.
	 */
	public static AccessControl getPasswordChangeAcl() {
		return changeMyPassword;
	}
	
}
