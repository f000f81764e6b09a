/*
 * Customizes the Pointbase Hibernate dialect so native identifier generation uses database
 * identity columns.
 */
package dalveza.esp.db.persistor.hibernate.dialect;

import org.hibernate.dialect.PointbaseDialect;
import org.hibernate.id.IdentityGenerator;

public class EspPointbaseDialect extends PointbaseDialect
{
	public Class getNativeIdentifierGeneratorClass() 
	{
		return IdentityGenerator.class;
	}
}
