/*
 * Upgrades the database and repository tar archives of a backup from an older format version to a
 * newer one by running a chain of converter classes over them. A static table maps each
 * "source/target" version pair to an ordered list of converter class names, and getConverterNames
 * also tries the pair with versions cut to major.minor. doDatabaseConversion and
 * doRepositoryConversion load that list, instantiate each converter and run its passes one after
 * another. Each pass reads the current tar stream and writes a temp file, and the temp file is
 * reopened as the next input. Closing that reopened stream deletes its temp file.
 */
package dalveza.esp.db.backup.converter;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class Convert {

	/**
	 * Keys are built by buildConvertersMapKey as "source/target"; each value is an ordered list of
	 * fully qualified converter class names, applied first to last, and both map and lists are
	 * unmodifiable.
	 */
	private static final Map<String,List<String>> CONVERTERS;
	/**
	 * Every key in the table targets "4.2", matching this value.
	 */
	private static final String currentVersion = "4.2";

	static {
		// Each entry gets a fresh list because the previous one is already wrapped and stored.
		// Order matters, since each converter reads what the one before it wrote. The "4.1" entry
		// holds an empty list, so the lookup succeeds but no converter runs.
		ArrayList<String> converterNames = null;
		HashMap<String,List<String>> converters = new HashMap<String,List<String>>();
	
		converterNames = new ArrayList<String>();
		converters.put(buildConvertersMapKey("4.1","4.2"), Collections.unmodifiableList(converterNames));

		converterNames = new ArrayList<String>();
		converterNames.add("dalveza.esp.db.backup.converter.convert4_0To4_1.Convert4_0To4_1");
		converters.put(buildConvertersMapKey("4.0","4.2"), Collections.unmodifiableList(converterNames));

		converterNames = new ArrayList<String>();
		converterNames.add("dalveza.esp.db.backup.converter.convert3_2To4_0.Convert3_2To4_0");
		converterNames.add("dalveza.esp.db.backup.converter.convert4_0To4_1.Convert4_0To4_1");
		converters.put(buildConvertersMapKey("3.3","4.2"), Collections.unmodifiableList(converterNames));

		converterNames = new ArrayList<String>();
		converterNames.add("dalveza.esp.db.backup.converter.convert3_2To4_0.Convert3_2To4_0");
		converterNames.add("dalveza.esp.db.backup.converter.convert4_0To4_1.Convert4_0To4_1");
		converters.put(buildConvertersMapKey("3.2","4.2"), Collections.unmodifiableList(converterNames));

		converterNames = new ArrayList<String>();
		converterNames.add("dalveza.esp.db.backup.converter.convert3_1To3_2.Convert3_1To3_2");
		converterNames.add("dalveza.esp.db.backup.converter.convert3_2To4_0.Convert3_2To4_0");
		converterNames.add("dalveza.esp.db.backup.converter.convert4_0To4_1.Convert4_0To4_1");
		converters.put(buildConvertersMapKey("3.1","4.2"), Collections.unmodifiableList(converterNames));

		converterNames = new ArrayList<String>();
		converterNames.add("dalveza.esp.db.backup.converter.convert3_0To3_1.Convert3_0To3_1");
		converterNames.add("dalveza.esp.db.backup.converter.convert3_1To3_2.Convert3_1To3_2");
		converterNames.add("dalveza.esp.db.backup.converter.convert3_2To4_0.Convert3_2To4_0");
		converterNames.add("dalveza.esp.db.backup.converter.convert4_0To4_1.Convert4_0To4_1");
		converters.put(buildConvertersMapKey("3.0","4.2"), Collections.unmodifiableList(converterNames));

		converterNames = new ArrayList<String>();
		converterNames.add("dalveza.esp.db.backup.converter.convert2_1To3_0.Convert2_1To3_0");
		converterNames.add("dalveza.esp.db.backup.converter.convert3_0To3_1.Convert3_0To3_1");
		converterNames.add("dalveza.esp.db.backup.converter.convert3_1To3_2.Convert3_1To3_2");
		converterNames.add("dalveza.esp.db.backup.converter.convert3_2To4_0.Convert3_2To4_0");
		converterNames.add("dalveza.esp.db.backup.converter.convert4_0To4_1.Convert4_0To4_1");
		converters.put(buildConvertersMapKey("2.1","4.2"), Collections.unmodifiableList(converterNames));

		converterNames = new ArrayList<String>();
		converterNames.add("dalveza.esp.db.backup.converter.convert2_0To2_1.Convert2_0To2_1");
		converterNames.add("dalveza.esp.db.backup.converter.convert2_1To3_0.Convert2_1To3_0");
		converterNames.add("dalveza.esp.db.backup.converter.convert3_0To3_1.Convert3_0To3_1");
		converterNames.add("dalveza.esp.db.backup.converter.convert3_1To3_2.Convert3_1To3_2");
		converterNames.add("dalveza.esp.db.backup.converter.convert3_2To4_0.Convert3_2To4_0");
		converterNames.add("dalveza.esp.db.backup.converter.convert4_0To4_1.Convert4_0To4_1");
		converters.put(buildConvertersMapKey("2.0","4.2"), Collections.unmodifiableList(converterNames));

		CONVERTERS = Collections.unmodifiableMap(converters);
	}
	
	/**
	 * A table hit counts as needing conversion even when its list is empty, e.g. "4.1" to "4.2".
	 * Without a hit, versions that differ only past major.minor need none: "4.2.1" and "4.2" both
	 * trim to "4.2", so the result is false. Any other mismatch returns true, e.g. "1.0" to "4.2",
	 * and the conversion methods then throw because no converter list exists.
	 */
	public static boolean needConversion(String sourceVersion, String targetVersion) {
		if (sourceVersion.equals(targetVersion)) return false;
		
		if (null != getConverterNames(sourceVersion,targetVersion)) {
			return true;
		}
		
		String sourceVersionTrimmed = trimDotDot(sourceVersion);
		if (null == sourceVersionTrimmed) sourceVersionTrimmed = sourceVersion;
		String targetVersionTrimmed = trimDotDot(targetVersion);
		if (null == targetVersionTrimmed) targetVersionTrimmed = targetVersion;

		if (sourceVersionTrimmed.equals(targetVersionTrimmed)) {
			return false;
		} else {
			return true;
		}
		
	}
	
	/**
	 * The caller's stream is closed after the first pass that runs. The returned stream is either
	 * the untouched input, when no converter needs database work, or a gzip tar over the last temp
	 * file, which the caller must close to delete it.
	 */
	public static TarArchiveInputStream doDatabaseConversion(String sourceVersion, String targetVersion, TarArchiveInputStream tis) throws DatastoreOperationFailedException, DatastoreOperationCancelledException {

		TarArchiveInputStream currentTis = tis;
		ConverterIF converterInst = null;
		
		List<String> converterNames = getConverterNames(sourceVersion, targetVersion);
		if (null == converterNames) {
			throw new DatastoreOperationFailedException("Converter does not exist to convert " + sourceVersion + " to " + targetVersion + ".");
		}
		
		CoreServiceLog.info("Converting database portion of backup file from version " + sourceVersion + " to version " + targetVersion);
		
		// All class names are resolved before any converter is created, so a missing class fails
		// before any temp file is written.
		List<Class<ConverterIF>> converterClasses = reflectConverterNames(converterNames);
		for (Class<ConverterIF> converterClass : converterClasses) {
		
			converterInst = null;
			try {
				// Converters need a public no-argument constructor; a fresh instance is made for
				// each conversion call.
				converterInst = converterClass.newInstance();
			} catch (IllegalAccessException iae) {
				throw new DatastoreOperationFailedException("Unable to instantiate a new instance of converter class: " + converterClass.getName());
			} catch (InstantiationException ie) {
				throw new DatastoreOperationFailedException("Unable to instantiate a new instance of converter class: " + converterClass.getName());
			}
		
			if (converterInst.isDatabaseConversionRequired()) {
				// data carries state from one pass to the next within a single converter and
				// starts again at null for each converter.
				Object data = null;
				// The pass count is read again on every iteration; zero passes means this
				// converter writes nothing.
				for (int pass = 1; pass <= converterInst.getDatabasePassesRequired(); pass++) {
					CoreServiceLog.debug("Running database conversion class " + converterClass.getName() + " - pass " + new Integer(pass).toString());
					File tempFile = null;
					try {
						tempFile = File.createTempFile("convert","",new File(System.getProperty("java.io.tmpdir")));
					} catch (IOException ioe) {
						throw new DatastoreOperationFailedException("Unable to create temporary conversion file",ioe);
					}
					data = doDatabaseConversionEx(tempFile, currentTis, converterInst, pass, data);
					try {
						// The previous input must be closed before being replaced; if it is a
						// temp-file stream, closing it also deletes that file.
						currentTis.close();
					} catch (IOException ioe) {
						throw new DatastoreOperationFailedException("Unable to close stream to temporary conversion file: " + tempFile.getPath());
					}
					// the output of this pass becomes the input of the next one
					currentTis = buildDeleteOnCloseTis(tempFile,true);
				}
			}
			
		}

		return currentTis;
	}

	/**
	 * Same chain as doDatabaseConversion, but it checks the repository flags and pass counts and
	 * reads and writes plain tar with no gzip layer.
	 */
	public static TarArchiveInputStream doRepositoryConversion(String sourceVersion, String targetVersion, TarArchiveInputStream tis) throws DatastoreOperationFailedException, DatastoreOperationCancelledException {

		TarArchiveInputStream currentTis = tis;
		ConverterIF converterInst = null;
		
		List<String> converterNames = getConverterNames(sourceVersion, targetVersion);
		if (null == converterNames) {
			throw new DatastoreOperationFailedException("Converter does not exist to convert " + sourceVersion + " to " + targetVersion + ".");
		}
		
		CoreServiceLog.info("Converting repository portion of backup file from version " + sourceVersion + " to version " + targetVersion);
		
		List<Class<ConverterIF>> converterClasses = reflectConverterNames(converterNames);
		for (Class<ConverterIF> converterClass : converterClasses) {
		
			converterInst = null;
			try {
				converterInst = converterClass.newInstance();
			} catch (IllegalAccessException iae) {
				throw new DatastoreOperationFailedException("Unable to instantiate a new instance of converter class: " + converterClass.getName());
			} catch (InstantiationException ie) {
				throw new DatastoreOperationFailedException("Unable to instantiate a new instance of converter class: " + converterClass.getName());
			}
		
			if (converterInst.isRepositoryConversionRequired()) {
				Object data = null;
				for (int pass = 1; pass <= converterInst.getRepositoryPassesRequired(); pass++) {
					CoreServiceLog.debug("Running repository conversion class " + converterClass.getName() + " - pass " + new Integer(pass).toString());
					File tempFile = null;
					try {
						tempFile = File.createTempFile("convert","",new File(System.getProperty("java.io.tmpdir")));
					} catch (IOException ioe) {
						throw new DatastoreOperationFailedException("Unable to create temporary conversion file",ioe);
					}
					data = doRepositoryConversionEx(tempFile, currentTis, converterInst, pass, data);
					try {
						currentTis.close();
					} catch (IOException ioe) {
						throw new DatastoreOperationFailedException("Unable to close stream to temporary conversion file: " + tempFile.getPath());
					}
					// the output of this pass becomes the input of the next one
					currentTis = buildDeleteOnCloseTis(tempFile,false);
				}
			}
				
		}
		
		return currentTis;
	}
	
	/**
	 * Builds file, gzip and tar output streams in that order and lets the converter fill the tar
	 * for this pass. After a successful close the locals are set to null so the finally block
	 * skips them. On failure, finally closes only the outermost stream that was built, and it
	 * clears the inner ones because closing the outer one closes them too.
	 */
	private static Object doDatabaseConversionEx(File tempFile, TarArchiveInputStream currentTis, ConverterIF converterInst, int pass, Object data) throws DatastoreOperationFailedException, DatastoreOperationCancelledException {
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		TarArchiveOutputStream tos = null;
		try {
			fos = new FileOutputStream(tempFile);
			gzos = new GZIPOutputStream(fos);
			tos = new TarArchiveOutputStream(gzos);
			data = converterInst.doDatabaseConversion(currentTis, tos, pass, data);
			tos.close();
			tos = null;
			gzos = null;
			fos = null;
		} catch (DatastoreOperationCancelledException e) {
			// Cancellation is rethrown as is, so the catch for IOException below does not wrap it.
			throw e;
		} catch (IOException e) {
			throw new DatastoreOperationFailedException("Exception converting database.tar.gz",e);
		} finally {
			if (null != tos) {
				try {
					tos.close();
					gzos = null;
					fos = null;
				} catch (IOException e) {
					throw new DatastoreOperationFailedException("Could not close TarOutputStream",e);
				}
			}
			if (null != gzos) {
				try {
					gzos.close();
					fos = null;
				} catch (IOException e) {
					throw new DatastoreOperationFailedException("Could not close GZIPOutputStream",e);
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					throw new DatastoreOperationFailedException("Could not close FileOutputStream",e);
				}
			}
		}
		return data;
	}


	/**
	 * Same close handling as doDatabaseConversionEx, but the tar is written straight to the file
	 * with no gzip layer, which matches the plain tar that doRepositoryConversion reopens.
	 */
	private static Object doRepositoryConversionEx(File tempFile, TarArchiveInputStream currentTis, ConverterIF converterInst, int pass, Object data) throws DatastoreOperationFailedException, DatastoreOperationCancelledException {
		FileOutputStream fos = null;
		TarArchiveOutputStream tos = null;
		try {
			fos = new FileOutputStream(tempFile);
			tos = new TarArchiveOutputStream(fos);
			data = converterInst.doRepositoryConversion(currentTis, tos, pass, data);
			tos.close();
			tos = null;
			fos = null;
		} catch (DatastoreOperationCancelledException e) {
			throw e;
		} catch (IOException e) {
			throw new DatastoreOperationFailedException("Exception converting database.tar.gz",e);
		} finally {
			if (null != tos) {
				try {
					tos.close();
					fos = null;
				} catch (IOException e) {
					throw new DatastoreOperationFailedException("Could not close TarOutputStream",e);
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					throw new DatastoreOperationFailedException("Could not close FileOutputStream",e);
				}
			}
		}
		return data;
	}



	/**
	 * useGZipStream must match how the file was written: true for the database output and false
	 * for the repository output. If a wrapper fails to build, for example when the GZIPInputStream
	 * constructor cannot read a valid header, finally closes what was opened, and that also
	 * deletes the file.
	 */
	private static TarArchiveInputStream buildDeleteOnCloseTis(File file, boolean useGZipStream) throws DatastoreOperationFailedException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		GZIPInputStream gzis = null;
		TarArchiveInputStream tis = null;
		try {
			fis = new DeleteOnCloseFileInputStream(file);
			bis = new BufferedInputStream(fis);
			if (useGZipStream) {
				gzis = new GZIPInputStream(bis);
				tis = new TarArchiveInputStream(gzis);
			} else {
				tis = new TarArchiveInputStream(bis);
			}
		} catch (FileNotFoundException fnfe) {
			throw new DatastoreOperationFailedException("Exception creating TarArchiveInputStream", fnfe);
		} catch (IOException ioe) {
			throw new DatastoreOperationFailedException("Exception creating TarArchiveInputStream", ioe);
		} finally {
			if (null == tis) {
				if (gzis != null) {
					try {
						gzis.close();
						bis = null;
						fis = null;
					} catch (IOException e) {
						throw new DatastoreOperationFailedException("Could not close GZIPInputStream",e);
					}
				}
				if (bis != null) {
					try {
						bis.close();
						fis = null;
					} catch (IOException e) {
						throw new DatastoreOperationFailedException("Could not close BufferedInputStream",e);
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						throw new DatastoreOperationFailedException("Could not close DeleteOnCloseFileInputStream",e);
					}
				}	
			}
		}
		return tis;
	}

	/**
	 * Lookups run in a fixed order: exact pair, then the trimmed target, then the trimmed source,
	 * then both trimmed. For "4.0.3" to "4.2.1", "4.0.3/4.2.1", "4.0.3/4.2" and "4.0/4.2.1" all
	 * miss, and "4.0/4.2" returns one converter. A result of null means no path exists.
	 */
	private static List<String> getConverterNames(String sourceVersion, String targetVersion) {

		List<String> converterNames = null;
		
		converterNames = CONVERTERS.get(buildConvertersMapKey(sourceVersion,targetVersion));
		
		// no exact match: retry with versions cut down to major.minor
		if (null == converterNames) {
			
			String sourceVersionTrimmed = trimDotDot(sourceVersion);
			if (null == sourceVersionTrimmed) sourceVersionTrimmed = sourceVersion;
			String targetVersionTrimmed = trimDotDot(targetVersion);
			if (null == targetVersionTrimmed) targetVersionTrimmed = targetVersion;

			if (false == targetVersion.equals(targetVersionTrimmed)) {
				converterNames = CONVERTERS.get(buildConvertersMapKey(sourceVersion,targetVersionTrimmed));
			}
			if ((null == converterNames) && (false == sourceVersion.equals(sourceVersionTrimmed))) {
				converterNames = CONVERTERS.get(buildConvertersMapKey(sourceVersionTrimmed,targetVersion));
			}
			if ((null == converterNames) && (false == sourceVersion.equals(sourceVersionTrimmed)) && (false == targetVersion.equals(targetVersionTrimmed))) {
				converterNames = CONVERTERS.get(buildConvertersMapKey(sourceVersionTrimmed,targetVersionTrimmed));
			}
			
		}
			
		return converterNames;

	}
	
	// reduces a version such as "4.2.1" to its first two parts ("4.2")
	private static String trimDotDot(String version) {
		// Splitting with the regex "\\." drops trailing empty pieces. When nothing is left, null
		// is returned and callers fall back to the untrimmed string. A one-part version such as
		// "4" comes back unchanged.
		if (null == version) throw new IllegalArgumentException("version parameter cannot be null");
		String[] pieces = version.split("\\.");
		switch (pieces.length) {
		case 0: {
			return null;
		}
		case 1: {
			return pieces[0];
		}
		default: {
			return pieces[0] + '.' + pieces[1];
		}
		}
	}

	private static List<Class<ConverterIF>> reflectConverterNames(List<String> converterNames) throws DatastoreOperationFailedException {
		ArrayList<Class<ConverterIF>> classes = new ArrayList<Class<ConverterIF>>();
		for (String converterName : converterNames) {
			Class<ConverterIF> c = null;
			try {
				// The cast is unchecked; a named class that does not implement ConverterIF only
				// fails later, when its instance is assigned to a ConverterIF variable.
				c = (Class<ConverterIF>)Class.forName(converterName);
			} catch (ClassNotFoundException e) {
				throw new DatastoreOperationFailedException("Could not find converter class: " + converterName + ".", e);
			}
			classes.add(c);
		}
		return classes;
	}

	private static String buildConvertersMapKey(String sourceVersion, String targetVersion) {
		// For example, "3.1" and "4.2" give "3.1/4.2".
		return sourceVersion + "/" + targetVersion;
	}

	/**
	 * Lets a temp conversion file live only as long as the stream that reads it.
	 */
	private static class DeleteOnCloseFileInputStream extends FileInputStream {
		private File file;
		public DeleteOnCloseFileInputStream(File file) throws FileNotFoundException {
			super(file);
			this.file = file;
		}
		@Override
		public void close() throws IOException {
			super.close();
			// Deletion runs after the file handle is released. A failed delete raises an
			// IOException, so closing a second time fails because the file is already gone.
			if (false == file.delete()) {
				throw new IOException("Unable to delete file during close.");
			}
		}
	}

}
