/*
 * Combines EJBObject with SystemFacadeIF, so remote clients get every system facade operation.
 */
package dalveza.esp.core.ejb;

import javax.ejb.EJBObject;

public interface SystemFacadeRemote extends EJBObject, SystemFacadeIF
{
}
