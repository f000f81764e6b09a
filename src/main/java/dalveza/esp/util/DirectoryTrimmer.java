package dalveza.esp.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Deletes the oldest files in a directory (or two) that
 * match a set regex, once they exceed some specified limit.
 * 
 *
 */

public class DirectoryTrimmer {
	
	private File parentDir;
	private File altDir;
	private Pattern filePattern;
	private int filesToRetain;

	/**
	 * 
	 * @param mainDir - the directory to scan
	 * @param altDir - a secondary directory to scan (may be null)
	 * @param fileRegex - the regex filter selecting the files to perform deletion on
	 * @param filesToRetain - the number of files to keep
	 */
	public DirectoryTrimmer(File mainDir, File altDir, String fileRegex, int filesToRetain) {
		this.parentDir = mainDir;
		if (altDir != null) {
			// An alternate directory equal to the main one is dropped, so its files are not
			// counted twice.
			this.altDir = (mainDir.equals(altDir) ? null : altDir);
		}
		
		this.filePattern = Pattern.compile(fileRegex);
		this.filesToRetain = filesToRetain;
	}
	
	public void trim() {
		List<File> files = new ArrayList<File>(1000);
		
		for (File f : parentDir.listFiles()) {
			// matches() requires the whole file name to fit the pattern.
			boolean fileMatches = filePattern.matcher(f.getName()).matches();
			if (fileMatches) {
				files.add(f);
			}
		}
		
		if (altDir != null) {
			for (File f : altDir.listFiles()) {
				boolean fileMatches = filePattern.matcher(f.getName()).matches();
				if (fileMatches) {
					files.add(f);
				}
			}
		}
		
		Collections.sort(files, new Comparator<File>(){
			@Override
			public int compare(File f1, File f2) {
				// Sorts oldest first. signum avoids narrowing the long difference into an int.
				long retVal = f1.lastModified() - f2.lastModified();
				return Long.signum(retVal);
			}
		});
		
		//even if this is negative it won't trigger trimming
		if (filesToRetain >= files.size()) return; 
		//but this handles the negative case
		if (filesToRetain < 0) return;
		
		// Deletes the oldest files beyond the limit: 12 matches with filesToRetain 10 delete the
		// two oldest.
		int minimumIndexToKeep = files.size() - filesToRetain;
		for (int i = 0; i < minimumIndexToKeep; i++) {
			files.get(i).delete();
		}
	}

}
