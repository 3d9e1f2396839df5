/*
 * Accepts files in the current file's folder whose names extend its name but don't end in .zip or
 * .enc, e.g. app.log.1 but not app.log.1.zip.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

class BackupFileFilter implements FilenameFilter {

	private String baseName;
	private File directory;
	
	public BackupFileFilter(File currentFile) {
		directory = currentFile.getParentFile();
		baseName = currentFile.getName();
	}
	
	@Override
	public boolean accept(File dir, String name) {
		if (dir.equals(directory) &&
			name.startsWith(baseName) &&
			!name.equals(baseName) &&
			!name.endsWith(".zip") &&
			!name.endsWith(".enc")) {
			return true;
		} 
		
		return false;
	}

}
