/*
 * Receives ftp4j progress callbacks for one transfer and mirrors them onto a PendingFile, while a
 * static map shared by all instances records every file whose transfer has started and not yet
 * ended. The first constructor registers the file under its id, and transferred keeps the file's
 * transferred size current. completed, aborted and failed remove the file from the map.
 */
package forth.ri.filetransfer;

import forth.ri.datatypes.PendingFile;
import forth.ri.datatypes.TimeStamp;
import forth.ri.log4j.RILogger;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.net.URI;
import java.util.HashMap;

/**
 *  Transferlistener tracks the progress of an FTP file transfer
 *  and keeps the list of files still being transferred.
 */
public class Transferlistener implements FTPDataTransferListener {

	private long transferedLength = 0;
	private URI fileId;
	private PendingFile pendingfile;
	// files whose transfer is in progress
	private static HashMap<URI, PendingFile> pendingFiles = new HashMap<URI, PendingFile>();

	/**
	 * Constructor.
	 * @param pendfile
	 * @param restart
	 */
	public Transferlistener(PendingFile pendfile, long restart)
	{
		// Counting starts at the restart offset, so a resumed transfer reports the whole size:
		// restart 1000 plus chunks of 300 and 200 gives 1500.
		transferedLength = restart;
		fileId = pendfile.getfileId();
		pendingfile = pendfile;
		// put replaces any earlier entry with the same file id; the map is changed and read under
		// the class lock, since transfers run on several threads.
		synchronized (Transferlistener.class) {
			pendingFiles.put(fileId, pendfile);
		}
	}

	
	/**
	 * Constructor 2.
	 * @param restart
	 */
	public Transferlistener(long restart)
	{
		// With no file id this listener only counts bytes; started, transferred and the end
		// callbacks leave the map and any PendingFile untouched.
		transferedLength = restart;

	}
	
	/**
	 * Getting the list of pending files.
	 * 
	 * @return HashMap<URI, PendingFile>
	 */
	public static synchronized HashMap<URI, PendingFile> getPendingFiles() {
		// A copy is returned, so a reader never sees the map change under it.
		return new HashMap<URI, PendingFile>(pendingFiles);
	}

	/**
	 * Returns the transferred Length.
	 * */
	public long getTransferedLength()
	{
		return transferedLength;
	}
	
	/**
	 * Starting the transfer of a file .
	 */
	public void started()
	{
		RILogger.logText("transferlistener status started:"+(fileId!=null?fileId:""),"TRACE");		
		if(fileId!=null)
			try {
				pendingfile.setcreationtime(TimeStamp.now());
			} catch (Exception e) {
				RILogger.logText("Setting creation time for pending file is failed:"+fileId,"ERROR");
			}
	}

	/**
	 * A file part has been transferred.
	 * The transferred size of the current pending file is updated.
	 */
	public void transferred(int length)
	{	
			transferedLength+=length;
			RILogger.logText("transferlistener status transferred "+(length),"TRACE");	
			if(fileId!=null)
			pendingfile.settransferredsize(transferedLength);
	}

	/**
	 * Drops the file's entry under the class lock, as the constructor's put and getPendingFiles
	 * do, since transfers run on several threads.
	 */
	private static synchronized void removePendingFile(URI fileId) {
		if(fileId!=null && pendingFiles.containsKey(fileId))
			pendingFiles.remove(fileId);
	}

	/**
	 * All is transfered.
	 */
	public void completed()
	{
		RILogger.logText("transferlistener status completed:"+fileId,"DEBUG");
		removePendingFile(fileId);
	}

	public void aborted()
	{
		RILogger.logText("transferlistener status aborted","DEBUG");
		removePendingFile(fileId);
	}
	
	/**
	 * If the file transfer is failed this pending file
	 * is removed from the pending file list 
	 */
	public void failed()
	{
		RILogger.logText("transferlistener status failed","DEBUG");
		removePendingFile(fileId);
	}
}
