package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

import org.hibernate.Session;

public interface QueryBuilderIF
{
	/**
	* QueryBuilder execution modes specify how clients want QueryBuilder results to be returned from the executeQuery() method.
	*/
	public static enum Mode
	{
		ENTITIES_MODE, 	// Clients want entities in return 

		COUNT_MODE, 		// Clients want a count of items, hence only size is returned

		GUIDS_MODE, 		// Clients want a set of guids in return.

		RIDS_MODE; 		// Clients want rid values

		/**
		 * This yields lower-case names. Strings compared against modes must match this switch, not
		 * the constant names.
		 */
		public String toString()
		{
			// The empty default is only reached if a constant is added without a case here.
			String modeString = "";
			switch (this)
			{
				case ENTITIES_MODE:
					modeString = "entities";
					break;
				case COUNT_MODE:
					modeString = "count";
					break;
				case GUIDS_MODE:
					modeString = "guids";
					break;
				case RIDS_MODE:
					modeString = "rids";
					break;
			}
			return modeString;
		}

	}

	public Mode getMode();
	public void setMode(Mode mode);
	public void setSession(Session session);
	public void setQueryTerm( QueryTerm qt ) throws IllegalQuerySyntaxException;
	public void setQueryString( String eupl, String namespace) throws IllegalQuerySyntaxException;
	public void setOptions( Attribute[] options) throws IllegalQuerySyntaxException;
	public void setReturnTemplate(Entity entity);
	/**
	 * The return type is Object because its shape depends on the Mode set beforehand.
	 */
	public Object executeQuery() throws PersistenceException;

}
