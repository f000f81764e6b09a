/*
 * Tests a file repository, Vault, through its public methods: mapping an fuid to a file path,
 * preparing, verifying, aborting and deleting uploads, building download URLs, naming the
 * repository, and storing and reading back a file. setUp creates the vault under a temporary
 * directory named with the current time, then deletes any fuids the vault already lists. The
 * goodFileWithSize helper builds a parameter map with "fuid", "size" and "SHA1" keys and can write
 * matching random bytes to the path the vault gives for that fuid. With that real file on disk,
 * the verify, delete, abort and download tests have a file to find. Most tests pass by catching
 * the expected exception type and returning early, and reach a closing fail only when the call did
 * not throw it.
 */
package dalveza.esp.core.repository;

import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.core.repository.exception.UnknownFileException;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.exception.RequiredParameterNotFoundException;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class VaultTest
	extends EspTestCase
{
	/**
	 * Size in bytes of the random files most tests write to disk.
	 */
	public static final int TEST_FILE_SIZE = 1024;
	
	/**
	 * Base directory under the system temp directory; setUp appends "-" and currentTime to it to
	 * form the real vault root.
	 */
	String testRoot = System.getProperty( "java.io.tmpdir" ) + File.separator
		+ "tmp" + File.separator + "esp-vault-test";
	
	Vault testVault;
	
	/**
	 * Recorded in setUp and reused by testLegalFUIDToFileMapping, so its expected path names the
	 * same root the vault was built with.
	 */
	private long currentTime;
	
	
	/**
	 * Fills the buffer from an unseeded Random, so each call gives different content, and so a
	 * different signature.
	 */
	private static byte[] randomData( int size )
	{
		byte[] data = new byte[ size ];
		
		Random r = new Random();
		r.nextBytes( data );
		
		return data;
	}
	
	/**
	 * Returns a raw map keyed "fuid" (a new UUID string), "size" (an Integer) and "SHA1"
	 * (Vault.calculateSignature of the generated bytes); with writeToDisk it also stores those
	 * bytes at the vault's path for the fuid. On any exception while writing it returns null, so a
	 * caller's next put throws inside its own try and the test fails.
	 */
	private Map goodFileWithSize( int size, boolean writeToDisk )
	{
		Map result = new HashMap();
		result.put( "fuid", new UUID().toString() );
		
		byte[] data = randomData( size );
		result.put( "size", new Integer( size ) );
		result.put( "SHA1", Vault.calculateSignature( data ) );
		
		if ( writeToDisk )
		{
			try
			{
				// The path comes from the vault itself, so the file lands exactly where the vault
				// methods under test will look for it.
				String filepath = testVault.fuidToFilePath( (String)result.get( "fuid" ) );
				File file = new File( filepath );
				// The mapped path holds nested directories (one per leading fuid character in
				// testLegalFUIDToFileMapping), which must exist before the file can be created.
				file.getParentFile().mkdirs();
				file.createNewFile();
				BufferedOutputStream os = new BufferedOutputStream( new FileOutputStream( file ) );
				os.write( data );
				// Closing flushes the BufferedOutputStream; without it the bytes could stay in the
				// buffer and the file on disk would not match the recorded size and SHA1.
				os.close();
			}
			catch ( Exception e )
			{
				return null;
			}
		}
		
		return result;
	}
	
	
	protected void setUp()
	{
		// Taken before the vault is built, so the root and the expected path in
		// testLegalFUIDToFileMapping share one timestamp.
		currentTime = System.currentTimeMillis();
		try
		{
			// Add currentTime to the root so each run uses its own directory.
			testVault = new Vault( testRoot + "-" + currentTime, "localhost:8080", new FuidToUrlVaultMappingStrategy() );
		}
		catch ( InternalRepositoryException e )
		{
			fail( "Caught exception trying to construct new vault at root \""
					+ testRoot + "\"." );
		}
		
		// Get rid of any existing files
		Set<String> fuidSet = null;
		try
		{
			// Lists the fuids already stored under the new root, so leftovers from an earlier run
			// with the same root are removed before the test.
			fuidSet = testVault.enumerateFuids( false );
		}
		catch ( InternalRepositoryException e )
		{
			fail( "Caught exception trying to enumerate fuids to empty the new repository." );
		}
		
		// Skips deletion when nothing is stored, the usual case for a fresh time-suffixed root.
		if ( (fuidSet != null) && !fuidSet.isEmpty() )
		{
			// Each spec holds only the "fuid" key; deleteFiles needs no size or signature, as
			// testDeleteFiles_goodFile also shows.
			ArrayList<Map<String, String>> fileSpecs = new ArrayList<Map<String, String>>();
			Iterator<String> iter = fuidSet.iterator();
			while ( iter.hasNext() )
			{
				HashMap<String, String> fileSpec = new HashMap<String, String>();
				fileSpec.put( "fuid", iter.next() );
				fileSpecs.add( fileSpec );
			}
			
			try
			{
				// toArray with a HashMap[0] prototype yields a HashMap[] that can be passed as the
				// Map[] deleteFiles takes.
				testVault.deleteFiles( fileSpecs.toArray( new HashMap[0] ) );
			}
			catch ( Exception e )
			{
				fail( e.getMessage() );
			}
		}
	}
	

	public void testLegalFUIDToFileMapping()
	{
		String testFuid = "2fac1234-31f8-11b4-a222-08002b34c003";
		
		String filePath = null;
		try
		{
			filePath = testVault.fuidToFilePath( testFuid );
		}
		catch ( InvalidUuidException e )
		{
			fail( "Caught exception trying to get path for valid FUID." );
		}
		
		// Expected layout: root, then one directory per each of the fuid's first four characters,
		// then the full fuid; for "2fac1234-…" that is root/2/f/a/c/2fac1234-….
		String actualPath = testRoot + "-" + currentTime + File.separator + "2"
				+ File.separator + "f" + File.separator + "a" + File.separator
				+ "c" + File.separator + testFuid;
		
		assertTrue( filePath.equals( actualPath ) );
	}
	
	public void testIllegalFUIDToFileMapping()
	{
		try
		{
			// Characters that cannot belong to a UUID must raise InvalidUuidException; returning
			// from the catch skips the final fail.
			testVault.fuidToFilePath( "gtyihyb74ggh%^3*(asfe94?//!@23sjeb>." );
		}
		catch ( InvalidUuidException e )
		{
			return;
		}
		
		fail( "Was able to get file path for invalid FUID." );
	}
	
	public void testPrepareUploads_illegalFuid()
	{
		try
		{
			// A one-element array with a malformed fuid; the specific catch comes before the
			// generic one, so any other exception type fails with its class named.
			Map[] maps = new Map[1];
			maps[0] = new HashMap();
			maps[0].put( "fuid", "gtyihyb74ggh%^3*(asfe94?//!@23sjeb>." );

			testVault.prepareUploads( maps );
		}
		catch ( InvalidUuidException e )
		{
			return;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "prepareUploads threw exception: " + e2.getClass() );
		}
		
		fail( "prepareUploads accepted illegal FUID." );
	}
	
	public void testPrepareUploads_missingParameter()
	{
		try
		{
			// The map has no "fuid" key at all, so the vault must report the missing parameter
			// rather than a bad UUID.
			Map[] maps = new Map[1];
			maps[0] = new HashMap();

			testVault.prepareUploads( maps );
		}
		catch ( RequiredParameterNotFoundException e )
		{
			return;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "prepareUploads threw exception: " + e2.getClass() );
		}

		
		fail( "prepareUploads accepted bad argument." );
	}
	
	public void testPrepareUploads_validParameters()
	{
		// Three fresh UUIDs go in; the result must hold exactly three entries, keyed by fuid, with
		// the upload URL as each value.
		int numFuids = 3;
		String[] fuids = new String[numFuids];
		Map[] maps = new Map[numFuids];
		
		Map resultMap = null;
		
		try
		{
			for (int i = 0; i < numFuids; i++)
			{
				fuids[i] = new UUID().toString();
				maps[i] = new HashMap();
				maps[i].put( "fuid", fuids[i] );
			}
			
			resultMap = testVault.prepareUploads( maps );
		}
		catch (Exception e)
		{
			fail( "prepareUploads threw exception: " + e );
		}
		
		if ( (resultMap == null) || (resultMap.size() != numFuids) )
			fail( "prepareUploads didn't return the appropriate number of results" );
		
		for (int i = 0; i < numFuids; i++)
		{
			if ( !resultMap.containsKey( fuids[i] ) )
				fail( "prepareUploads didn't return upload URL." );
			
			String uploadURL = (String)resultMap.get( fuids[i] );
			String regex = "http://.*/?fuid=" + fuids[i];
			
			assertTrue( uploadURL.matches( regex ) );
		}
	}
	
	
	public void testVerifyUploads_illegalFuid()
	{
		try
		{
			// Size and SHA1 are present, so the malformed fuid is the only thing that can make the
			// call throw.
			Map[] maps = new Map[1];
			maps[0] = new HashMap();
			maps[0].put( "fuid", "gtyihyb74ggh%^3*(asfe94?//!@23sjeb>." );
			maps[0].put( "size", new Integer( 0 ) );
			maps[0].put( "SHA1", "0000" );
			
			testVault.verifyUploads( maps, true );
		}
		catch ( InvalidUuidException e )
		{
			return;
		}
		catch ( Exception e2 )
		{
			fail( "verifyUploads threw exception: " + e2.getClass() );
		}

		fail( "verifyUploads accepted illegal FUID." );
	}

	public void testVerifyUploads_missingParameter()
	{
		// Two cases run in turn, first with "SHA1" missing, then with "size" missing; passed is
		// reset between them so each case must throw on its own.
		boolean passed = false;
		
		try
		{
			Map[] maps = new Map[1];
			maps[0] = new HashMap();
			maps[0].put( "fuid", "2fac1234-31f8-11b4-a222-08002b34c003" );
			maps[0].put( "size", new Integer( 0 ) );
			
			testVault.verifyUploads( maps, true );
		}
		catch ( RequiredParameterNotFoundException e )
		{
			passed = true;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "verifyUploads threw exception: " + e2.getClass() );
		}
		
		if ( !passed )
			fail( "verifyUploads accepted missing argument." );
		passed = false;
		
		try
		{
			Map[] maps = new Map[1];
			maps[0] = new HashMap();
			maps[0].put( "fuid", "2fac1234-31f8-11b4-a222-08002b34c003" );
			maps[0].put( "SHA1", "0000" );
			
			testVault.verifyUploads( maps, true );
		}
		catch ( RequiredParameterNotFoundException e )
		{
			passed = true;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "verifyUploads threw exception: " + e2.getClass() );
		}
		
		if ( !passed )
			fail( "verifyUploads accepted missing argument." );
	}
	
	public void testVerifyUploads_nonExistentFile()
	{
		try
		{
			// A well-formed fuid with no file written; the vault must throw UnknownFileException
			// rather than return a false result.
			Map[] maps = new Map[1];
			maps[0] = new HashMap();
			maps[0].put( "fuid", "2fac1234-31f8-11b4-a222-08002b34c003" );
			maps[0].put( "size", new Integer( 0 ) );
			maps[0].put( "SHA1", "0000" );
			
			testVault.verifyUploads( maps, true );
		}
		catch ( UnknownFileException e )
		{
			return;
		}
		catch ( Exception e2 )
		{
			fail( "verifyUploads threw exception: " + e2.getClass() );
		}
		
		fail( "verifyUploads worked on non-existent file." );
	}
	
	public void testVerifyUploads_badFileSize()
	{
		// The test expects a map keyed by fuid with a Boolean value for each fuid.
		Map[] maps = new Map[1];
		Map results = null;
		
		try
		{
			// A real 1024-byte file is written with its true size and signature, then the size
			// entry is changed to 42, so only the size check can disagree.
			maps[0] = goodFileWithSize( TEST_FILE_SIZE, true );
			maps[0].put( "size", new Integer( 42 ) );

			results = testVault.verifyUploads( maps, true );
		}
		catch ( Exception e )
		{
			fail( "verifyUploads threw exception: " + e.getClass() );
		}
		
		if ( results == null )
			fail( "verifyUploads returned incorrect number of results" );
		
		Boolean result = (Boolean)results.get( maps[0].get( "fuid" ) );
		if ( result == null )
			fail( "verifyUploads didn't return appropriate key/value pairs" );
		
		// Unboxing is reached only after the null check has already failed the test, so a null
		// result never gets here.
		if ( result )
			fail( "verifyUploads succeeded with bad file size" );
	}

	public void testVerifyUploads_badFileSignature()
	{
		Map[] maps = new Map[1];
		Map results = null;
		
		try
		{
			// The file and its size stay correct; the SHA1 entry becomes a new 20-byte array not
			// computed from the file's data, so only the signature check can disagree.
			maps[0] = goodFileWithSize( TEST_FILE_SIZE, true );
			maps[0].put( "SHA1", new byte[20] );
			
			results = testVault.verifyUploads( maps, true );
		}
		catch ( Exception e )
		{
			fail( "verifyUploads threw exception: " + e.getClass() );
		}
		
		if ( results == null )
			fail( "verifyUploads returned incorrect number of results" );
		
		Boolean result = (Boolean)results.get( maps[0].get( "fuid" ) );
		if ( result == null )
			fail( "verifyUploads didn't return appropriate key/value pairs" );
		
		if ( result )
			fail( "verifyUploads succeeded with bad file signature" );
	}

	public void testVerifyUploads_goodFile()
	{
		Map[] maps = new Map[1];
		Map results = null;
		
		try
		{
			// TEST_FILE_SIZE / TEST_FILE_SIZE is 1024 / 1024 = 1, so this writes a one-byte file
			// whose size and signature both match.
			maps[0] = goodFileWithSize( TEST_FILE_SIZE / TEST_FILE_SIZE, true );
			
			results = testVault.verifyUploads( maps, true );
		}
		catch ( Exception e )
		{
			fail( "verifyUploads threw exception: " + e.getClass() );
		}
		
		if ( results == null )
			fail( "verifyUploads returned incorrect number of results" );
		
		Boolean result = (Boolean)results.get( maps[0].get( "fuid" ) );
		if ( result == null )
			fail( "verifyUploads didn't return appropriate key/value pairs" );
		
		if ( !result )
			fail( "verifyUploads didn't succeed with good file" );
	}
	
	
	public void testDeleteFiles_illegalFuid()
	{
		try
		{
			// Malformed fuid for deleteFiles; only InvalidUuidException passes.
			Map[] maps = new Map[1];
			maps[0] = new HashMap();
			maps[0].put( "fuid", "gtyihyb74ggh%^3*(asfe94?//!@23sjeb>." );

			testVault.deleteFiles( maps );
		}
		catch ( InvalidUuidException e )
		{
			return;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "deleteFiles threw exception: " + e2.getClass() );
		}
		
		fail( "deleteFiles accepted illegal FUID." );
	}
	
	public void testDeleteFiles_missingParameter()
	{
		// Three bad inputs must each raise RequiredParameterNotFoundException: a null array, an
		// array whose only element is null, and a map with no "fuid" key.
		boolean passed = false;
		
		try
		{
			Map[] maps = null;
			testVault.deleteFiles( maps );
		}
		catch ( RequiredParameterNotFoundException e )
		{
			passed = true;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "deleteFiles threw exception: " + e2.getClass() );
		}
		
		if ( !passed )
			fail( "deleteFiles accepted null argument." );
		passed = false;
		
		try
		{
			Map[] maps = new Map[1];
			testVault.deleteFiles( maps );
		}
		catch ( RequiredParameterNotFoundException e )
		{
			passed = true;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "deleteFiles threw exception: " + e2.getClass() );
		}
		
		if ( !passed )
			fail( "deleteFiles accepted null argument." );
		passed = false;
		
		try
		{
			Map[] maps = new Map[1];
			maps[0] = new HashMap();
			
			testVault.deleteFiles( maps );
		}
		catch ( RequiredParameterNotFoundException e )
		{
			passed = true;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "deleteFiles threw exception: " + e2.getClass() );
		}
		
		if ( !passed )
			fail( "deleteFiles accepted missing argument." );
	}
		
	public void testDeleteFiles_nonExistentFile()
	{
		try
		{
			// A valid fuid with no file must not throw; the result must hold that fuid mapped to
			// false, and a null result or missing key also fails.
			Map[] maps = new Map[1];
			maps[0] = new HashMap();
			maps[0].put( "fuid", "2fac1234-31f8-11b4-a222-08002b34c003" );
			
			Map results = testVault.deleteFiles( maps );
			
			if ( (results == null)
					|| !results.containsKey( "2fac1234-31f8-11b4-a222-08002b34c003" )
					|| ((Boolean)results.get( "2fac1234-31f8-11b4-a222-08002b34c003" )).booleanValue() )
				fail( "deleteFiles returned true for non-existent file." );
		}
		catch ( Exception e )
		{
			fail( "deleteFiles threw exception: " + e.getClass() );
		}
	}

	public void testDeleteFiles_goodFile()
	{
		Map[] maps = new Map[1];
		Map results = null;
		
		try
		{
			// Writes a real file, deletes it, and then checks both the reported true value and
			// that nothing remains at the mapped path.
			maps[0] = goodFileWithSize( TEST_FILE_SIZE, true );
			
			results = testVault.deleteFiles( maps );
		}
		catch ( Exception e )
		{
			fail( "deleteFiles threw exception: " + e.getClass() );
		}
		
		String fuid = (String)maps[0].get( "fuid" );
		if ( (results == null) 
			|| !results.containsKey( fuid )
			|| !((Boolean)results.get( fuid )).booleanValue() )
		{
			fail( "deleteFiles returned false for good file" );
		}
		
		String filepath = null;
		try
		{
			// The path is looked up again only to check the disk; the file written by
			// goodFileWithSize must be gone.
			filepath = testVault.fuidToFilePath( (String)maps[0].get( "fuid" ) );
		}
		catch ( Exception e )
		{
			fail( "deleteFiles threw exception: " + e.getClass() );
		}
		
		File file = new File( filepath );
		if ( file.exists() )
		{
			fail( "deleteFiles said it succeeded, but file still exists." );
		}
	}
	
	
	public void testAbortUploads_illegalFuid()
	{
		try
		{
			// Malformed fuid for abortUploads; only InvalidUuidException passes.
			Map[] maps = new Map[1];
			maps[0] = new HashMap();
			maps[0].put( "fuid", "gtyihyb74ggh%^3*(asfe94?//!@23sjeb>." );

			testVault.abortUploads( maps );
		}
		catch ( InvalidUuidException e )
		{
			return;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "abortUploads threw exception: " + e2.getClass() );
		}
		
		fail( "abortUploads accepted illegal FUID." );
	}

	public void testAbortUploads_missingParameter()
	{
		// Same three cases as testDeleteFiles_missingParameter: null array, null element, map
		// without "fuid".
		boolean passed = false;
		
		try
		{
			Map[] maps = null;
			testVault.abortUploads( maps );
		}
		catch ( RequiredParameterNotFoundException e )
		{
			passed = true;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "abortUploads threw exception: " + e2.getClass() );
		}
		
		if ( !passed )
			fail( "abortUploads accepted null argument." );
		passed = false;
		
		try
		{
			Map[] maps = new Map[1];
			testVault.abortUploads( maps );
		}
		catch ( RequiredParameterNotFoundException e )
		{
			passed = true;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "abortUploads threw exception: " + e2.getClass() );
		}
		
		if ( !passed )
			fail( "abortUploads accepted null argument." );
		passed = false;
		
		try
		{
			Map[] maps = new Map[1];
			maps[0] = new HashMap();
			
			testVault.abortUploads( maps );
		}
		catch ( RequiredParameterNotFoundException e )
		{
			passed = true;
		}
		catch ( Exception e2 )
		{ // any other exception...
			fail( "abortUploads threw exception: " + e2.getClass() );
		}
		
		if ( !passed )
			fail( "abortUploads accepted missing argument." );
	}
	
	public void testAbortUploads_goodFile()
	{
		Map[] maps = new Map[1];
		
		try
		{
			// abortUploads returns nothing the test checks; success is judged only by the file
			// being removed from its mapped path.
			maps[0] = goodFileWithSize( TEST_FILE_SIZE, true );
			
			testVault.abortUploads( maps );
		}
		catch ( Exception e )
		{
			fail( "abortUploads threw exception: " + e.getClass() );
		}
		
		String filepath = null;
		try
		{
			filepath = testVault.fuidToFilePath( (String)maps[0].get( "fuid" ) );
		}
		catch ( Exception e )
		{
			fail( "abortUploads threw exception: " + e.getClass() );
		}
		
		File file = new File( filepath );
		if ( file.exists() )
		{
			fail( "abortUploads said it succeeded, but file still exists." );
		}
	}
	
	
	public void testGetDownloadURLs_nullMap()
	{
		try
		{
			// In these getDownloadURLs tests any other exception is caught and ignored, so the
			// closing fail reports it.
			testVault.getDownloadURLs( null );
		}
		catch (dalveza.esp.exception.RequiredParameterNotFoundException e)
		{
			return;
		}
		catch (Exception e)
		{
			// any other exception fails below.
		}
		
		fail( "null Map argument did not cause expected RequiredParameterNotFoundException" );
	}
	
	public void testGetDownloadURLs_emptyMap()
	{
		try
		{
			// The array's single element is still null.
			Map[] paramMaps = new Map[1];
			testVault.getDownloadURLs( paramMaps );
		}
		catch (dalveza.esp.exception.RequiredParameterNotFoundException e)
		{
			return;
		}
		catch (Exception e)
		{
			// any other exception fails below.
		}
		
		fail( "empty Map argument did not cause expected RequiredParameterNotFoundException" );
	}
	
	public void testGetDownloadURLs_badKeysMap()
	{
		try
		{
			Map[] paramMaps = new Map[1];
			paramMaps[0] = new HashMap();
			// Only an unrelated key is present, so "fuid" counts as missing.
			paramMaps[0].put( "VaultTest.bogus.key", "VaultTest.bogus.value" );
			
			testVault.getDownloadURLs( paramMaps );
		}
		catch (dalveza.esp.exception.RequiredParameterNotFoundException e)
		{
			return;
		}
		catch (Exception e)
		{
			// any other exception fails below.
		}
		
		fail( "Map argument with wrong (irrelevant) key/values did not cause expected RequiredParameterNotFoundException" );
	}
	
	public void testGetDownloadURLs_emptyValuesMap()
	{
		try
		{
			Map[] paramMaps = new Map[1];
			paramMaps[0] = new HashMap();
			// The key exists but its value is null, which must count as missing too.
			paramMaps[0].put( "fuid", null );
			
			testVault.getDownloadURLs( paramMaps );
		}
		catch (dalveza.esp.exception.RequiredParameterNotFoundException e)
		{
			return;
		}
		catch (Exception e)
		{
			// any other exception fails below.
		}
		
		fail( "Map argument with null FUID value did not cause expected RequiredParameterNotFoundException" );
	}
		
	public void testGetDownloadURLs_invalidFuidValue()
	{
		try
		{
			Map[] paramMaps = new Map[1];
			paramMaps[0] = new HashMap();
			// A present but malformed fuid must raise InvalidUuidException, not
			// RequiredParameterNotFoundException.
			paramMaps[0].put( "fuid", "gtyihyb74ggh%^3*(asfe94?//!@23sjeb>." );
			
			testVault.getDownloadURLs( paramMaps );
		}
		catch (dalveza.esp.exception.InvalidUuidException e)
		{
			return;
		}
		catch (Exception e)
		{
			// any other exception fails below.
		}
		
		fail( "Map argument with invalid FUID value did not cause expected InvalidUuidException" );
	}
	
	public void testGetDownloadURLs_goodFuidNoFile()
	{
		try
		{
			Map[] paramMaps = new Map[1];
			paramMaps[0] = new HashMap();
			// Only requires that a well-formed fuid with no stored file does not throw; the
			// returned map is not checked.
			paramMaps[0].put( "fuid", "2fac1234-31f8-11b4-a222-08002b34c003" );
			
			testVault.getDownloadURLs( paramMaps );
		}
		catch (Exception e2)
		{
			fail( "Map argument with valid FUID but no file caused unknown exception" );
		}
	}
	
	public void testGetDownloadURLs_goodSingleFile()
	{
		// Three real files are written and asked for in one call; each fuid must map to a
		// non-empty URL ending in "fuid=" and that fuid.
		int numTestFiles = 3;
		Map[] maps = new Map[numTestFiles];
		Map results = null;
		
		try
		{
			maps[0] = goodFileWithSize( TEST_FILE_SIZE, true );
			maps[1] = goodFileWithSize( TEST_FILE_SIZE, true );
			maps[2] = goodFileWithSize( TEST_FILE_SIZE, true );
			
			results = testVault.getDownloadURLs( maps );
		}
		catch ( Exception e )
		{
			fail( "Valid FUID with extant file still threw exception: "
					+ e.getClass() );
		}
		
		for (int i = 0; i < numTestFiles; i++)
		{
			String fuid = (String)maps[i].get( "fuid" );
			if ( (results == null) || !results.containsKey( fuid ) )
				fail( "getDownloadURLs returned improper results" );
			
			String url = (String)results.get( fuid );
			if ( (url == null) || (url.length() == 0) )
				fail( "getDownloadURLs returned null URL" );
			
			String regex = "http://.*/?fuid=" + fuid;
			assertTrue( url.matches( regex ) );
		}
	}
	
	
	public void testGetRepositoryName()
	{
		String name = testVault.getRepositoryName();
		// The name must be exactly "Vault".
		assertTrue( name.equals( "Vault" ) );
	}
	
	
	public void testAddFile_nullParams()
	{
		try
		{
			// With both the fuid and the stream null, only IllegalArgumentException passes; any
			// other exception falls through to fail.
			testVault.addFile( null, false, null );
		}
		catch ( IllegalArgumentException e )
		{
			return;
		}
		catch ( Exception e )
		{
			// any other exception fails below.
		}
		
		fail( "Null parameters did not cause expected IllegalArgumentException" );
	}
	
	public void testAddFile_nullFuidParam()
	{
		String testString = "This is a test";
		ByteArrayInputStream is =
				new ByteArrayInputStream( testString.getBytes() );
				
		try
		{
			// A valid stream with a null fuid must still be rejected with
			// IllegalArgumentException.
			testVault.addFile( null, false, is );
		}
		catch ( IllegalArgumentException e )
		{
			return;
		}
		catch ( Exception e )
		{
			// any other exception fails below.
		}
		
		fail( "Null fuid parameter did not cause expected IllegalArgumentException" );
	}
	
	public void testAddFile_nullIsParam()
	{
		try
		{
			// A well-formed fuid with a null stream must be rejected with
			// IllegalArgumentException.
			testVault.addFile( "2fac1234-31f8-11b4-a222-08002b34c003", false,
				null );
		}
		catch ( IllegalArgumentException e )
		{
			return;
		}
		catch ( Exception e )
		{
			// any other exception fails below.
		}
		
		fail( "Null is parameter did not cause expected IllegalArgumentException" );
	}

	public void testAddFile_invalidFuidParam()
	{
		String testString = "This is a test";
		ByteArrayInputStream is =
				new ByteArrayInputStream( testString.getBytes() );
				
		try
		{
			// A non-null but malformed fuid must raise InvalidUuidException rather than
			// IllegalArgumentException.
			testVault.addFile( "gtyihyb74ggh%^3*(asfe94?//!@23sjeb>.", false,
				is );
		}
		catch ( InvalidUuidException e )
		{
			return;
		}
		catch ( Exception e )
		{
			// any other exception fails below.
		}
		
		fail( "Invalid fuid parameter did not cause expected InvalidUuidException" );
	}

	/**
	 * Round trip: stores a short string under a new fuid, reads it back with getFile and compares
	 * the text.
	 */
	public void testAddFile_success()
	{
		String testString = "This is a test";
		ByteArrayInputStream bais =
				new ByteArrayInputStream( testString.getBytes() );

		String testFuid = new UUID().toString();
		
		try
		{
			testVault.addFile( testFuid, false, bais );
		}
		catch ( Exception e )
		{
			fail( "Received exception when not expecting one" );
		}
		
		InputStream is = null;
		
		try
		{
			is = testVault.getFile( testFuid );
		}
		catch ( Exception e )
		{
			fail( "Received exception when not expecting one" );
		}
		
		assertTrue( is != null );
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try
		{
			// IOUtils.copy reads the vault's stream to its end into the buffer, so the whole
			// stored content is compared.
			IOUtils.copy( is, baos );
		}
		catch ( IOException e )
		{
			fail( "Received exception when not expecting one" );
		}
		
		// getBytes and toString both use the platform default charset, so this ASCII text survives
		// the round trip unchanged.
		assertTrue( testString.equals( baos.toString() ) );
	}
}
