/*
 * Holds fixtures for AclProducer.makeACLsForPermission tests: a permission-set subject GUID, three
 * permission names, and sets of definition names filled in static initializers.
 */
package dalveza.esp.core.manager;

import java.util.Collection;
import java.util.HashSet;

import junit.framework.TestCase;

public class AclProducerTest extends TestCase {

	final String MOCK_PERMSET_GUID_FIXTURE			  = "E4861B78-14DE-86E8-3946-B3A20E930C5F";
	
	final String TESTPERM_CREATE_TEST_ANYTYPE			= "test.permissions.canCreateTestAnytype";
	final String TESTPERM_MODIFY_TEST_ANYTYPE_ATTRS	= "test.permissions.canModifyTestAnytypeAttrs";
	final String TESTPERM_CREATEDELETE_TESTDOMAIN_ENTITY = "test.permissions.canCreateOrDeleteAnyTestDomainEntity";

	public void testMakeACLsForPermission_singleEntry() {
	}

	/*
	 * Test conditions for multiple ACLs for one permission
	 */

	static Collection<String> TEST_ANYTYPE_ATTRDEFNAMES = new HashSet<String>();
	
	static {
		// Static blocks run in textual order, so these six names are added before the block below
		// runs.
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.integer");
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.string");
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.blob");
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.timestamp");
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.float");
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype.boolean");
	}
	
	static Collection<String> TEST_ENTITYDEFNAMES = new HashSet<String>();
	
	static {
		// Each add targets TEST_ANYTYPE_ATTRDEFNAMES. Because it is a HashSet, the six identical
		// adds leave one "test.anytype" entry, seven in total.
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype");
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype");
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype");
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype");
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype");
		TEST_ANYTYPE_ATTRDEFNAMES.add("test.anytype");
	}
	
	public void testMakeACLsForPermission_multipleAttributeControls() {
	}
	
	public void TBD_testMakeACLsForPermission_multipleEntityAddDeleteControls() {
		
	}
}
