/*
 * Combines EJBObject with EntityFacadeIF, so remote clients get every entity facade operation.
 */
package dalveza.esp.core.ejb;

import javax.ejb.EJBObject;

public interface EntityFacadeRemote extends EJBObject, EntityFacadeIF
{
}
