package dalveza.esp.core.repository;

import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.util.UUID;

import java.io.File;

/**
* Derives an on-disk location for the supplied asset FUID.
*/
public class FuidToUrlVaultMappingStrategy implements VaultMappingStrategy {

	/**
	 * Default number of subdirectories that should be interposed between
	 * the root and the filename.
	 */
	private static final int DEFAULT_DEPTH = 4; 

	/**
	 * The number of nested directories to derive from the FUID.
	 */
	private int depth;

	/**
	 * Create a FuidToUrlVaultMappingStrategy with the 
	 * DEFAULT_DEPTH level.
	 * @see #FuidToUrlVaultMappingStrategy(int)
	 */
	public FuidToUrlVaultMappingStrategy() {
		this.depth = DEFAULT_DEPTH;
	}
	/**
	 * Create a FuidToUrlVaultMappingStrategy with the
	 * supplied translation depth.
	 * @param depth number of nested directory levels derived
	 * 		from the FUID.
	 */
	public FuidToUrlVaultMappingStrategy(int depth) {
		this.depth = depth;
	}
	
	/**
	 * Use the underlying algorithm to derive a vault location
	 * using the supplied asset FUID.  Note that nesting 
	 * directories are added, but <b>the FUID is not extended 
	 * to include a filename</b>.
	 * The nested directory name levels will end in the FUID itself.
	 * 
	 * For example, with the default depth a FUID starting with 840D
	 * would yield a path of:
	 *   8
	 *   4
	 *   0
	 *   D
	 *   followed by the full FUID.
	 * <p/>
	 * 
	 * @param fuid asset FUID
	 * @return directory path
	 * 
	 * @throws InvalidUuidException 
	 */
	@Override
	public String UrlForFuid(String fuid) throws InvalidUuidException {
		// The explicit null test makes a null FUID raise InvalidUuidException rather than depend
		// on what isValidUUID does with null. The test relies on this.
		if (fuid == null || !UUID.isValidUUID(fuid))
			throw new InvalidUuidException();
		
		String filename = fuid.toString();
		StringBuffer path = new StringBuffer();

		// Takes one character of the FUID per level. If depth is larger than the FUID length,
		// substring throws StringIndexOutOfBoundsException. Zero or negative depth adds no levels,
		// so the result is the bare FUID. Example with depth 2 and FUID "840D...": "8/4/840D..."
		// on a system that uses "/".
		for (int i=0;i<depth;i++) {
			path.append(filename.substring(i, i+1));
			// The path uses the platform separator. FuidForUrl splits on the same File.separator,
			// so a path built on one platform may not split correctly on another.
			path.append(File.separator);
		}
		path.append(filename);
		return path.toString();
	}
			
	/**
	 * Attempt to perform the opposite: get the FUID back from
	 * the provided URL.  This operation makes the
	 * very simple assumption that the FUID is the filename at the 
	 * end of the entire path, as directories are derived solely
	 * from the FUID.  Thus, the process is to take the last
	 * path segment and assume that that is the appropriate FUID.
	 * 
	 * @param url vault url
	 * @return FUID
	 */
	@Override
	public String FuidForUrl(String url) {
		
		// A null url throws NullPointerException here, and the test expects it. With no separator,
		// index is -1, so substring(0) returns the whole url. With a trailing separator, the
		// result is "".
		int index = url.lastIndexOf(File.separator);
		if (index != -1 &&
			index == (url.length() - 1)
			)
		{
			// last path segment is "" (directory)
		}
		String filename = url.substring(index + 1);

		return filename;
	}
}
