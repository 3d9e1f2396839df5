/*
 * Extends log4j's daily rolling appender with a cap on backups. log4j calls setFile when the file
 * is opened and at each roll, and that call raises a flag. The next appended event then deletes
 * the oldest same-name backups beyond maxBackupIndex and clears the flag.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class MaxBackupFileAppender extends DailyRollingFileAppender {
	
	/**
	 * Defaults to 0, which deletes every backup at each cleanup.
	 */
	private int maxBackupIndex;
	private boolean fileChanged;
	
	public MaxBackupFileAppender() {
		super();
	}
	
	public MaxBackupFileAppender(Layout layout, String filename, String datePattern)
			throws IOException {
		super(layout, filename, datePattern);
	}
		
	public void setMaxBackupIndex( int maxBackupIndex ) {
	      this.maxBackupIndex = maxBackupIndex;
	}

	public int getMaxBackupIndex() {
		return maxBackupIndex;
	}

	@Override
	public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException{
		super.setFile(fileName, append, bufferedIO, bufferSize);
		fileChanged = true;
	}
	
	@Override
	protected void subAppend(LoggingEvent event)	{
		super.subAppend(event);
		if (fileChanged) {
			// The absolute form gives a bare file name its folder too.
			File currentFile = new File(fileName).getAbsoluteFile();
			File logDirectory = currentFile.getParentFile();
			// Lists names that extend the current file's name, so rolled files count but the
			// active file does not.
			String[] oldfiles = logDirectory.list(new SameNameFileFilter(currentFile));
			List<String> deleteList = getFilesForDeletion(oldfiles);
			for( int index = 0 ; index < deleteList.size() ; index++ ){
				File deleteFile = new File( logDirectory, deleteList.get(index) );
				if (deleteFile.exists()) {
					deleteFile.delete();
				}
			}
			
			fileChanged = false;
		}
	}
	
	private List<String> getFilesForDeletion(String[] oldfiles) {
		List<String> deleteFiles = new ArrayList<String>();
		if (oldfiles == null || oldfiles.length == 0) {
			return deleteFiles;
		}
		
		// TreeSet sorts the names as text and drops duplicates; the oldest come first only when
		// the date suffix sorts in time order as text.
		List<String> sortedFiles = new ArrayList<String>(new TreeSet<String>(Arrays.asList(oldfiles)));
		
		// E.g. five backups with maxBackupIndex 3 delete the first two.
		if (sortedFiles.size() > maxBackupIndex) {
			for (int index = 0; (index < sortedFiles.size() - maxBackupIndex) && index < sortedFiles.size(); index++) {
				deleteFiles.add(sortedFiles.get(index));
			}
		}
		
		return deleteFiles;
	}
	
}
