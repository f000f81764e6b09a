package dalveza.esp.core.manager;

import dalveza.esp.db.exception.ChangeNumberOverflowException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Change;
import dalveza.esp.util.EspTestCase;

public class ChangesManagerTest extends EspTestCase {

	private static final String TEST_GUID = "cafebabe-cafe-babe-cafe-babecafebabe";

	public void testCreateChange_simple() {
		ChangesManager changesManager = null;
		try {
			changesManager = new ChangesManager(true);
		} catch (PersistenceException e1) {
			fail();
		}
		Change change = new Change();
		change.setChangeType("ADD");
		change.setEntityDefName("dummy.defname");
		change.setEntityGuid(TEST_GUID);
		change.setEntityVersion(1);
		try {
			changesManager.createChange(change);
		} catch (PersistenceException e) {
			fail();
		}
	
		// the changed item should not be visible until we commit
		ChangelistTransactionOptions cto = new ChangelistTransactionOptions();
		// createChange fills in the change number on the object passed to it; a pivot one below
		// that number lets the new change itself come back from the query.
		cto.setPivotChangeNumber(change.getChangeNumber() - 1);
		Change[] results = null;
		try {
			results = changesManager.query(cto);
		} catch (PersistenceException e) {
			fail();
		}
		// Uncommitted changes stay out of query results, even from the same manager that created
		// them.
		assertTrue(results.length == 0);
		
		// Commit
		try {
			changesManager.commit();
		} catch (PersistenceException e) {
			fail();
		}

		// Now the change should be visible
		try {
			results = changesManager.query(cto);
		} catch (PersistenceException e) {
			fail();
		}
		assertTrue(results.length == 1);
		assertTrue(results[0].getEntityGuid().equals(TEST_GUID));
	}

	public void testQuery_ordering() {
		ChangesManager changesManager = null;
		try {
			changesManager = new ChangesManager(true);
		} catch (PersistenceException e1) {
			fail();
		}
		Change change1 = new Change();
		change1.setChangeType("ADD");
		change1.setEntityDefName("dummy.defname");
		change1.setEntityGuid(TEST_GUID);
		change1.setEntityVersion(1);
		Change change2 = new Change(change1);
		change2.setEntityVersion(2);
		try {
			changesManager.createChange(change1);
			changesManager.createChange(change2);
		} catch (PersistenceException e) {
			fail();
		}
	
		// the changed item should not be visible until we commit
		ChangelistTransactionOptions cto = new ChangelistTransactionOptions();
		cto.setPivotChangeNumber(change1.getChangeNumber() - 1);
		Change[] results = null;
		try {
			results = changesManager.query(cto);
		} catch (PersistenceException e) {
			fail();
		}
		assertTrue(results.length == 0);
		
		// Commit
		try {
			changesManager.commit();
		} catch (PersistenceException e) {
			fail();
		}

		// Now the changes should be visible: remember change are reverse-ordered
		try {
			results = changesManager.query(cto);
		} catch (PersistenceException e) {
			fail();
		}
		assertTrue(results.length == 2);
		// Query returns the newest change first, so change2, created second, comes before change1.
		// The copy differs only in version, so equals tells the two apart.
		assertTrue(results[0].equals(change2));
		assertTrue(results[1].equals(change1));
	}

	public void testRollback() {
		ChangesManager changesManager = null;
		try {
			changesManager = new ChangesManager(true);
		} catch (PersistenceException e1) {
			fail();
		}
		Change change1 = new Change();
		change1.setChangeType("ADD");
		change1.setEntityDefName("dummy.defname");
		change1.setEntityGuid(TEST_GUID);
		change1.setEntityVersion(1);
		Change change2 = new Change(change1);
		change2.setEntityVersion(2);
		try {
			changesManager.createChange(change1);
		} catch (PersistenceException e) {
			fail();
		}
	
		// roll back
		changesManager.rollback();
		
		// create a change, just so we can have something to put in the changelist
		try {
			changesManager.createChange(change2);
		} catch (PersistenceException e) {
			fail();
		}
		
		
		ChangelistTransactionOptions cto = new ChangelistTransactionOptions();
		// change1 was rolled back but still carries the number it was given; a pivot built from it
		// must still take in change2, while change1 must not appear.
		cto.setPivotChangeNumber(change1.getChangeNumber() - 1);
		Change[] results = null;
		try {
			results = changesManager.query(cto);
		} catch (PersistenceException e) {
			fail();
		}
		assertTrue(results.length == 0);
		
		// Commit
		try {
			changesManager.commit();
		} catch (PersistenceException e) {
			fail();
		}

		// Now only the second change should be visible
		try {
			results = changesManager.query(cto);
		} catch (PersistenceException e) {
			fail();
		}
		assertTrue(results.length == 1);
		assertTrue(results[0].equals(change2));
	}
	
	public void testGetChangelistStatistics() {
		ChangesManager changesManager = null;
		try {
			changesManager = new ChangesManager(true);
		} catch (PersistenceException e1) {
			fail();
		}
		
		// this just queries for high water mark: should return a 2-item array
		Integer[] stats1 = changesManager.getChangelistStatistics();
		assertTrue(stats1.length == 2);
		
		Change change1 = new Change();
		change1.setChangeType("ADD");
		change1.setEntityDefName("dummy.defname");
		change1.setEntityGuid(TEST_GUID);
		change1.setEntityVersion(1);
		Change change2 = new Change(change1);
		change2.setEntityVersion(2);
		try {
			changesManager.createChange(change1);
			changesManager.createChange(change2);
		} catch (PersistenceException e) {
			fail();
		}
	
		// we should not see any new stats here
		Integer[] stats2 = changesManager.getChangelistStatistics();
		assertTrue(stats2.length == 2);
		// Uncommitted creates must not move either statistic.
		assertEquals(stats1[0], stats2[0]);
		assertEquals(stats1[1], stats2[1]);
		
		// Commit
		try {
			changesManager.commit();
		} catch (PersistenceException e) {
			fail();
		}

		// new stats should be visible
		Integer[] stats3 = changesManager.getChangelistStatistics();
		assertTrue(stats3.length == 2);
		// Slot 0 is the number of committed changes and slot 1 is the high water mark, the number
		// of the newest change; two commits from a count of 5 give 7.
		assertTrue(stats3[0] == (stats1[0] + 2));
		assertEquals(change2.getChangeNumber(), stats3[1]);
	}

	public void testInvalidate() {
		ChangesManager changesManager = null;
		try {
			changesManager = new ChangesManager(true);
		} catch (PersistenceException e1) {
			fail();
		}
		
		// invalidating should clear the changelist statistics
		try {
			changesManager.invalidate();
		} catch (PersistenceException e2) {
			fail();
		}
		Integer[] stats1 = changesManager.getChangelistStatistics();
		assertTrue(stats1.length == 2);
		assertTrue(stats1[0] == 0);
		assertTrue(stats1[1] == 0);
		
		Change change = new Change();
		change.setChangeType("ADD");
		change.setEntityDefName("dummy.defname");
		change.setEntityGuid(TEST_GUID);
		change.setEntityVersion(1);
		try {
			changesManager.createChange(change);
		} catch (PersistenceException e) {
			fail();
		}
		// change numbering should restart at 1
		assertTrue(change.getChangeNumber() == 1);
		
		// Commit
		try {
			changesManager.commit();
		} catch (PersistenceException e) {
			fail();
		}

	}

	public void testDeleteChanges_lastNChanges() {
		ChangesManager changesManager = null;
		try {
			changesManager = new ChangesManager(true);
		} catch (PersistenceException e1) {
			fail();
		}
		
		// this just queries for high water mark: should return a 2-item array
		Integer[] stats1 = changesManager.getChangelistStatistics();
		assertTrue(stats1.length == 2);
		
		Change change1 = new Change();
		change1.setChangeType("ADD");
		change1.setEntityDefName("dummy.defname");
		change1.setEntityGuid(TEST_GUID);
		change1.setEntityVersion(1);
		Change change2 = new Change(change1);
		change2.setEntityVersion(2);
		try {
			changesManager.createChange(change1);
			changesManager.createChange(change2);
		} catch (PersistenceException e) {
			fail();
		}
	
		// we should not see any new stats here
		Integer[] stats2 = changesManager.getChangelistStatistics();
		assertTrue(stats2.length == 2);
		assertEquals(stats1[0], stats2[0]);
		assertEquals(stats1[1], stats2[1]);
		
		// Commit
		try {
			changesManager.commit();
		} catch (PersistenceException e) {
			fail();
		}
		
		// new stats should be visible
		Integer[] stats3 = changesManager.getChangelistStatistics();
		assertTrue(stats3.length == 2);
		assertTrue(stats3[0] == (stats1[0] + 2));
		assertEquals(change2.getChangeNumber(), stats3[1]);
		
		// delete changes
		ChangelistTransactionOptions cto = new ChangelistTransactionOptions();
		cto.setPivotLastNChanges(1);
		try {
			changesManager.deleteChanges(cto);
		} catch (PersistenceException e) {
			fail();
		}

		// we should see the first change has been deleted, and the high water mark remains at the second change's number
		stats3 = changesManager.getChangelistStatistics();
		assertTrue(stats3.length == 2);
		// The count is checked as an absolute 1, not relative to stats1, so keeping the last N
		// changes must delete every older row, including any that were there before this test.
		assertTrue(stats3[0] == 1);
		assertEquals(change2.getChangeNumber(), stats3[1]);
		
		// now let's delete the second change too
		cto = new ChangelistTransactionOptions();
		// Zero keeps nothing, and afterwards both the count and the high water mark drop to 0,
		// unlike the partial delete above, which keeps the mark.
		cto.setPivotLastNChanges(0);
		try {
			changesManager.deleteChanges(cto);
		} catch (PersistenceException e) {
			fail();
		}

		// we should now see the table be totally cleared out
		stats3 = changesManager.getChangelistStatistics();
		assertTrue(stats3.length == 2);
		assertTrue(stats3[0] == 0);
		assertTrue(stats3[1] == 0);
	}

	public void testChangeNumberOverflow() {
		
		// get a ChangesManager whose change numbers start at the overflow limit
		ChangesManager changesManager = null;
		try {
			// The test depends on this starting value leaving room for exactly one more change
			// number, so the first create succeeds and the second overflows.
			changesManager = new ChangesManager(true, Integer.valueOf(2147482645));
		} catch (PersistenceException e1) {
			fail();
		}
		
		// this just queries for high water mark: should return a 2-item array
		Integer[] stats1 = changesManager.getChangelistStatistics();
		assertTrue(stats1.length == 2);
		
		Change change1 = new Change();
		change1.setChangeType("ADD");
		change1.setEntityDefName("dummy.defname");
		change1.setEntityGuid(TEST_GUID);
		change1.setEntityVersion(1);
		Change change2 = new Change(change1);
		change2.setEntityVersion(2);
		Change change3 = new Change(change1);
		change3.setEntityVersion(3);

		// first change should be created without exception
		try {
			changesManager.createChange(change1);
		} catch (PersistenceException e) {
			fail();
		}
	
		boolean gotException = false;
		
		// second change should throw an exception
		try {
			changesManager.createChange(change2);
		} catch (ChangeNumberOverflowException e) {
			gotException = true;
		}
		
		if (!gotException) { fail(); }
		
		gotException = false;
		
		// third change should also throw an exception
		try {
			// A failed create must leave the manager at its limit, so a later create overflows
			// again rather than wrapping round or restarting.
			changesManager.createChange(change3);
		} catch (ChangeNumberOverflowException e) {
			gotException = true;
		}
		
		if (!gotException) { fail(); }
	}	
}
