/*
 * Builds tar archives from directory trees, extracts plain or gzipped tar archives, and gzips or
 * ungzips single files, all with Commons Compress streams and a 4096-byte buffer. tarDirectory
 * checks its arguments, opens the tar stream and hands it to the recursive
 * tarDirectoryAndChildren, which names each entry relative to the source directory's own name.
 * untar walks the entries and passes directories to makeDirectoryForTarEntry and regular files to
 * writeFileForTarEntry. Both of those resolve every entry name through resolveEntryFile, which
 * throws when the path lands outside the output directory.
 */
package dalveza.esp.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Utilities for TAR and GZIP operations.
 * 
 * 
 */

public class CompressUtils {

	/**
	 * Chunk size for every copy loop; writeFileForTarEntry also uses it as the largest single read
	 * from an entry.
	 */
	private static final int OUT_BUFFER_MAX = 4096;
	
	public static void tarDirectory(File sourceDirectory, File outputTarFile ) throws IOException {
		
		if (!sourceDirectory.exists()) {
			throw new IOException("source directory for tar operation does not exist");
		}
		if (!sourceDirectory.isDirectory()) {
			throw new IOException("source directory for tar operation is not a directory");
		}
		if (!outputTarFile.exists()) {
			if (!outputTarFile.createNewFile()) {
				throw new IOException("could not create new tar file.");
			}
		}
		TarArchiveOutputStream tos = new TarArchiveOutputStream(new FileOutputStream(outputTarFile));
		// GNU long-name mode lets entry names longer than the classic tar header name field be
		// written.
		tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
		try {
			byte[] buf = new byte[OUT_BUFFER_MAX];
			tarDirectoryAndChildren(sourceDirectory, tos, buf, "");		
			// finish writes the end-of-archive records; close sits in finally so the file handle
			// is released even when a child fails to copy.
			tos.finish();
		} finally {
			tos.close();
		}
	}
	
	/**
	 * Tars up a directory recursively.   The running of "tar -tvf foo.tar" should resemble:
	 * 
	 * host:28 user$ tar -tvf user-foo.tar 
	 * drwxrwxrwx  0 0      0           0 Sep 17 10:03 user-foo/
	 * drwxr-xr-x  0 user   staff       0 Sep 17 10:03 user-foo/mysql-5.0.88-osx10.5-x86_64_5/
	 * -rw-r--r--  0 user   staff    1989 Jul 21 22:02 user-foo/mysql-5.0.88-osx10.5-x86_64_5/my-innodb-heavy-4G.cnf
	 *
	 * @param directory
	 * @param tos
	 * @param buf
	 * @param relativePath
	 * @throws IOException
	 */
	private static void tarDirectoryAndChildren(File directory, TarArchiveOutputStream tos, byte[] buf, String relativePath) throws IOException {

		TarArchiveEntry directoryEntry = new TarArchiveEntry(directory);
		
		 // tars will contain the entire path relative to the root folder.
		 // If you untar before making any important checks, you'll overwrite 
		 // files unawares
		String thisParentRelativePath = null;
		// An empty or null relativePath marks the top-level call, so a source named "foo" gives
		// entry "foo" and its subdirectory "bar" gives "foo" + File.separator + "bar".
		if ( (null == relativePath) || (relativePath.length() == 0) ) {
			thisParentRelativePath = directory.getName();
		} else {
			thisParentRelativePath = relativePath + File.separator + directory.getName();
		}
		directoryEntry.setName(thisParentRelativePath);
		
		// A directory entry carries no data, so it is closed right after being put.
		tos.putArchiveEntry(directoryEntry);
		tos.closeArchiveEntry();
		
		File[] children = directory.listFiles();
		for (File child : children) {
			if (!child.isDirectory()) {
				TarArchiveEntry childFileEntry = new TarArchiveEntry(child);
				childFileEntry.setName(thisParentRelativePath + File.separator + child.getName());
				tos.putArchiveEntry(childFileEntry);
				// The file's bytes are streamed into the open entry through the shared buffer, and
				// the entry is closed only after the last chunk.
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(child));
				try {
					int n = 0;
					while ( (-1) != (n = bis.read(buf)) ) {
						tos.write(buf, 0, n);
					}
				} finally {
					bis.close();
				}
				tos.closeArchiveEntry();
				tos.flush();
			} else {
				// The recursion passes down this directory's path so the prefix builds up with
				// each nested level.
				tarDirectoryAndChildren(child, tos, buf, thisParentRelativePath);
			}
		}
	}
	
	/**
	 * Returns the first directory entry that was extracted, or null when the archive holds no
	 * directory entries.
	 */
	public static File untar(File sourceArchive, File outputParentDirectory) throws IOException {
		
		File topDir = null;
		
		if (!outputParentDirectory.exists()) {
			outputParentDirectory.mkdirs();
		}
		
		boolean alsoUnGZip = false;
		// The suffix check ignores case, so "backup.tar.GZ" is decoded through gzip while
		// "backup.tgz" is not.
		if (sourceArchive.getName().toLowerCase().endsWith(".gz")) {
			alsoUnGZip = true;
		}
		
		TarArchiveInputStream tis = null;
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceArchive));
		try {
			if (alsoUnGZip) {
				tis = new TarArchiveInputStream(new GzipCompressorInputStream(bis));
			} else {
				tis = new TarArchiveInputStream(bis);
			}
			try {
				TarArchiveEntry entry = null;
				
				// An entry that is neither a directory nor a regular file matches no branch and is
				// skipped.
				while (null != (entry = tis.getNextTarEntry())) {
					if (entry.isDirectory()) {
						// For an archive made by tarDirectory, the first directory entry is the
						// root folder, so topDir points at it.
						if (null == topDir) {
							topDir = makeDirectoryForTarEntry(entry,outputParentDirectory);
						} else {
							makeDirectoryForTarEntry(entry,outputParentDirectory);
						}
					} else if (entry.isFile()) {
						writeFileForTarEntry(entry,outputParentDirectory, tis);
					}
				}
			} finally {
				tis.close();
			}
		} finally {
			bis.close();
		}
		
		return topDir;
	}
	
	/**
	 * A regular file sitting at the target path is deleted and replaced by a directory, an
	 * existing directory is left as it is, and mkdirs also creates any missing parents.
	 */
	public static File makeDirectoryForTarEntry(TarArchiveEntry entry, File parentDirectory) throws IOException {
		
		String fileName = entry.getName();
		File newDirectory = resolveEntryFile(parentDirectory, fileName);
		boolean exists = newDirectory.exists();
		if (exists) {
			if (newDirectory.isFile()) {
				newDirectory.delete();
				newDirectory.mkdirs();
			}
		} else {
			newDirectory.mkdirs();
		}	
		return newDirectory;
	}
	
	/**
	 * Reads from tis, which must be positioned at this entry. The parent directory should already
	 * exist, which holds when directory entries come before their files, as tarDirectory writes
	 * them.
	 */
	public static File writeFileForTarEntry(TarArchiveEntry entry, File parentDirectory, TarArchiveInputStream tis) throws IOException {
		
		File outputFile = resolveEntryFile(parentDirectory, entry.getName());
		if (outputFile.exists()) {
			outputFile.delete(); //replace the old file.
		}
		
		// treat a tar entry's contents as a stream
		// from which to read data in chunks.
		// we know how much data to read because
		// an entry's length can be determined.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
		try{
			byte[] buf = new byte[OUT_BUFFER_MAX];
			long count = 0;
			long total = 0;
			long entryLength = entry.getSize();
			long max = OUT_BUFFER_MAX;
			
			// max is capped to the bytes left in the entry. For a 5000-byte entry the first read
			// asks for 4096, then max drops to 904, and the loop stops at 5000. A zero-length
			// entry reads 0 bytes and breaks at once.
			if (total+max > entryLength) {
				max = entryLength-total;
			}
			
			while ( -1 != (count = tis.read(buf,0,(int)max)) ) {
				// writing as byte[] for performance.
				bos.write(buf, 0, (int)count);
				total += count;
				if (total >= entryLength) {
					break;
				} else if (total+max > entryLength) {
					max = entryLength-total;
				}
			}
			bos.flush();
		} finally {
			bos.close();
		}
		
		return outputFile;
	}
	
	/**
	 * Both paths are made canonical, so "../x" is resolved before the check. The separator is
	 * added to the base so a sibling such as "/out2" does not pass as being under "/out".
	 */
	private static File resolveEntryFile(File parentDirectory, String entryName) throws IOException {
		File target = new File(parentDirectory, entryName);
		String basePath = parentDirectory.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("tar entry is outside of the target directory: " + entryName);
		}
		return target;
	}
	
	/**
	 * The whole source file is compressed into targetFile, which is created or truncated.
	 */
	public static void gzipFile(File sourceFile, File targetFile) throws IOException {
		
		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(sourceFile));
		try {
			GzipCompressorOutputStream gsOut = new GzipCompressorOutputStream(new FileOutputStream(targetFile));
			try {
				byte[] buffer = new byte[OUT_BUFFER_MAX];
				int n = 0;		
				while ( -1 != (n = bin.read(buffer))  ) {
					 gsOut.write(buffer,0,n);				 
				}
				// The gzip stream is completed when it is closed in finally, so close must run
				// even after a write error.
				gsOut.flush();
			} finally {
				gsOut.close();
			}
		} finally {
			bin.close();
		}
	}
	
	/**
	 * Reverses gzipFile, writing the decompressed bytes of sourceFile to targetFile.
	 */
	public static void ungzipFile(File sourceFile, File targetFile) throws IOException {
		GzipCompressorInputStream gzIn = new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(sourceFile)));
		try {
			FileOutputStream fos = new FileOutputStream(targetFile);
			try {
				byte[] buffer = new byte[OUT_BUFFER_MAX];
				int n = 0;		
				while ( -1 != (n = gzIn.read(buffer))  ) {
					 fos.write(buffer,0,n);				 
				}
				fos.flush();
			} finally {
				fos.close();
			}
		} finally {
			gzIn.close();
		}
	}
}
