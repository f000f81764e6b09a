package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

import junit.framework.TestCase;

/**
 * jUnit Test Class for DeleteChangesHibernateTransaction
 */
public class DeleteChangesHibernateTransactionTest extends TestCase
{
	/**
	 * Null must raise IllegalQuerySyntaxException specifically; any other PersistenceException
	 * falls through to fail.
	 */
	public void testDoProcessInputNullInputObject()
	{
		DeleteChangesHibernateTransaction tx = new DeleteChangesHibernateTransaction(new Credentials(), true);
		try
		{
			// The protected method is reachable because the test shares the class's package.
			tx.doProcessInput(null); // null object
		}
		catch (IllegalQuerySyntaxException e)
		{
			// expected
			return;
		}
		catch (PersistenceException e)
		{
			
		}
		
		fail();
	}
	
	/**
	 * Test passing in a non-null input object that is of the wrong type.
	 */
	public void testDoProcessInputBadClass()
	{
		DeleteChangesHibernateTransaction tx = new DeleteChangesHibernateTransaction(new Credentials(), true);
		try
		{
			// A String makes the cast throw ClassCastException before the null check runs.
			tx.doProcessInput("wtf?"); // wrong object type
		}
		catch (ClassCastException e)
		{
			// expected
			return;
		}
		catch (PersistenceException e)
		{
			
		}
		
		fail();
	}

	/**
	 * Test passing in an appropriate input object.
	 */
	public void testDoProcessInputLegitInputObject()
	{
		DeleteChangesHibernateTransaction tx = new DeleteChangesHibernateTransaction(new Credentials(), true);
		try
		{
			// Default options suffice, since doProcessInput only requires a non-null
			// ChangelistTransactionOptions.
			tx.doProcessInput(new ChangelistTransactionOptions()); // empty options
		}
		catch (PersistenceException e)
		{
			fail("Couldn't process legit ChangelistTransactionOptions input object.");
		}
	}
}
