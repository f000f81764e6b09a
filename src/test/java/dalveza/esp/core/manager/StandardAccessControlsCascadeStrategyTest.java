package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *	Test class.
 *
 */
public class StandardAccessControlsCascadeStrategyTest extends EspTestCase
{
	/**
	 * Constructor.
	 */
    public StandardAccessControlsCascadeStrategyTest()
	{
	}

	//
	//
	// CLASS DATA MEMBERS.

    /**
     * The actual class under test.
     */
    StandardAccessControlsCascadeStrategy cascadeStrategy;

    // the seven mapped parameters of the method under test. Most may not be usd in any given test.
    //
    Map<String,Set<AccessControl>> userSpecificAccessControls = null;
    Map<String,Set<AccessControl>> globalUserRoleAccessControls = null;
    Map<String,Set<AccessControl>> userInGroupContextAccessControls = null;
    Map<String,Set<AccessControl>> userInGroupContextRoleAccessControls = null;
    Map<String,Set<AccessControl>> groupAccessControls = null;
    Map<String,Set<AccessControl>> groupRoleAccessControls = null;
    /**
     * This map is left null in every test, so the LDAP branch is never taken and the user-in-group
     * role map is used instead.
     */
    Map<String,Set<AccessControl>> ldapRoleUnionAccessControls = null;


    //
    // ACCESS CONTROLS DEFINED
    //

    // NOTE: about there can be no overlap, every single access control test item below must be different from all the others.
    //

    AccessControl ac01Grant = null;
    AccessControl ac01Deny  = null;
    AccessControl ac02Grant = null;
    AccessControl ac02Deny  = null;
    AccessControl ac03Grant = null;
    AccessControl ac03Deny  = null;
    AccessControl ac04Grant = null;
    AccessControl ac04Deny  = null;
    AccessControl ac05Grant = null;
    AccessControl ac05Deny  = null;
    AccessControl ac06Grant = null;
    AccessControl ac06Deny  = null;
    AccessControl ac07Grant = null;
    AccessControl ac07Deny  = null;
    AccessControl ac08Grant = null;
    AccessControl ac08Deny  = null;
    AccessControl ac09Grant = null;
    AccessControl ac09Deny  = null;
    AccessControl ac10Grant = null;
    AccessControl ac10Deny  = null;
    AccessControl ac11Grant = null;
    AccessControl ac11Deny  = null;
    AccessControl ac12Grant = null;
    AccessControl ac12Deny  = null;
    AccessControl ac13Grant = null;
    AccessControl ac13Deny  = null;
    AccessControl ac14Grant = null;
    AccessControl ac14Deny  = null;
    AccessControl ac15Grant = null;
    AccessControl ac15Deny  = null;
    AccessControl ac16Grant = null;
    AccessControl ac16Deny  = null;
    AccessControl ac17Grant = null;
    AccessControl ac17Deny  = null;
    AccessControl ac18Grant = null;
    AccessControl ac18Deny  = null;

	     //
	     //
         //  METHODS.

    /**
     * Builds the access controls and maps used by the tests.
     */
    public void setUp()
    {
    	//
    	// first create the class under test.
    	//
    	cascadeStrategy = new StandardAccessControlsCascadeStrategy();

	    // NOTE: here we set the grants of one item and the deny of the other, thus preventing
	    // any possibility that we have unintentional uplicates. If we match the one with the same
	    // grant/deny then the other pair matches as well. The grant/deny are for different entities.
	    //
        //



	    ac01Grant = new AccessControl();
	    ac01Grant.setGUID(new UUID().toString());
	    // A random subject for each pair keeps every pair from matching any other pair under
	    // isDuplicate, which compares the subject.
	    ac01Grant.setSubject(new UUID().toString());
	    ac01Grant.setActionTarget(2);
	    ac01Grant.setGrant(true);

	    // The deny is built from its grant. The cascade test's expected count of 18 holds only if
	    // each deny matches its grant on the six fields isDuplicate compares.
	    ac01Deny = new AccessControl(ac01Grant);
	    // The GUID is not among the compared fields, so giving either member of a pair a new one
	    // does not stop the two from matching.
	    ac01Deny.setGUID(new UUID().toString());
	    // The grant flag is not compared either, so the pair still counts as a duplicate.
	    ac01Deny.setGrant(false);

	    ac02Grant = new AccessControl();
	    ac02Grant.setGUID(new UUID().toString());
	    ac02Grant.setSubject(new UUID().toString());
	    ac02Grant.setActionWithDefTarget(3, "esp.domain.somedomain1");
	    ac02Grant.setGrant(true);

	    ac02Deny = new AccessControl(ac02Grant);
	    ac02Grant.setGUID(new UUID().toString());
	    ac02Deny.setGrant(false);

	    ac03Grant = new AccessControl();
	    ac03Grant.setGUID(new UUID().toString());
	    ac03Grant.setSubject(new UUID().toString());
	    ac03Grant.setActionWithDefTarget(3, "esp.domain.somedomain2");
	    ac03Grant.setGrant(true);

	    ac03Deny = new AccessControl(ac03Grant);
	    ac03Grant.setGUID(new UUID().toString());
	    ac03Deny.setGrant(false);

	    ac04Grant = new AccessControl();
	    ac04Grant.setGUID(new UUID().toString());
	    ac04Grant.setSubject(new UUID().toString());
	    // The identity target GUID is random, so ac04 and ac05 differ in target as well as in
	    // subject.
	    ac04Grant.setIdentityTarget(6, new UUID().toString());
	    ac04Grant.setGrant(true);

	    ac04Deny = new AccessControl(ac04Grant);
	    ac04Grant.setGUID(new UUID().toString());
	    ac04Deny.setGrant(false);

	    ac05Grant = new AccessControl();
	    ac05Grant.setGUID(new UUID().toString());
	    ac05Grant.setSubject(new UUID().toString());
	    ac05Grant.setIdentityTarget(6, new UUID().toString());
	    ac05Grant.setGrant(true);

	    ac05Deny = new AccessControl(ac05Grant);
	    ac05Grant.setGUID(new UUID().toString());
	    ac05Deny.setGrant(false);

	    ac06Grant = new AccessControl();
	    ac06Grant.setGUID(new UUID().toString());
	    ac06Grant.setSubject(new UUID().toString());
	    // ac06 and ac07 share the relation definition name but still differ by target GUID and by
	    // subject.
	    ac06Grant.setNavigabilityToSourceTarget(5, "esp.relationdef.name1", new UUID().toString());
	    ac06Grant.setGrant(true);

	    ac06Deny = new AccessControl(ac06Grant);
	    ac06Grant.setGUID(new UUID().toString());
	    ac06Deny.setGrant(false);

	    ac07Grant = new AccessControl();
	    ac07Grant.setGUID(new UUID().toString());
	    ac07Grant.setSubject(new UUID().toString());
	    ac07Grant.setNavigabilityToSourceTarget(5, "esp.relationdef.name1", new UUID().toString());
	    ac07Grant.setGrant(true);

	    ac07Deny = new AccessControl(ac07Grant);
	    ac07Grant.setGUID(new UUID().toString());
	    ac07Deny.setGrant(false);

	    ac08Grant = new AccessControl();
	    ac08Grant.setGUID(new UUID().toString());
	    ac08Grant.setSubject(new UUID().toString());
	    ac08Grant.setNavigabilityToSourceTarget(5, "esp.relationdef.name2", new UUID().toString());
	    ac08Grant.setGrant(true);

	    ac08Deny = new AccessControl(ac08Grant);
	    ac08Grant.setGUID(new UUID().toString());
	    ac08Deny.setGrant(false);

	    ac09Grant = new AccessControl();
	    ac09Grant.setGUID(new UUID().toString());
	    ac09Grant.setSubject(new UUID().toString());
	    ac09Grant.setNavigabilityToSourceTarget(5, "esp.relationdef.name2", new UUID().toString());
	    ac09Grant.setGrant(true);

	    ac09Deny = new AccessControl(ac09Grant);
	    ac09Grant.setGUID(new UUID().toString());
	    ac09Deny.setGrant(false);

	    ac10Grant = new AccessControl();
	    ac10Grant.setGUID(new UUID().toString());
	    ac10Grant.setSubject(new UUID().toString());
	    // ac10 to ac13 reuse the relation names of ac06 to ac09 with a different setter; random
	    // subjects still keep them distinct.
	    ac10Grant.setNavigabilityToTargetTarget(5, "esp.relationdef.name1", new UUID().toString());
	    ac10Grant.setGrant(true);

	    ac10Deny = new AccessControl(ac10Grant);
	    ac10Grant.setGUID(new UUID().toString());
	    ac10Deny.setGrant(false);

	    ac11Grant = new AccessControl();
	    ac11Grant.setGUID(new UUID().toString());
	    ac11Grant.setSubject(new UUID().toString());
	    ac11Grant.setNavigabilityToTargetTarget(5, "esp.relationdef.name1", new UUID().toString());
	    ac11Grant.setGrant(true);

	    ac11Deny = new AccessControl(ac11Grant);
	    ac11Grant.setGUID(new UUID().toString());
	    ac11Deny.setGrant(false);

	    ac12Grant = new AccessControl();
	    ac12Grant.setGUID(new UUID().toString());
	    ac12Grant.setSubject(new UUID().toString());
	    ac12Grant.setNavigabilityToTargetTarget(5, "esp.relationdef.name2", new UUID().toString());
	    ac12Grant.setGrant(true);

	    ac12Deny = new AccessControl(ac12Grant);
	    ac12Grant.setGUID(new UUID().toString());
	    ac12Deny.setGrant(false);

	    ac13Grant = new AccessControl();
	    ac13Grant.setGUID(new UUID().toString());
	    ac13Grant.setSubject(new UUID().toString());
	    ac13Grant.setNavigabilityToTargetTarget(5, "esp.relationdef.name2", new UUID().toString());
	    ac13Grant.setGrant(true);

	    ac13Deny = new AccessControl(ac13Grant);
	    ac13Grant.setGUID(new UUID().toString());
	    ac13Deny.setGrant(false);

	    // grantable action targets
	    ac14Grant = new AccessControl();
	    ac14Grant.setGUID(new UUID().toString());
	    ac14Grant.setSubject(new UUID().toString());
	    ac14Grant.setGrantableActionTarget(12, 2);
	    ac14Grant.setGrant(true);

	    ac14Deny = new AccessControl(ac14Grant);
	    ac14Grant.setGUID(new UUID().toString());
	    ac14Deny.setGrant(false);

	    ac15Grant = new AccessControl();
	    ac15Grant.setGUID(new UUID().toString());
	    ac15Grant.setSubject(new UUID().toString());
	    ac15Grant.setGrantableActionWithDefTarget(12, 3, "esp.domain.somedomain1");
	    ac15Grant.setGrant(true);

	    ac15Deny = new AccessControl(ac15Grant);
	    ac15Grant.setGUID(new UUID().toString());
	    ac15Deny.setGrant(false);

	    ac16Grant = new AccessControl();
	    ac16Grant.setGUID(new UUID().toString());
	    ac16Grant.setSubject(new UUID().toString());
	    ac16Grant.setGrantableActionWithDefTarget(12, 3, "esp.domain.somedomain2");
	    ac16Grant.setGrant(true);

	    ac16Deny = new AccessControl(ac16Grant);
	    ac16Grant.setGUID(new UUID().toString());
	    ac16Deny.setGrant(false);

	    ac17Grant = new AccessControl();
	    ac17Grant.setGUID(new UUID().toString());
	    ac17Grant.setSubject(new UUID().toString());
	    ac17Grant.setGrantableActionIdentityTarget(12, 6, new UUID().toString());
	    ac17Grant.setGrant(true);

	    ac17Deny = new AccessControl(ac17Grant);
	    ac17Grant.setGUID(new UUID().toString());
	    ac17Deny.setGrant(false);

	    ac18Grant = new AccessControl();
	    ac18Grant.setGUID(new UUID().toString());
	    ac18Grant.setSubject(new UUID().toString());
	    ac18Grant.setGrantableActionIdentityTarget(12, 6, new UUID().toString());
	    ac18Grant.setGrant(true);

	    ac18Deny = new AccessControl(ac18Grant);
	    ac18Grant.setGUID(new UUID().toString());
	    ac18Deny.setGrant(false);

	    // just build these up once for convience.
	    //
	    userSpecificAccessControls = new HashMap<String,Set<AccessControl>>();
	    globalUserRoleAccessControls = new HashMap<String,Set<AccessControl>>();
	    userInGroupContextAccessControls = new HashMap<String,Set<AccessControl>>();
	    userInGroupContextRoleAccessControls = new HashMap<String,Set<AccessControl>>();
	    groupAccessControls = new HashMap<String,Set<AccessControl>>();
	    groupRoleAccessControls = new HashMap<String,Set<AccessControl>>();

	    // the strings are just identifiers and are opaque to the cascadeStrategy.
	    //
	    String guid01 = new UUID().toString();
		String guid02 = new UUID().toString();
		String guid03 = new UUID().toString();
		String guid04 = new UUID().toString();
		String guid05 = new UUID().toString();
		String guid06 = new UUID().toString();
	    String guid07 = new UUID().toString();
		String guid08 = new UUID().toString();
		String guid09 = new UUID().toString();
		String guid10 = new UUID().toString();
		String guid11 = new UUID().toString();
		String guid12 = new UUID().toString();

		// first add a mix of grant and deny permissions per entry. The grants and denys are for different permission entries so that
	    // it is harder to overlap.
	    //
	    Set<AccessControl> set01 = new HashSet<AccessControl>();
	    // No set holds both halves of a pair, so no duplicate falls within sets 01 to 06.
	    set01.add(ac01Grant);
	    set01.add(ac02Deny);
	    set01.add(ac03Grant);

	    Set<AccessControl> set02 = new HashSet<AccessControl>();
	    set02.add(ac04Deny);
	    set02.add(ac05Grant);
	    set02.add(ac06Deny);

	    Set<AccessControl> set03 = new HashSet<AccessControl>();
	    set03.add(ac07Grant);
	    set03.add(ac08Deny);
	    set03.add(ac09Grant);

	    Set<AccessControl> set04 = new HashSet<AccessControl>();
	    set04.add(ac10Deny);
	    set04.add(ac11Grant);
	    set04.add(ac12Deny);

	    Set<AccessControl> set05 = new HashSet<AccessControl>();
	    set05.add(ac13Grant);
	    set05.add(ac14Deny);
	    set05.add(ac15Grant);

	    Set<AccessControl> set06 = new HashSet<AccessControl>();
	    set06.add(ac16Deny);
	    set06.add(ac17Grant);
	    set06.add(ac18Deny);

	    // now add the opposite grant/deny of each entry above.
        //

	    Set<AccessControl> set07 = new HashSet<AccessControl>();
	    // Sets 07 to 12 hold the other half of each pair in sets 01 to 06. Sets 01 to 06 go to the
	    // three most specific maps and 07 to 12 to the three most general. As a result, every
	    // entry after index 17 duplicates one before it.
	    set07.add(ac01Deny);
	    set07.add(ac02Grant);
	    set07.add(ac03Deny);

	    Set<AccessControl> set08 = new HashSet<AccessControl>();
	    set08.add(ac04Grant);
	    set08.add(ac05Deny);
	    set08.add(ac06Grant);

	    Set<AccessControl> set09 = new HashSet<AccessControl>();
	    set09.add(ac07Deny);
	    set09.add(ac08Grant);
	    set09.add(ac09Deny);

	    Set<AccessControl> set10 = new HashSet<AccessControl>();
	    set10.add(ac10Grant);
	    set10.add(ac11Deny);
	    set10.add(ac12Grant);

	    Set<AccessControl> set11 = new HashSet<AccessControl>();
	    set11.add(ac13Deny);
	    set11.add(ac14Grant);
	    set11.add(ac15Deny);

	    Set<AccessControl> set12 = new HashSet<AccessControl>();
	    set12.add(ac16Grant);
	    set12.add(ac17Deny);
	    set12.add(ac18Grant);

	    // add each entry to the individual maps.
	    //
	    userSpecificAccessControls.put(guid01, set01);
	    userSpecificAccessControls.put(guid02, set02);

	    globalUserRoleAccessControls.put(guid03, set03);
	    globalUserRoleAccessControls.put(guid04, set04);

	    userInGroupContextAccessControls.put(guid05, set05);
	    userInGroupContextAccessControls.put(guid06, set06);

	    // This map is read only because the LDAP map is null.
	    userInGroupContextRoleAccessControls.put(guid07, set07);
	    userInGroupContextRoleAccessControls.put(guid08, set08);

	    groupAccessControls.put(guid09, set09);
	    groupAccessControls.put(guid10, set10);

	    groupRoleAccessControls.put(guid11, set11);
	    groupRoleAccessControls.put(guid12, set12);
    }

    /**
     * testGetUncascadedAccessControls()
     */
    public void testGetUncascadedAccessControls()
	{
    	 // Get the ACs used to test.
    	 //
    	List<AccessControl> acs = cascadeStrategy.getUncascadedAccessControls(userSpecificAccessControls,globalUserRoleAccessControls,
    			userInGroupContextAccessControls,userInGroupContextRoleAccessControls,groupAccessControls,groupRoleAccessControls,ldapRoleUnionAccessControls);

		// expecting to get 36  items total (note: 12 entries with 3 itmes per).
    	 assertTrue(acs.size() == 36);


    	 // pull out the items in the following order and validate.
	     //

    	 // user specific entries are indices 0-5.
	     validateMapInList(userSpecificAccessControls,acs,0,5);

   	     // global user role entries are indices 6-11.
	     validateMapInList(globalUserRoleAccessControls,acs,6,11);

	     // user in group context entries are indices 12-17.
	     validateMapInList(userInGroupContextAccessControls,acs,12,17);

	     // user in group context role entries are indices 18-23.
	     validateMapInList(userInGroupContextRoleAccessControls,acs,18,23);

 	     // user in groups entries are indices 24-29.
	     validateMapInList(groupAccessControls,acs,24,29);

	     // global group role entries are indices 30-35.
	     validateMapInList(groupRoleAccessControls,acs,30,35);
	 }

    /**
     * Culling keeps the first of each duplicate pair, so the 18 entries from the three most
     * general maps are removed. The survivors keep indices 0 to 17 in their original order, since
     * every removal lies after them.
     */
    public void testGetCascadedAccessControls()
    {
    	 // Get the ACs used to test.
   	     //
   	    List<AccessControl> acs = cascadeStrategy.getCascadedAccessControls(userSpecificAccessControls,globalUserRoleAccessControls,
   			userInGroupContextAccessControls,userInGroupContextRoleAccessControls,groupAccessControls,groupRoleAccessControls,ldapRoleUnionAccessControls);


   		// expecting to get 18 items total (note: 6 entries with 3 items per).
    	 assertTrue(acs.size() == 18);

    	 // pull out the items in the following order and validate.
	     //
	     // user specific entries are indices 0-5.
	     validateMapInList(userSpecificAccessControls,acs,0,5);

   	     // global user role entries are indices 6-11.
	     validateMapInList(globalUserRoleAccessControls,acs,6,11);

	     // user in group context entries are indices 12-17.
	     validateMapInList(userInGroupContextAccessControls,acs,12,17);
    }



	/**
	 * Checks that every Set item in the map is found in the list within the given index range.
	 *
	 * @param map the map to use as the source.
	 * @param list the list to validate against
	 * @param startIndex the starting index to search from.
	 * @param endIndex the index to end search on. Search inclusive.
	 */
    private void validateMapInList(Map<String, Set<AccessControl>> map, List<AccessControl> list, int startIndex, int endIndex)
	{
    	// Order within a map follows HashMap and HashSet iteration, so each map's entries are
    	// looked for anywhere inside its block rather than at fixed indices.
    	Set<String> keySet = map.keySet();
    	for(String key : keySet)
		{
			Set<AccessControl> set = map.get(key);
    		for(AccessControl ac : set)
    		{
    			boolean found = false;

				// endIndex is inclusive, so 0 to 5 covers six positions. An index past the list's
				// end throws IndexOutOfBoundsException.
				for(int x = startIndex; x <= endIndex; x++)
    			{
					// Matching here relies on AccessControl.equals, not on isDuplicate.
					if(list.get(x).equals(ac))
    				{
    					found = true;
    					break;
    				}
    			}
				// Only presence inside the range is checked, not the exact index.
				assertTrue(found);
    		}
    	}
	}
}
