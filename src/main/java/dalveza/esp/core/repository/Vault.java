package dalveza.esp.core.repository;

import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.core.repository.exception.UnknownFileException;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.exception.RequiredParameterNotFoundException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.UUID;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

/**
 * Implementation of a local file-based asset repository.
 */
public class Vault implements RepositoryIF
{
	/**
	 * Host and servlet path are only used to build download URLs; they do not affect where files
	 * are stored.
	 */
	private final static String DEFAULT_HOST = "localhost:8080";
	private final static String SERVLET_STEM = "/vault";
	private final static String VAULT_LOCATION_PREFERENCE_KEY = "vault.home";

	protected String root;
	private String host;
	private VaultMappingStrategy mapper;

	public Vault() throws InternalRepositoryException {
        // Uses the stored "vault.home" preference, or an OS-specific default when that preference
        // is unset.
        this(getVaultLocation());
    }

	public Vault(String root) throws InternalRepositoryException {
		this(root, DEFAULT_HOST, new FuidToUrlVaultMappingStrategy()); 
	}

	/**
	 * The root is checked and created here, so every later path built from it points under a
	 * readable, writable directory.
	 */
	public Vault(String root, String host, VaultMappingStrategy mapper) throws InternalRepositoryException {
        this.root = root;
		this.host = host;
		this.mapper = mapper;

		File rootFile = new File(this.root);
		if (rootFile.exists()) {
			if (!rootFile.isDirectory()) {
				throw new InternalRepositoryException("The root of this vault is not a directory \"" + this.root + "\".");
			} else if (!rootFile.canRead()) {
				throw new InternalRepositoryException("Unable to read from the root directory of this vault \"" + this.root + "\".");
			} else if (!rootFile.canWrite()) {
				throw new InternalRepositoryException("Unable to write to the root directory of this vault \"" + this.root + "\".");
			}
		} else {
			// mkdirs creates every missing ancestor; a false result means the tree could not be
			// fully created.
			if (false == rootFile.mkdirs()) {
				throw new InternalRepositoryException("Unable to create directory tree up to the root of this vault \"" + this.root + "\".");
			}
		}
	}

	/**
	 * Prepare the vault for the given upload assets by creating a new file whose location
	 * on the disk is determinted by the mapping strategy to convert from a fuid to url.
	 * 
	 * @param fileSpecs
	 * @return A map containing fuid / url pairs that can be used for uploads
	 */
	public Map prepareUploads(Map[] fileSpecs) throws InvalidUuidException, RequiredParameterNotFoundException, InternalRepositoryException {
		// A null array is rejected, while an empty array yields an empty map.
		if (fileSpecs == null) {
			throw new RequiredParameterNotFoundException();
		}

		Map returnMap = new HashMap();

		// Create the files and add their urls to the return map.
		//
		for (int i = 0; i < fileSpecs.length; i++) {
			// Ensure we have a properly configured fileSpec map.
			//
			if (fileSpecs[i] == null) {
				throw new RequiredParameterNotFoundException();
			}

			if (!fileSpecs[i].containsKey("fuid")) {
				throw new RequiredParameterNotFoundException();
			}

			// Create the file.
			//
			String fuid = (String) fileSpecs[i].get("fuid");
			// Only valid fuids reach the mapper, so the mapped path is built from a checked id.
			if (!UUID.isValidUUID(fuid)) {
			    throw new InvalidUuidException();
			}
			String filepath = fuidToFilePath(fuid);
			File file = new File(filepath);
			// The mapped path may contain subdirectories, so the parent tree is created before the
			// file.
			file.getParentFile().mkdirs();
			
			try {
				// An already existing file is left untouched and still gets a URL, so repeating a
				// prepare call does not truncate data.
				file.createNewFile();
			} catch (IOException e) {
				throw new InternalRepositoryException("File could not be created");
			}

			// Add to return map.
			returnMap.put(fuid, fuidToURL(fuid));
		}

		return returnMap;
	}

	/**
	 * Verify that the assets in the given list were correctly uploaded.
	 * 
	 * @param fileSpecs
	 * @param strictAssetChecking Fail if the uploaded file does not match the signature in fileSpecs (slow!).  
	 * @return A Map containing fuid/Boolean pairs denoting whether or not the uploaded file was uploaded correctly.
	 */
	public Map verifyUploads(Map[] fileSpecs, boolean strictAssetChecking) throws InvalidUuidException, RequiredParameterNotFoundException, UnknownFileException {
		if (fileSpecs == null) {
			throw new RequiredParameterNotFoundException();
		}
		
		Map returnMaps = new HashMap();

		// Check the files and add them to the return map.
		//
		if (strictAssetChecking) { // Strict checking: file is hashed and compared to the size and signature values in the FileSpec (slow!).
			for (int i = 0; i < fileSpecs.length; i++) {
				// Ensure we have a properly configured fileSpec map.
				//
				if (fileSpecs[i] == null ||
						!fileSpecs[i].containsKey("fuid") ||
						!fileSpecs[i].containsKey("size") ||
						!fileSpecs[i].containsKey("SHA1")) {
					throw new RequiredParameterNotFoundException();
				}

				// Keys that are present but hold null are rejected just like missing keys.
				if (fileSpecs[i].get("fuid") == null ||
						fileSpecs[i].get("size") == null ||
						fileSpecs[i].get("SHA1") == null) {
					throw new RequiredParameterNotFoundException();
				}

				// Check the file.
				//
				String fuid = (String) fileSpecs[i].get("fuid");
				if (!UUID.isValidUUID(fuid)) {
				    throw new InvalidUuidException();
				}
				String filepath = fuidToFilePath(fuid);
				File file = new File(filepath);
				if (!file.exists()) {
					throw new UnknownFileException();
				}

				boolean goodFile = true;

				// First check the file size.
				int filesize = (int) file.length();
				if (filesize != ((Integer) fileSpecs[i].get("size")).intValue()) {
					goodFile = false;
					CoreServiceLog.error("Sizes didn't match");
					CoreServiceLog.error("Our size: " + filesize);
					CoreServiceLog.error("Their size: " + ((Integer) fileSpecs[i].get("size")).intValue());
				}
				// Check the signature
				if (goodFile) {
					byte[] signature = calculateSignature(file);
					byte[] inputSig = (byte[]) fileSpecs[i].get("SHA1");
					// Both digests are turned into hex strings and compared ignoring case.
					String sigHex = UUID.fromByteArray(signature);
					String inputSigHex = UUID.fromByteArray(inputSig);
					if (!sigHex.equalsIgnoreCase(inputSigHex)) {
						goodFile = false;
					}
				}

				// Add to return map
				returnMaps.put(fuid, new Boolean(goodFile));
			}
		} else { // Light checking: only checks that the file exists (fast!).
			// Light mode needs only "fuid"; "size" and "SHA1" are ignored. A null fuid is reported
			// here as an invalid UUID, not as a missing parameter.
			for (int i = 0; i < fileSpecs.length; i++) {
				// Ensure we have a properly configured fileSpec map.
				//
				if (fileSpecs[i] == null || !fileSpecs[i].containsKey("fuid")) {
					throw new RequiredParameterNotFoundException();
				}
	
				// Check the file.
				//
				String fuid = (String) fileSpecs[i].get("fuid");
				if (fuid == null || !UUID.isValidUUID(fuid)) {
					throw new InvalidUuidException();
				}
				String filepath = fuidToFilePath(fuid);
				File file = new File(filepath);
				if (!file.exists()) {
					throw new UnknownFileException();
				}
	
				// If we got this far then we are good!
				// Add to return map.
				returnMaps.put(fuid, new Boolean(true));
			}
		}

		return returnMaps;
	}

	/**
	 * Cleans up any uploads that were opened during the prepareUploads() phase by
	 * deleting the corresponding files.
	 * 
	 * @param fileSpecs The assets to abort.
	 */
	public void abortUploads(Map[] fileSpecs) throws InvalidUuidException, RequiredParameterNotFoundException, UnknownFileException {
		// The per-file results are discarded, and missing files do not make the abort fail.
		deleteFiles(fileSpecs);
	}
	
    /**
     * Delete the files corresponding to the fuids in the given list.
     * 
     * @param fileSpecs
     * @return a Map fuid/Boolean pairs corresponding to whether the file was deleted successfully.
     */
	public Map deleteFiles(Map[] fileSpecs) throws InvalidUuidException, RequiredParameterNotFoundException, UnknownFileException {
		if (fileSpecs == null) {
			throw new RequiredParameterNotFoundException();
		}
		
		Map returnMap = new HashMap();
		
		for (int i = 0; i < fileSpecs.length; i++) {
			// Ensure we have a properly configured fileSpec map.
			//
			if (fileSpecs[i] == null || !fileSpecs[i].containsKey("fuid") || fileSpecs[i].get("fuid") == null) {
				throw new RequiredParameterNotFoundException();
			}
			String fuid = (String) fileSpecs[i].get("fuid");

			// Ensure the fuid is valid.
			if (!UUID.isValidUUID(fuid)) {
				throw new InvalidUuidException();
			}

			boolean deleted = false;
			String filepath = fuidToFilePath(fuid);
			File file = new File(filepath);
			// A missing file is logged and reported as false rather than thrown, so one absent
			// file does not stop the rest of the batch.
			if (file.exists()) {
				deleted = file.delete();
			} else {
				CoreServiceLog.error("Vault: file for fuid: " + fuid + " not found during delete.");
			}
			returnMap.put(fuid, new Boolean(deleted));
		}
				
		return returnMap;
	}

	/**
	 * Check if the repository is empty.
	 * 
	 * @return TRUE if the repository is empty, else returns FALSE.
	 */
	public boolean isEmpty() {
        File root = new File(this.root);
        return isEmpty(root);
    }

    /**
     * Only regular files count, so a tree of empty directories is empty. A directory whose listing
     * fails is also treated as empty.
     */
    private boolean isEmpty(File dir)
    {
        File[] files = dir.listFiles();

        if (files != null)
        {
            for (File f : files)
            {
                // If f is a directory then recursively check it for empty status.  Empty dirs
                // do not count.  Return false as soon as a file is encountered since we want
                // to finish the search as quickly as possible.
                //
                if (f.isDirectory())
                {
                    if (!isEmpty(f))
                    {
                        return false;
                    }
                }

                // Found a file:  abort the empty search immediately.
                //
                else
                {
                    return false;
                }
            }
        }

        return true;
    }

	/**
	 * Empty the vault.
	 * Use with CAUTION!
	 *
	 * @return TRUE if the vault was emptied, else FALSE.
	 */
	public boolean empty() {
		File root = new File(this.root);
		// Passing false keeps the root directory itself, so the vault stays usable after it is
		// emptied.
		return deleteDir(root, false);
	}
	
	/**
	 * Return the urls to download the given fuids.
	 * 
	 * @param fileSpecs
	 * @return fuid => url pairs.  If an fuid does not have a corresponding file then the url is "".
	 */
	public Map getDownloadURLs(Map[] fileSpecs)  throws InvalidUuidException, RequiredParameterNotFoundException, UnknownFileException {
		if (fileSpecs == null) {
			throw new RequiredParameterNotFoundException();
		}
		
		Map returnMap = new HashMap();
		
		for (int i = 0; i < fileSpecs.length; i++) {
			// Ensure we have a properly configured fileSpec map.
			//
			if (fileSpecs[i] == null || !fileSpecs[i].containsKey("fuid") || fileSpecs[i].get("fuid") == null) {
				throw new RequiredParameterNotFoundException();
			}
			String fuid = (String) fileSpecs[i].get("fuid");
			
			// Ensure the fuid is valid.
			if (!UUID.isValidUUID(fuid)) {
				throw new InvalidUuidException();
			}
			
			String filepath = fuidToFilePath(fuid);
			File file = new File(filepath);

        // A missing file yields "" instead of an exception, so callers can tell which fuids have
        // no content.
        if (! file.exists()){
				returnMap.put(fuid, "");
			} else {
				returnMap.put(fuid, fuidToURL(fuid));
			}
		}
		return returnMap;
	} 

    @Override
    public String getRepositoryName() {
        return "Vault";
    }

    @Override
    public Set<String> enumerateFuids(boolean sorted) throws InternalRepositoryException {
        File rootDir = new File(root);
        return enumerateVaultDirectory(rootDir, sorted);
    }

    @Override
    public void addFile(String fuid, boolean overwriteExistingFile, InputStream is) throws InternalRepositoryException, InvalidUuidException {
        if (fuid == null) {
            throw new IllegalArgumentException("fuid parameter cannot be null");
        }

        if (is == null) {
            throw new IllegalArgumentException("is parameter cannot be null");
        }

        // Create the file.
        //
        File file = new File(fuidToFilePath(fuid));
        // With overwriting allowed, the FileOutputStream below truncates any existing content
        // before the copy.
        if (!overwriteExistingFile && file.exists()) {
            throw new InvalidUuidException("A file with the given FUID already exists in the vault: " + file.getAbsolutePath());
        }
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new InternalRepositoryException("File could not be created", e);
        }

        // Write the data to the file.
        //
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // IOUtils.copy leaves both streams open; the caller still owns and must close the
            // input stream.
            IOUtils.copy(is, fos);
        } catch (FileNotFoundException e) {
            throw new InternalRepositoryException("File could not be found", e);
        } catch (IOException e) {
            throw new InternalRepositoryException("Could not copy data from input stream to file", e);
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new InternalRepositoryException("Could not close FileOutputStream", e);
                }
            }
        }
    }

    @Override
    public InputStream getFile(String fuid) throws InternalRepositoryException, InvalidUuidException {
        if (fuid == null) {
            throw new IllegalArgumentException("fuid parameter cannot be null");
        }
        
        File file = new File(fuidToFilePath(fuid));
        FileInputStream is = null;
        try {
            is  = new FileInputStream(file);
            return is;
        } catch (FileNotFoundException e) {
            throw new InvalidUuidException("Requested FUID does not exist");
        }
    }

    @Override
    public String getFileInfo(String fuid, RepositoryIF.RepositoryFileAttribute attr) throws InternalRepositoryException, InvalidUuidException {
        if (fuid == null) {
            throw new IllegalArgumentException("fuid parameter cannot be null");
        }
        
        File file = new File(fuidToFilePath(fuid));
        // A missing file reports size "0". Any attribute other than size and SHA1 returns null.
        switch (attr) {
            case FILE_SIZE:
                return Long.toString(file.length());
            case FILE_SHA1:
                byte[] byteSig = calculateSignature(file);
                return UUID.fromByteArray(byteSig);
            default:
                return null;
        }
    }

	/**
	 * Calculate the SHA1 signature for the given file.
	 * 
	 * @param file
	 * @return	byte[] containing the 20-byte SHA1 signature, or null if there was an error.
	 */
	public static byte[] calculateSignature(File file) {
		MessageDigest sha;

		// Get an SHA instance.
		//
		try {
			sha = MessageDigest.getInstance("sha-1");
		}
		catch (Exception e1) {
			return null;
		}

		// Using a 16K buffer, read all the bytes out of the file.
		//
		FileInputStream is;
		BufferedInputStream bis;
		try {
			is = new FileInputStream(file);
			bis = new BufferedInputStream(is);

			int filesize = (int) file.length();
			byte[] chunk = new byte[0x4000];
			int consume;

			while (filesize > 0) {
				consume = chunk.length;
				if (consume > filesize) {
					consume = filesize;
				}

				bis.read(chunk, 0, consume);
				sha.update(chunk, 0, consume);

				filesize -= consume;
			}

			bis.close();
        }
		catch (Exception e2) {
			return null;
		}

		// Get the signature
		//
		byte[] signature = sha.digest();
		return signature;
	}

	/**
	 * Calculate the SHA1 signature for the given byte array.
	 * 
	 * @param data
	 * @return	byte[] containing the 20-byte SHA1 signature, or null if there was an error.
	 */
	public static byte[] calculateSignature(byte[] data) {
		MessageDigest sha;

		// Get an SHA instance.
		//
		try {
			sha = MessageDigest.getInstance("sha-1");
		}
		catch (Exception e1) {
			return null;
		}
		
		sha.update(data);

		// Get the signature
		//
		byte[] signature = sha.digest();
		return signature;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Turns a fuid into a file path under the vault root using the mapping strategy.
	 *
	 * @param fuid
	 */
	public String fuidToFilePath (String fuid) throws InvalidUuidException {
		// The mapper receives the fuid unchanged; for root "/vault" the result is "/vault" +
		// separator + mapped path.
		return root + File.separator + mapper.UrlForFuid(fuid.toString());
    }

	/**
	 * Turns a fuid into a download url served by the vault servlet.
	 * <p>Example:
	 * <ul>
	 * <li>fuid = <code>aaaaaaaaaaaaaaaaaaaaaaaaaaaa0001</code></li>
	 * <li>outputUrl = <code>http://localhost:8080/vault?fuid=aaaaaaaaaaaaaaaaaaaaaaaaaaaa0001</code></li>
	 * </ul>
	 * @param fuid
	 */
	public String fuidToURL (String fuid) throws InvalidUuidException {
		// Ensure the fuid is valid.
		if (!UUID.isValidUUID(fuid)) {
			throw new InvalidUuidException();
		}

		// The host comes from the constructor or setHost and is inserted verbatim, including any
		// port.
		return "http://" + host + SERVLET_STEM + "?fuid=" + fuid;
    }

	public static String getVaultLocation () {
        PreferencesManager preferences = new PreferencesManager();
        String vaultLocation = preferences.getDefaultPreference(VAULT_LOCATION_PREFERENCE_KEY);
        if (null == vaultLocation) {
            // The OS is matched by a substring of os.name; anything that is neither Windows nor
            // Mac uses "/vault".
            String osName = System.getProperty("os.name");
            if (osName.contains("Win")) {
                vaultLocation = "/Program Files/Dalveza/BoilerplateServer/data/vault";
            } else if (osName.contains("Mac")) {
                vaultLocation = "/Applications/Dalveza/BoilerplateServer/data/vault";
            } else {
                vaultLocation = "/vault";
            }
        }
        return vaultLocation;
    }

	public static void setVaultLocation (String location) {
        PreferencesManager preferences = new PreferencesManager();
        // Removing the preference makes getVaultLocation fall back to the OS-specific default.
        if (null == location) {
            preferences.removeDefaultPreference(VAULT_LOCATION_PREFERENCE_KEY);
        } else {
            preferences.addDefaultPreference(VAULT_LOCATION_PREFERENCE_KEY, location);
        }
    }

    private Set<String> enumerateVaultDirectory(File dir, boolean sorted) throws InternalRepositoryException {
        Set<String> returnSet = null;
        // A TreeSet returns the fuids in natural string order; a HashSet gives no order but avoids
        // sorting.
        if (sorted) {
            returnSet = new TreeSet<String>();
        }
        else {
            returnSet = new HashSet<String>();
        }
        
        if (dir.exists()){
            if (!dir.isDirectory()) {
                throw new InternalRepositoryException("File passed to enumerateVaultDirectory is not a directory (" + dir.getPath() + ").");
            }
    
            File[] files = dir.listFiles();
            
            for (File file : files) {
                if (file.isDirectory()) {
                    // The same name found in two directories collapses into one entry.
                    returnSet.addAll(enumerateVaultDirectory(file, sorted));
                }
                else if (file.isFile()) {
                    String fileName = file.getName();
                    if (UUID.isValidUUID(fileName)) {
                        returnSet.add(fileName);
                    }
                }
            }
        }
        
        return returnSet;
    }

	/**
	 * Deletes depth-first and stops at the first failure, which can leave the tree partly deleted.
	 * Children are always deleted; the starting directory is deleted only when deleteRoot is true.
	 */
	public static boolean deleteDir(File dir, boolean deleteRoot)
	{
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (String f : children) {
				boolean success = deleteDir(new File(dir, f), true);
				if (!success) {
					return false;
				}
			}
		}

		boolean ret = true;
		if (deleteRoot) {
			ret = dir.delete();
		}
		
		return ret;
	}
}
