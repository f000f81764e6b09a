/*
 * Checks StandardPermsCascadeStrategy.getCascadedPermissions on every pairing of a child list and
 * a parent list. Each list joins one of three defaults (none, grant-all, deny-all) with one of
 * four p1–p4 sets (empty, all true, all false, alternating). setUp builds the shared fixtures,
 * each test joins a default list and a set with combineLists, and assertPermListsEqual sorts the
 * output and the expected list by name before comparing them. The expectations require that a
 * child declaring a default keeps only its own default and entries. A child without one inherits
 * the parent's default and entries, and its own entries replace the parent's entries of the same
 * name. Entries that restate the effective default are expected to disappear, while with no
 * default anywhere every entry stays.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.Attribute;
import dalveza.esp.util.EspTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StandardPermsCascadeStrategyTest extends EspTestCase {
	
	/**
	 * The strategy under test, built in setUp with its no-argument constructor; each test calls
	 * getCascadedPermissions on it exactly once.
	 */
	StandardPermsCascadeStrategy cascadeStrategy;

	/**
	 * Four permission sets keyed p1 to p4 that differ only in the boolean strings they hold.
	 * Values mix letter case, for example "tRUe", and the expectations treat each one as its
	 * boolean, so the strategy must read them regardless of case for the tests to pass.
	 */
	List<Attribute> permListEmptyset;
	List<Attribute> permListTrueset;
	List<Attribute> permListFalseset;
	List<Attribute> permListMixedset;
	
	/**
	 * Default-permission prefixes. permNodefault is empty, so combining it adds nothing. permGrant
	 * and permDeny each hold the single esp.permset.default-permission attribute that sets the
	 * list's default.
	 */
	List<Attribute> permNodefault;
	List<Attribute> permGrant;
	List<Attribute> permDeny;
	
	/**
	 * Expected permission entries, each combined with one default prefix to form the full expected
	 * output; they reuse the exact name and value strings of the input sets.
	 */
	List<Attribute> resultListEmpty;
	List<Attribute> resultListAllTrue;
	List<Attribute> resultListAllFalse;
	List<Attribute> resultListEvenTrueOddFalse;
	List<Attribute> resultListEvenFalseOddTrue;
	/**
	 * resultListOddTrue and resultListEvenFalse are two-entry subsets of permListMixedset. OddTrue
	 * keeps its true p1 and p3, and EvenFalse keeps its false p2 and p4; they are what remains
	 * once a deny-all or grant-all default removes the entries that match it.
	 */
	List<Attribute> resultListOddTrue;
	List<Attribute> resultListOddFalse;
	List<Attribute> resultListEvenTrue;
	List<Attribute> resultListEvenFalse;

	/**
	 * Each call builds every fixture as a new ArrayList. combineLists copies the fixtures again
	 * before they reach the strategy, so the strategy is never handed a fixture list object
	 * itself.
	 */
	public void setUp() {
		cascadeStrategy = new StandardPermsCascadeStrategy();
		
		permNodefault = new ArrayList<Attribute>();
		
		permGrant = new ArrayList<Attribute>();
		// The mixed-case value is kept as written; every grant-all expectation below only holds if
		// the strategy recognises it regardless of case.
		permGrant.add(new Attribute("esp.permset.default-permission", "gRaNt-aLl"));
		
		permDeny = new ArrayList<Attribute>();
		// Same as the grant value: the deny-all expectations rely on this mixed-case string being
		// recognised as deny-all.
		permDeny.add(new Attribute("esp.permset.default-permission", "DeNy-AlL"));
		
		permListEmptyset = new ArrayList<Attribute>();
		
		// All four names set to true, each spelt with different casing.
		permListTrueset = new ArrayList<Attribute>();
		permListTrueset.add(new Attribute("p1", "true"));
		permListTrueset.add(new Attribute("p2", "tRUe"));
		permListTrueset.add(new Attribute("p3", "TruE"));
		permListTrueset.add(new Attribute("p4", "TRUE"));
		
		// All four names set to false, each spelt with different casing.
		permListFalseset = new ArrayList<Attribute>();
		permListFalseset.add(new Attribute("p1", "false"));
		permListFalseset.add(new Attribute("p2", "fALse"));
		permListFalseset.add(new Attribute("p3", "falSE"));
		permListFalseset.add(new Attribute("p4", "FALSE"));
		
		// Alternates by name: p1 and p3 are true and p2 and p4 are false, each with its own
		// casing. The odd/even result lists below are built from these exact strings.
		permListMixedset = new ArrayList<Attribute>();
		permListMixedset.add(new Attribute("p1", "TRue"));
		permListMixedset.add(new Attribute("p2", "FAlse"));
		permListMixedset.add(new Attribute("p3", "trUE"));
		permListMixedset.add(new Attribute("p4", "faLSE"));

		// Used where the expected output holds at most the default attribute and no permission
		// entries.
		resultListEmpty = new ArrayList<Attribute>();
		
		// Same pairs as permListTrueset, expected wherever all four true entries survive the
		// cascade.
		resultListAllTrue = new ArrayList<Attribute>();
		resultListAllTrue.add(new Attribute("p1", "true"));
		resultListAllTrue.add(new Attribute("p2", "tRUe"));
		resultListAllTrue.add(new Attribute("p3", "TruE"));
		resultListAllTrue.add(new Attribute("p4", "TRUE"));
		
		// Same pairs as permListFalseset, expected wherever all four false entries survive the
		// cascade.
		resultListAllFalse = new ArrayList<Attribute>();
		resultListAllFalse.add(new Attribute("p1", "false"));
		resultListAllFalse.add(new Attribute("p2", "fALse"));
		resultListAllFalse.add(new Attribute("p3", "falSE"));
		resultListAllFalse.add(new Attribute("p4", "FALSE"));
		
		// p1 and p3 false, p2 and p4 true, which is the inverse of permListMixedset's pattern.
		resultListEvenTrueOddFalse = new ArrayList<Attribute>();
		resultListEvenTrueOddFalse.add(new Attribute("p1", "FAlse"));
		resultListEvenTrueOddFalse.add(new Attribute("p2", "TRue"));
		resultListEvenTrueOddFalse.add(new Attribute("p3", "faLSE"));
		resultListEvenTrueOddFalse.add(new Attribute("p4", "trUE"));
		
		// Same pairs as permListMixedset, expected whenever the mixed set passes through
		// unfiltered because no default applies to it.
		resultListEvenFalseOddTrue = new ArrayList<Attribute>();
		resultListEvenFalseOddTrue.add(new Attribute("p1", "TRue"));
		resultListEvenFalseOddTrue.add(new Attribute("p2", "FAlse"));
		resultListEvenFalseOddTrue.add(new Attribute("p3", "trUE"));
		resultListEvenFalseOddTrue.add(new Attribute("p4", "faLSE"));
		
		resultListOddTrue = new ArrayList<Attribute>();
		resultListOddTrue.add(new Attribute("p1", "TRue"));
		resultListOddTrue.add(new Attribute("p3", "trUE"));
		
		resultListOddFalse = new ArrayList<Attribute>();
		resultListOddFalse.add(new Attribute("p1", "FAlse"));
		resultListOddFalse.add(new Attribute("p3", "faLSE"));
		
		resultListEvenTrue = new ArrayList<Attribute>();
		resultListEvenTrue.add(new Attribute("p2", "TRue"));
		resultListEvenTrue.add(new Attribute("p4", "trUE"));
		
		resultListEvenFalse = new ArrayList<Attribute>();
		resultListEvenFalse.add(new Attribute("p2", "FAlse"));
		resultListEvenFalse.add(new Attribute("p4", "faLSE"));
		
	}
	
	/**
	 * Both lists carry an esp.permset.name attribute with different values and otherwise identical
	 * false entries, including a repeated p1. The test asserts only that neither name attribute
	 * appears in the output, matched through List.contains and Attribute.equals.
	 */
	public void testPermsetNameStripped() {
		Attribute permsetName1Attr = new Attribute("esp.permset.name", "bob");
		Attribute permsetName2Attr = new Attribute("esp.permset.name", "dave");
		
		List<Attribute> list1  = new ArrayList<Attribute>();     
		list1.add(permsetName1Attr);
		list1.add(new Attribute("p1", "false"));
		list1.add(new Attribute("p1", "false"));
		list1.add(new Attribute("p2", "fALse"));
		list1.add(new Attribute("p3", "falSE"));
		list1.add(new Attribute("p4", "FALSE"));

		List<Attribute> list2 = new ArrayList<Attribute>();   
		list2.add(permsetName2Attr);
		list2.add(new Attribute("p1", "false"));
		list2.add(new Attribute("p1", "false"));
		list2.add(new Attribute("p2", "fALse"));
		list2.add(new Attribute("p3", "falSE"));
		list2.add(new Attribute("p4", "FALSE"));
		
		// These checks show contains does find each name attribute in its input list, so the later
		// assertFalse checks cannot pass just because the lookup never matches.
		assertTrue(list1.contains(permsetName1Attr));
		assertTrue(list2.contains(permsetName2Attr));

		// Neither list carries a default-permission attribute, so this call goes through the
		// no-default case.
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(list1, list2, null, null, null, null,null);
		
		assertFalse(result.contains(permsetName1Attr));
		assertFalse(result.contains(permsetName2Attr));
	}
	
	/**
	 * Tests are named test<child>_<parent>, and the child list is always the first argument to
	 * getCascadedPermissions. With no default and no entries on either side, the expected output
	 * is an empty list.
	 */
	public void testNodefaultEmptyset_NodefaultEmptyset() {								
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);			
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		
		// assertNotNull runs first so a null result fails as an assertion rather than as a
		// NullPointerException inside sortPermList.
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permNodefault, resultListEmpty));
	}

	/**
	 * An empty child with no default takes the parent's entries unchanged: p1 to p4 all true, and
	 * since no default exists none of them is dropped.
	 */
	public void testNodefaultEmptyset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permNodefault, resultListAllTrue));
	}
	
	/**
	 * As with the true set, the parent's four false entries pass straight through because there is
	 * no default to compare them with.
	 */
	public void testNodefaultEmptyset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permNodefault, resultListAllFalse));
	}

	/**
	 * Both the true and the false entries of the parent's mixed set survive, giving exactly
	 * permListMixedset's pairs.
	 */
	public void testNodefaultEmptyset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permNodefault, resultListEvenFalseOddTrue));
	}

	/**
	 * The child has no default, so it inherits the parent's grant-all attribute; the expected
	 * output is that single attribute with no entries.
	 */
	public void testNodefaultEmptyset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	/**
	 * The inherited grant-all comes with the parent's four true entries. Each true entry restates
	 * grant-all, so all four are expected to be removed, leaving only the default attribute.
	 */
	public void testNodefaultEmptyset_GrantTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}
	
	/**
	 * Under the inherited grant-all, false entries differ from the default, so all four stay
	 * beside the grant attribute.
	 */
	public void testNodefaultEmptyset_GrantFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}

	/**
	 * Trace: the parent's mixed set gives p1 true, p2 false, p3 true and p4 false. Grant-all
	 * removes p1 and p3, leaving resultListEvenFalse.
	 */
	public void testNodefaultEmptyset_GrantMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}


	/**
	 * The inherited deny-all attribute alone is expected, since neither side has entries.
	 */
	public void testNodefaultEmptyset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	/**
	 * Mirror of the grant case: under an inherited deny-all, true entries differ from the default
	 * and all four are kept.
	 */
	public void testNodefaultEmptyset_DenyTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}
	
	/**
	 * False entries restate deny-all, so all four go and only the deny attribute remains.
	 */
	public void testNodefaultEmptyset_DenyFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	/**
	 * Trace: deny-all removes the false p2 and p4 and keeps the true p1 and p3, giving
	 * resultListOddTrue.
	 */
	public void testNodefaultEmptyset_DenyMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}
	
	/**
	 * With no default on either side, a non-empty child comes back as it is; the parent has no
	 * entries to add.
	 */
	public void testNodefaultTrueset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permNodefault, resultListAllTrue));
	}

	/**
	 * Identical true sets on both sides must still produce one entry per name, so the output has
	 * four entries, not eight.
	 */
	public void testNodefaultTrueset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permNodefault, resultListAllTrue));
	}

	/**
	 * Name collision: the child has p1 to p4 true and the parent has them false. The child's
	 * values are expected to win for every name.
	 */
	public void testNodefaultTrueset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permNodefault, resultListAllTrue));
	}

	/**
	 * The parent's mixed set would make p2 and p4 false, but the child's true entries replace all
	 * four names.
	 */
	public void testNodefaultTrueset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permNodefault, resultListAllTrue));
	}
	
	/**
	 * The child has no default, so grant-all comes from the parent; the child's true entries then
	 * restate it and are all dropped.
	 */
	public void testNodefaultTrueset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	/**
	 * Both sides' true entries are redundant under the inherited grant-all, so only the grant
	 * attribute is expected.
	 */
	public void testNodefaultTrueset_GrantTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}
	
	/**
	 * Each name ends up true from the child, which restates the inherited grant-all, so no entry
	 * is expected. None of the parent's false entries survive behind the child's overrides.
	 */
	public void testNodefaultTrueset_GrantFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	/**
	 * The parent's false p2 and p4 would survive grant-all on their own, but the child's true
	 * values replace them, so the output is empty.
	 */
	public void testNodefaultTrueset_GrantMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}


	/**
	 * The inherited deny-all keeps the child's true entries because they differ from the default.
	 */
	public void testNodefaultTrueset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}

	/**
	 * True entries on both sides collapse to one per name, and under deny-all all four remain.
	 */
	public void testNodefaultTrueset_DenyTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}
	
	/**
	 * The child's true values replace the parent's false ones, so under deny-all all four remain
	 * instead of being filtered away.
	 */
	public void testNodefaultTrueset_DenyFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}

	/**
	 * The child's true values replace the mixed parent entries, so all four names come out true
	 * under the inherited deny-all.
	 */
	public void testNodefaultTrueset_DenyMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}
	
	/**
	 * A child with no default and all-false entries passes through unchanged when the parent has
	 * nothing to contribute.
	 */
	public void testNodefaultFalseset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permNodefault, resultListAllFalse));
	}

	/**
	 * The child's false values override the parent's true values name by name.
	 */
	public void testNodefaultFalseset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permNodefault, resultListAllFalse));
	}

	/**
	 * Duplicate false sets collapse to a single entry per name.
	 */
	public void testNodefaultFalseset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permNodefault, resultListAllFalse));
	}

	/**
	 * The parent's true p1 and p3 are replaced by the child's false ones, so the output is all
	 * false.
	 */
	public void testNodefaultFalseset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permNodefault, resultListAllFalse));
	}
	
	/**
	 * Grant-all comes from the parent while every entry comes from the child. False differs from
	 * grant-all, so all four entries stay.
	 */
	public void testNodefaultFalseset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}

	/**
	 * The parent's true entries are shadowed by the child's false ones, leaving the same four
	 * false entries as with an empty parent.
	 */
	public void testNodefaultFalseset_GrantTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}
	
	/**
	 * Overlapping false entries on both sides give one false entry per name beside the inherited
	 * grant attribute.
	 */
	public void testNodefaultFalseset_GrantFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}

	/**
	 * The child's false values cover every name, so the parent's true p1 and p3 never reach the
	 * grant-all filter.
	 */
	public void testNodefaultFalseset_GrantMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);				
		
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}


	/**
	 * The child's false entries restate the inherited deny-all and are all dropped, giving only
	 * the deny attribute.
	 */
	public void testNodefaultFalseset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	/**
	 * The parent's true entries would survive deny-all, but the child's false values replace them
	 * by name first, so the output is empty.
	 */
	public void testNodefaultFalseset_DenyTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}
	
	/**
	 * False entries from both sides all restate deny-all, so nothing but the default attribute is
	 * expected.
	 */
	public void testNodefaultFalseset_DenyFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	/**
	 * The parent's true p1 and p3 are replaced by the child's false values, so nothing survives
	 * deny-all.
	 */
	public void testNodefaultFalseset_DenyMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}
	
	/**
	 * The child's mixed set passes through unchanged when no default exists and the parent is
	 * empty.
	 */
	public void testNodefaultMixedset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permNodefault, resultListEvenFalseOddTrue));
	}

	/**
	 * The child's mixed values replace the parent's all-true set for every name.
	 */
	public void testNodefaultMixedset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null); 
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permNodefault, resultListEvenFalseOddTrue));
	}

	/**
	 * The parent's false p1 and p3 are replaced by the child's true values, so the result equals
	 * the child's set.
	 */
	public void testNodefaultMixedset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permNodefault, resultListEvenFalseOddTrue));
	}

	/**
	 * Identical mixed sets on both sides yield the set once, not twice.
	 */
	public void testNodefaultMixedset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permNodefault, resultListEvenFalseOddTrue));
	}
	
	/**
	 * Trace: the child's mixed set gives p1 true, p2 false, p3 true and p4 false under the
	 * inherited grant-all. p1 and p3 restate the default and go, leaving p2 and p4 false.
	 */
	public void testNodefaultMixedset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);				

		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}

	/**
	 * The parent's true entries add nothing, since the child already names p1 to p4.
	 */
	public void testNodefaultMixedset_GrantTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}

	/**
	 * The parent's false p1 and p3 are replaced by the child's true values, which grant-all then
	 * drops.
	 */
	public void testNodefaultMixedset_GrantFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}

	/**
	 * Same trace as the empty-parent case, because the child's values replace the parent's for
	 * every name.
	 */
	public void testNodefaultMixedset_GrantMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);				
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}


	/**
	 * Trace: under the inherited deny-all the child's false p2 and p4 are dropped, keeping the
	 * true p1 and p3.
	 */
	public void testNodefaultMixedset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}

	/**
	 * The parent's true p2 and p4 are replaced by the child's false values, which deny-all then
	 * removes.
	 */
	public void testNodefaultMixedset_DenyTrueset() {
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}
	
	/**
	 * The parent's false values are all replaced by the child's before the deny-all filter applies
	 * to the result.
	 */
	public void testNodefaultMixedset_DenyFalseset() {
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}

	/**
	 * Identical mixed sets collapse to one set, which deny-all reduces to the true p1 and p3.
	 */
	public void testNodefaultMixedset_DenyMixedset() {
		List<Attribute> childList = combineLists(permNodefault, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}
	
	/**
	 * From here on the child declares its own default. A grant-all child with no entries, set
	 * against a parent with neither default nor entries, yields just the child's grant attribute.
	 */
	public void testGrantEmptyset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty)); 
	}

	/**
	 * The parent's true entries are not inherited once the child sets a default; grant-all would
	 * drop them anyway.
	 */
	public void testGrantEmptyset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	/**
	 * The parent's false entries would survive a grant-all filter, yet the expected output is
	 * empty. So a child with its own default takes no entries from the parent.
	 */
	public void testGrantEmptyset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	/**
	 * None of the parent's mixed entries are inherited, including the false p2 and p4 that
	 * grant-all would keep.
	 */
	public void testGrantEmptyset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}
	
	/**
	 * Matching grant defaults on both sides yield a single grant attribute.
	 */
	public void testGrantEmptyset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	public void testGrantEmptyset_GrantTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}
	
	/**
	 * The parent's false entries are ignored even though both sides share the grant-all default.
	 */
	public void testGrantEmptyset_GrantFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	public void testGrantEmptyset_GrantMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	/**
	 * The child's and parent's defaults conflict. The child's grant-all is expected in the output
	 * and the parent's deny-all attribute is absent.
	 */
	public void testGrantEmptyset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	/**
	 * Neither the parent's deny-all nor its true entries reach the output; the child's grant
	 * attribute alone is expected.
	 */
	public void testGrantEmptyset_DenyTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}
	
	/**
	 * The parent's false entries would differ from the child's grant-all, but they are not
	 * inherited, so the output stays empty.
	 */
	public void testGrantEmptyset_DenyFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	/**
	 * The parent's mixed entries are ignored and its deny-all is replaced by the child's
	 * grant-all.
	 */
	public void testGrantEmptyset_DenyMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}
	
	/**
	 * The child's own true entries restate its grant-all and are removed, leaving only the default
	 * attribute.
	 */
	public void testGrantTrueset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	public void testGrantTrueset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	/**
	 * The child's default and entries alone decide the output whatever the parent holds; here
	 * every child entry is redundant, so the output is just the grant attribute.
	 */
	public void testGrantTrueset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	public void testGrantTrueset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}
	
	public void testGrantTrueset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	/**
	 * True entries on both sides restate the child's grant-all, so only the default remains.
	 */
	public void testGrantTrueset_GrantTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}
	
	public void testGrantTrueset_GrantFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	public void testGrantTrueset_GrantMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}


	/**
	 * The child's grant-all replaces the parent's deny-all, and its true entries then restate
	 * grant-all and vanish.
	 */
	public void testGrantTrueset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	public void testGrantTrueset_DenyTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}
	
	public void testGrantTrueset_DenyFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}

	public void testGrantTrueset_DenyMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEmpty));
	}
	
	/**
	 * The child's false entries differ from its grant-all, so all four remain; the empty parent
	 * contributes nothing.
	 */
	public void testGrantFalseset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}

	/**
	 * The parent's true entries are neither inherited nor used as overrides; the child's four
	 * false entries are the expected output.
	 */
	public void testGrantFalseset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}

	public void testGrantFalseset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}

	public void testGrantFalseset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);  
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}
	
	public void testGrantFalseset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}

	/**
	 * A shared grant-all default does not bring in the parent's entries; the output holds the
	 * child's false entries only.
	 */
	public void testGrantFalseset_GrantTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}
	
	public void testGrantFalseset_GrantFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}

	public void testGrantFalseset_GrantMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);  
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}


	/**
	 * The parent's deny-all attribute is replaced by the child's grant-all in the output, and the
	 * child's false entries stay.
	 */
	public void testGrantFalseset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null); 
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}

	public void testGrantFalseset_DenyTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}
	
	/**
	 * Under the parent's deny-all these false entries would be dropped. Because the child's
	 * grant-all is what applies, all four are kept instead.
	 */
	public void testGrantFalseset_DenyFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}

	public void testGrantFalseset_DenyMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListAllFalse));
	}
	
	/**
	 * Trace: the child's mixed set under its own grant-all drops p1 and p3 (true), keeping p2 and
	 * p4 false.
	 */
	public void testGrantMixedset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}

	public void testGrantMixedset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}

	/**
	 * The parent's false p1 and p3 do not come back even though they would survive grant-all,
	 * because a child default blocks inheritance.
	 */
	public void testGrantMixedset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}

	public void testGrantMixedset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}
	
	public void testGrantMixedset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);				
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}

	public void testGrantMixedset_GrantTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}
	
	public void testGrantMixedset_GrantFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}

	public void testGrantMixedset_GrantMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}


	/**
	 * The child's grant-all wins over the parent's deny-all, so the child's true p1 and p3 are
	 * filtered out rather than kept.
	 */
	public void testGrantMixedset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null); 
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}

	public void testGrantMixedset_DenyTrueset() {
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}
	
	public void testGrantMixedset_DenyFalseset() {
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}

	/**
	 * Both sides hold the same mixed set but conflicting defaults. The child's grant-all applies,
	 * giving the even false entries rather than the odd true ones.
	 */
	public void testGrantMixedset_DenyMixedset() {
		List<Attribute> childList = combineLists(permGrant, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permGrant, resultListEvenFalse));
	}
	
	/**
	 * A deny-all child with no entries: the output is the deny attribute alone whatever the
	 * parent's list holds, in this test and those that follow.
	 */
	public void testDenyEmptyset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	/**
	 * The parent's true entries would survive deny-all if inherited, but the expected output is
	 * empty because the child's default stops inheritance.
	 */
	public void testDenyEmptyset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyEmptyset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyEmptyset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}
	
	/**
	 * Conflicting defaults resolve to the child's again, here deny-all over the parent's
	 * grant-all.
	 */
	public void testDenyEmptyset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyEmptyset_GrantTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}
	
	public void testDenyEmptyset_GrantFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	/**
	 * The parent's true p1 and p3 would survive deny-all, but nothing from the parent is carried
	 * over.
	 */
	public void testDenyEmptyset_GrantMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);  
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}


	public void testDenyEmptyset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyEmptyset_DenyTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}
	
	public void testDenyEmptyset_DenyFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyEmptyset_DenyMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListEmptyset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}
	
	/**
	 * The child's true entries differ from its own deny-all, so all four stay.
	 */
	public void testDenyTrueset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}

	public void testDenyTrueset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}

	/**
	 * The parent's false values neither override nor mix in; all four child entries remain true.
	 */
	public void testDenyTrueset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}

	public void testDenyTrueset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}
	
	/**
	 * The parent's grant-all is replaced by the child's deny-all, so the child's true entries are
	 * now the ones that differ from the default and are kept.
	 */
	public void testDenyTrueset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}

	public void testDenyTrueset_GrantTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}
	
	public void testDenyTrueset_GrantFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}

	public void testDenyTrueset_GrantMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}


	public void testDenyTrueset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}

	/**
	 * True sets on both sides collapse to one entry per name beside the deny attribute.
	 */
	public void testDenyTrueset_DenyTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}
	
	public void testDenyTrueset_DenyFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}

	public void testDenyTrueset_DenyMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListTrueset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListAllTrue));
	}
	
	/**
	 * The child's false entries restate its deny-all and are removed, leaving only the default
	 * attribute.
	 */
	public void testDenyFalseset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	/**
	 * Even with true parent entries that deny-all would keep, nothing is inherited, so the result
	 * is the deny attribute alone.
	 */
	public void testDenyFalseset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyFalseset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyFalseset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}
	
	/**
	 * Under the parent's grant-all these false entries would survive, but the child's deny-all is
	 * what applies, so they are dropped.
	 */
	public void testDenyFalseset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
			
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyFalseset_GrantTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}
	
	public void testDenyFalseset_GrantFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyFalseset_GrantMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);  
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}


	public void testDenyFalseset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyFalseset_DenyTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}
	
	public void testDenyFalseset_DenyFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}

	public void testDenyFalseset_DenyMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListFalseset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListEmpty));
	}
	
	/**
	 * Trace: deny-all drops the child's false p2 and p4, keeping the true p1 and p3.
	 */
	public void testDenyMixedset_NodefaultEmptyset() {
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}

	public void testDenyMixedset_NodefaultTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}

	/**
	 * The parent's false entries for p2 and p4 do not reappear; the child's true p1 and p3 are all
	 * that remain.
	 */
	public void testDenyMixedset_NodefaultFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}

	public void testDenyMixedset_NodefaultMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permNodefault, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}
	
	/**
	 * The parent's grant-all is replaced by the child's deny-all, so the true entries rather than
	 * the false ones survive.
	 */
	public void testDenyMixedset_GrantEmptyset() {		
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}

	public void testDenyMixedset_GrantTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}
	
	public void testDenyMixedset_GrantFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);

		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}

	public void testDenyMixedset_GrantMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permGrant, permListMixedset);				
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}


	public void testDenyMixedset_DenyEmptyset() {		
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListEmptyset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null); 
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}

	public void testDenyMixedset_DenyTrueset() {
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListTrueset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}
	
	public void testDenyMixedset_DenyFalseset() {
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListFalseset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}

	/**
	 * Identical inputs on both sides still yield the filtered child entries once, not a merged or
	 * duplicated list.
	 */
	public void testDenyMixedset_DenyMixedset() {
		List<Attribute> childList = combineLists(permDeny, permListMixedset);
		List<Attribute> parentList = combineLists(permDeny, permListMixedset);
		
		List<Attribute> result = cascadeStrategy.getCascadedPermissions(childList, parentList, null, null, null, null,null);
		assertNotNull(result);
		
		assertPermListsEqual(result, combineLists(permDeny, resultListOddTrue));
	}

	
	/**
	 * Copies the first list into a new ArrayList and appends the second, so neither argument is
	 * modified and callers can pass the shared fixtures. With permNodefault first, the result is
	 * just a copy of the second list.
	 */
	private List<Attribute> combineLists(List<Attribute> list, List<Attribute> list2) {
		ArrayList<Attribute> retVal = new ArrayList<Attribute>(list);
		retVal.addAll(list2);
		return retVal;
	}
	
	/**
	 * Sorts both lists in place by name, then compares them with List.equals. That needs equal
	 * sizes and pairwise Attribute.equals, so extra, missing or duplicated entries fail the test
	 * while differences in order do not. The output list itself is sorted, so it has to support
	 * in-place modification.
	 */
	private void assertPermListsEqual(List<Attribute> list1, List<Attribute> list2) {
		sortPermList(list1);
		sortPermList(list2);
		// Example: a deny-all output [p3, esp.permset.default-permission, p1] sorts to
		// [esp.permset.default-permission, p1, p3] because 'e' precedes 'p', which matches the
		// sorted expected list.
		assertTrue(list1.equals(list2));
	}
	
	/**
	 * Orders by attribute name only, using String.compareTo, so uppercase letters sort before
	 * lowercase. Entries that share a name keep their relative order because Collections.sort is
	 * stable, and a null name throws NullPointerException.
	 */
	private void sortPermList(List<Attribute> list1) {
		Collections.sort(list1, new Comparator<Attribute>(){
			
			@Override
			public int compare(Attribute arg0, Attribute arg1) {
				return arg0.getName().compareTo(arg1.getName());
			}
		}); 
	
	
	}
	
}
