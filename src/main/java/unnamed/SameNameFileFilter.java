/*
 * Accepts entries in the current file's folder whose names extend its name, e.g. app.log.1 for
 * app.log, but not app.log itself.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

class SameNameFileFilter implements FilenameFilter {

	private String baseName;
	private File directory;
	
	public SameNameFileFilter(File currentFile) {
		directory = currentFile.getParentFile();
		baseName = currentFile.getName();
	}
	
	@Override
	public boolean accept(File dir, String name) {
		if (dir.equals(directory) && 
			name.startsWith(baseName) &&
			!name.equals(baseName)) {
			return true;
		} 
		
		return false;
	}

}
