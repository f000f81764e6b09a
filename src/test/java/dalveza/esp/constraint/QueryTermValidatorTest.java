/*
 * Runs every fixture term through QueryTermValidator.check. Each valid fixture must pass, and a
 * failure reports the exception; each invalid fixture must throw IllegalQuerySyntaxException.
 */
package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.fixtures.QueryTermFixtures;
import dalveza.esp.util.EspTestCase;

import java.util.Collection;

/**
 * Checks QueryTermValidator against fixtures of valid and invalid QueryTerms.
 *
 */
public class QueryTermValidatorTest extends EspTestCase
{
	public void setUp()
	{
	}
	
	public void testValidOperators()
	{
		Collection<QueryTerm> validQTs = QueryTermFixtures.getCollectionOfValidOperators();
		
		for (QueryTerm qt : validQTs)
		{
			try {
				QueryTermValidator.check(qt);
			}
			catch (IllegalQuerySyntaxException e) {
				e.printStackTrace();
				fail(qt.toString() + "failed: " + e);
			}
		}
	}

	public void testInvalidQueryTerms()
	{
		Collection<QueryTerm> qts = QueryTermFixtures.getCollectionOfInvalidOperators();
		
		for (QueryTerm qt : qts)
		{
			try{
				QueryTermValidator.check(qt);
			} catch (IllegalQuerySyntaxException e) {
				// This is OK, just continue.
				continue;
			}
			
			// This line is reached only when check returned without throwing, meaning an invalid
			// term was accepted; the test stops at the first such term.
			fail("Did not raise fault for illegal " + qt.toString());
		}
	}
}
