/*
 * Checks that RepositoryInfo.setRuid accepts a UUID string and rejects other text with
 * IllegalQuerySyntaxException, and that equals and hashCode depend on the ruid alone. The equal
 * cases share one UUID while other fields differ. The unequal cases use two separately constructed
 * UUIDs while the other fields are filled from shared values.
 */
package dalveza.esp.dto;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

public class RepositoryInfoTest extends EspTestCase {

	public void testSetLegalRuid() {
		RepositoryInfo rep = new RepositoryInfo();
		
		try {
			// A string from UUID.toString is expected to pass UUID.isValidUUID, so any exception
			// here is reported as a failure.
			rep.setRuid(new UUID().toString());
		} catch (IllegalQuerySyntaxException e) {
			fail("Couldn't set legal Ruid to a RepositoryInfo.");
		}
	}
	
	public void testSetIllegalRuid() {
		RepositoryInfo rep = new RepositoryInfo();
		
		try {
			// The setter throws before assigning, so the instance keeps a null ruid after this
			// call.
			rep.setRuid("this should throw a fault");
		} catch (IllegalQuerySyntaxException e) {
			return;
		}
		fail("Was able to set a malformatted Ruid to a RepositoryInfo.");
	}
	
	public void testEquals() {
		UUID ruid = new UUID();
		RepositoryInfo rep1 = new RepositoryInfo();
		RepositoryInfo rep2 = new RepositoryInfo();
		
		try {
			rep1.setRuid(ruid.toString());
			rep2.setRuid(ruid.toString());
		} catch (IllegalQuerySyntaxException e) {
			fail("Couldn't set legit Ruids.");
		}
		// The types differ, yet equals compares only the ruid, so the instances must still be
		// equal both ways.
		rep1.setType("foo");
		rep2.setType("bar");
		
		assertTrue("RepositoryInfos were expected to be equal but are not.", rep1.equals( rep2 ));
		assertTrue("RepositoryInfos were expected to be equal but are not.", rep2.equals( rep1 ));
	}
	
	public void testNotEquals() {
		UUID ruid1 = new UUID();
		UUID ruid2 = new UUID();
		RepositoryInfo rep1 = new RepositoryInfo();
		RepositoryInfo rep2 = new RepositoryInfo();
		String schemes = "foo";
		String type = "bar";
		String displayName = "baz";
		Boolean isReadOnly = new Boolean(true);
		
		try {
			rep1.setRuid(ruid1.toString());
			rep2.setRuid(ruid2.toString());
		} catch (IllegalQuerySyntaxException e) {
			fail("Couldn't set legit Ruids.");
		}
		// The remaining fields are filled from shared values; equals ignores them, so the outcome
		// rests on the two ruids.
		rep1.setType(type);
		rep2.setType(type);
		rep1.setSchemes(schemes);
		rep2.setSchemes(schemes);
		rep1.setIsReadOnly(isReadOnly);
		rep2.setIsReadOnly(isReadOnly);
		rep1.setDisplayName(displayName);
		rep2.setIsReadOnly(isReadOnly);
		
		assertFalse("RepositoryInfos were not expected to be equal but are.", rep1.equals( rep2 ));
		assertFalse("RepositoryInfos were not expected to be equal but are.", rep2.equals( rep1 ));
	}
	
	public void testEqualHashcodes() {
		UUID ruid = new UUID();
		RepositoryInfo rep1 = new RepositoryInfo();
		RepositoryInfo rep2 = new RepositoryInfo();
		
		try {
			rep1.setRuid(ruid.toString());
			rep2.setRuid(ruid.toString());
		} catch (IllegalQuerySyntaxException e) {
			fail("Couldn't set legit Ruids.");
		}
		rep1.setType("foo");
		rep2.setType("bar");
		// With a ruid set, hashCode is 37 * 17 + ruid.hashCode(), that is 629 plus the string
		// hash, so equal ruids give equal codes whatever the type.
		int hashCodeRep1 = rep1.hashCode();
		int hashCodeRep2 = rep2.hashCode();
		assertTrue("RepositoryInfo hashcodes were expected to be equal but are not.", hashCodeRep1 == hashCodeRep2);
	}
	
	public void testNotEqualHashcodes() {
		UUID ruid1 = new UUID();
		UUID ruid2 = new UUID();
		RepositoryInfo rep1 = new RepositoryInfo();
		RepositoryInfo rep2 = new RepositoryInfo();
		String schemes = "foo";
		String type = "bar";
		String displayName = "baz";
		Boolean isReadOnly = new Boolean(true);
		
		try {
			rep1.setRuid(ruid1.toString());
			rep2.setRuid(ruid2.toString());
		} catch (IllegalQuerySyntaxException e) {
			fail("Couldn't set legit Ruids.");
		}
		rep1.setType(type);
		rep2.setType(type);
		rep1.setSchemes(schemes);
		rep2.setSchemes(schemes);
		rep1.setIsReadOnly(isReadOnly);
		rep2.setIsReadOnly(isReadOnly);
		rep1.setDisplayName(displayName);
		rep2.setIsReadOnly(isReadOnly);
		
		// Different ruid strings give 629 plus different string hashes, and the assertion requires
		// the two results to differ.
		int hashCodeRep1 = rep1.hashCode();
		int hashCodeRep2 = rep2.hashCode();
		assertFalse("RepositoryInfos hashcodes were not expected to be equal but are.", hashCodeRep1 == hashCodeRep2);
	}
}
