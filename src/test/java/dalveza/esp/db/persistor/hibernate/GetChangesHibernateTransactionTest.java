package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

import junit.framework.TestCase;

/**
 * jUnit Test Class for GetChangesHibernateTransaction
 */
public class GetChangesHibernateTransactionTest extends TestCase
{
	/**
	 * Only IllegalQuerySyntaxException counts as success; other PersistenceExceptions end in fail.
	 */
	public void testDoProcessInputNullInputObject()
	{
		GetChangesHibernateTransaction tx = new GetChangesHibernateTransaction(new Credentials());
		try
		{
			// Same-package access allows calling the protected method directly.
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
		GetChangesHibernateTransaction tx = new GetChangesHibernateTransaction(new Credentials());
		try
		{
			// The cast in doProcessInput rejects a String with ClassCastException.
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
		GetChangesHibernateTransaction tx = new GetChangesHibernateTransaction(new Credentials());
		try
		{
			// Any non-null options object is accepted; its contents are not checked here.
			tx.doProcessInput(new ChangelistTransactionOptions()); // empty options
		}
		catch (PersistenceException e)
		{
			fail("Couldn't process legit ChangelistTransactionOptions input object.");
		}
	}
}
