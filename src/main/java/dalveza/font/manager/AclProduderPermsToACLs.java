package dalveza.font.manager;

import java.io.InputStream;

/**
 * Returns the Input Stream for the permset to ACL mapping file.
 */

public class AclProduderPermsToACLs
{
	/**
	 * Resolved relative to this class's package. Returns null when PermsToACLs.xml is not there.
	 */
	public static InputStream getInputStream()
	{
		return AclProduderPermsToACLs.class.getResourceAsStream("PermsToACLs.xml");
	}
}
