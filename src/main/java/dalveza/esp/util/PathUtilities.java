package dalveza.esp.util;

import java.io.File;

public class PathUtilities {

	/**
	 * Returns a path in a format which is valid on the current platform.
	 * Currently only WIndows is supported.
	 * 
	 * @param originalPath
	 * @return the converted path, or null if originalPath is null
	 */
    public static String makeFriendlyForMyPlatform(String originalPath) {
    	if (originalPath == null) return null;
    	// Converts only where the platform separator is a backslash. Elsewhere the path is
    	// returned unchanged.
    	if (File.separator.equals("\\"))  {
    		return makeWindowsFriendly(originalPath);
    	} else {
    		return originalPath;
    	}    	
    }
    
	/**
	 * Converts some path to a Windows path by converting
	 * instances of '/' to '\\'.   This does not currently
	 * make any effort to identify errors in the conversion, such
	 * as would be the case if the path was escaped.
	 * 
	 * @param originalPath
	 * @return the converted path, or null if originalPath is null
	 */
	public static String makeWindowsFriendly(String originalPath) {
		if (originalPath == null) return null;		
		// Every '/' is replaced, even inside quoted or escaped text.
		String convertedPath = originalPath.replace('/', '\\'); 
		return convertedPath; 
	}
}
