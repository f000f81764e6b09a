/*
 * Defines one step in the backup upgrade chain. Convert creates the step with no arguments, checks
 * each flag, and calls the matching conversion once per pass, up to the pass count it reports.
 */
package dalveza.esp.db.backup.converter;

import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public interface ConverterIF {

	boolean isRepositoryConversionRequired();

	int getRepositoryPassesRequired();
	
	/**
	 * Reads the previous pass's tar and writes this pass's tar; the returned object is passed in
	 * as data on the next pass.
	 */
	Object doRepositoryConversion(TarArchiveInputStream tis, TarArchiveOutputStream tos, int pass, Object data) throws DatastoreOperationFailedException, DatastoreOperationCancelledException;

	boolean isDatabaseConversionRequired();

	int getDatabasePassesRequired();

	/**
	 * The tar streams are gzip-compressed here, unlike in repository conversion.
	 */
	Object doDatabaseConversion(TarArchiveInputStream tis, TarArchiveOutputStream tos, int pass, Object data) throws DatastoreOperationFailedException, DatastoreOperationCancelledException;

}
