/*
 * Wraps an ftp4j client to connect, browse remote directories and run resumable uploads and
 * downloads, logging through RILogger. A caller runs connect() first, since every other method
 * uses the shared ftpc field and fails while it is null. Each transfer replaces the shared
 * Transferlistener tl with one bound to a PendingFile; when a transfer throws, a Resumer takes the
 * byte count from tl and retries on a fresh connection. The Resumer swaps the outer ftpc, so later
 * calls on this object use the new session.
 */
package forth.ri.filetransfer;

import forth.ri.datatypes.Filestruct;
import forth.ri.datatypes.PendingFile;
import forth.ri.log4j.RILogger;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ftpClient {
	
	
	/**
	 * Created lazily by connect() and replaced by Resumer.reconnect(); every remote method calls
	 * it directly.
	 */
	private FTPClient ftpc;
	
	/**
	 * Listener for the most recent transfer; a Resumer reads this field rather than keeping its
	 * own copy.
	 */
	private Transferlistener tl;
	
	
	private int port; 
	private String host,user,pswd;
	
	
	/**
	 * Bound shared by every Resumer; with attempts starting at 1, a chain runs at most 10 tries
	 * before giving up.
	 */
	public static int attempsMax=10; 
	/**
	 * Pause in milliseconds between retries; the log divides it by 1000, so 3000 prints as 3 sec.
	 */
	public static int threadWait=3000; 
	
	public ftpClient(String host,int port, String user, String pswd) {
		this.host=host;
		this.port=port;
		this.user=user;
		this.pswd=pswd;
	}

	public void connect() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException{
		
		if(ftpc==null) {
			// Creates a new FTPClient object.
			ftpc = new FTPClient();
		}
		
		// Applied on every call, before the connection check, so it holds even when the client is
		// reused.
		ftpc.setMLSDPolicy(0);

		// A second connect() on a live session skips the connect and login and only reapplies the
		// policy.
		if(!ftpc.isConnected()){

			// Starts the connection process.
			String[] response = ftpc.connect(host,port);
			String respStr="";
			for (int i = 0; i < response.length; i++) 
			{
				respStr+="\n"+response[i];
				
			}	
			RILogger.logText("FTP connection response: " + respStr, "DEBUG");
			
			// Performs the login; a failed one closes the connection, so the next connect() starts over.
			try {
				ftpc.login(user, pswd);
			} catch (Exception e) {
				ftpc.disconnect(false);
				throw e;
			}
			}
		
     }
	
	public boolean validateLocalPath(String path){
		File f=new File(path);
		return f.exists();
	}
	
	/**
	 * Matches names exactly and case-sensitively against a listing of the current remote directory
	 * only.
	 */
	public boolean itemExistsInCurrentDir(String itemname) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException{

		// Fetch the list names.
		
		String[] list = ftpc.listNames();
		 

		
		for(int i=0;i<list.length;i++){
			if(list[i].equals(itemname)){
				RILogger.logText(itemname + "found","DEBUG");
				return true;
			}
		}
		 
		return false;
	}
	
	/**
	 * "/a/b/c.txt" splits at index 4 into folder "/a/b" and name "c.txt", then returns the listing
	 * entry with that name or null. A path with no slash is looked up in the current folder.
	 */
	public FTPFile getRemotefile(String pathname) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException{
	
		int lastDelim=pathname.lastIndexOf("/");
		
		String fName=pathname.substring(lastDelim+1);
		String fPath=pathname.substring(0,Math.max(lastDelim,0));
		
		FTPFile[] fList=ftpc.list(fPath);
		for(int i=0;i<fList.length;i++){
			FTPFile f=fList[i];
			
			if(f.getName().equals(fName)){
				return  f;
				}
		}
		return null; 
			
	}
	
	/**
	 * Returns -1 instead of throwing when the size query fails for any reason.
	 */
	public  long getFilesize(String pathname)  {
		long fsz=-1;
		
		try {
			fsz=ftpc.fileSize(pathname);
			} catch (Exception e) {
				RILogger.logException(e);
			}
		return fsz;
	}
	
	/**
	 * Returns -1 on any failure. The server time is shifted by the local zone offset at that
	 * instant, so in a UTC+2 zone 7,200,000 ms are added.
	 */
	public  long getFileModifiedDate(String pathname)  {
		long modifiedMillis=-1;
		
		try {
			Date modified=ftpc.modifiedDate(pathname);
			modifiedMillis=modified.getTime();
		
			//adjust for local timezone.
			modifiedMillis+=Calendar.getInstance().getTimeZone().getOffset(modifiedMillis);
			
		} catch (Exception e) {
			RILogger.logException(e);
		}
			
		return modifiedMillis;
	}
	
	 
	public void ftpInfo() {
		
		
		
		RILogger.logText("ftp getHost:" + ftpc.getHost(), "INFO");
		RILogger.logText("ftp getAutoNoopTimeout:" + ftpc.getAutoNoopTimeout(), "INFO");
		RILogger.logText("ftp getMLSDPolicy:" + ftpc.getMLSDPolicy(), "INFO");
		RILogger.logText("ftp getSecurity:" + ftpc.getSecurity(), "INFO");
		try {
			RILogger.logText("ftp currentDirectory:" + ftpc.currentDirectory(),"INFO");
			
		} catch (Exception e) {
			RILogger.logException(e);
		}
		
		
	}
	
	
	/**
	 * Delegates to Transferlistener's static map, so the result spans every client instance.
	 */
	public static HashMap<URI,PendingFile> getPendingFiles(){
		return Transferlistener.getPendingFiles();
	}
	
	/**
	 * Walks the path one segment at a time, entering each segment that exists. For "a/b/c" with
	 * only a and b present, the loop stops at i=2, which is less than 3, so the method returns
	 * false. The starting directory is restored either way.
	 */
	public boolean pathExistsInCurrentDir(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException{
		String curDirBak=ftpc.currentDirectory();
		 String delim = "/";
		 String[] pathItems = path.split(delim);
		 int i;
		 for(i=0;i<pathItems.length;i++){
			if(itemExistsInCurrentDir(pathItems[i])) {
				ftpc.changeDirectory(pathItems[i]);
			
			}
			else break;
		 }
		 ftpc.changeDirectory(curDirBak);
		 
		 if(i<pathItems.length) return false;
		 else return true;
		 
	}
	
	/**
	 * Leaves the session inside dir after logging, so later relative paths resolve from there.
	 */
	public void dumpCurrentDirList(String dir) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException{
		ftpc.changeDirectory(dir);
		
		FTPFile[] files=ftpc.list();
		 
		
		String listing="";
		String delim = "\t";
		for(int i=0;i<files.length;i++){
			
			listing+="\n";
			listing+=files[i].getName();
			listing+=delim;
			listing+=files[i].getModifiedDate();
			listing+=delim;
			listing+=files[i].getSize();
			listing+=delim;
			listing+=files[i].getType(); 
			listing+=delim;
			listing+=files[i].getLink();
			
			
		}
		
		RILogger.logText(listing,"DEBUG");
	}
	
	
	public void setCurrentDir(String dir) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException{
		
		ftpc.changeDirectory(dir);
		 
		
		  
	}
	
	
	

	 
	public String getCurrentDir() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException{
		
		return ftpc.currentDirectory();
		 
		
		  
	}
	
	
	public  void createDir(String dir) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException{
	
		// The server makes one level per call: each level is made in turn, and one that exists already is no error.
		String path="";
		for(String level : dir.split("/")){
			path+=level+"/";
			try {
				ftpc.createDirectory(path);
			} catch (FTPException e) {
				RILogger.logText("createDir: " + path + " not made: " + e.getMessage(), "DEBUG");
			}
		}
		// a level that is really missing fails here
		String curDir=ftpc.currentDirectory();
		ftpc.changeDirectory(dir);
		ftpc.changeDirectory(curDir);
	}
	
	/**
	 * Must run before an upload and pairs with doAfterFileUpload. It looks in the current remote
	 * directory, creates the folder only if no entry matches, and then enters it.
	 */
	public void doBeforeFileUpload(String tempDir) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException{
		
		//Check if tempDir exists
		String remoteNames[] = ftpc.listNames();
		boolean exists=false;
		for (String f : remoteNames) {
		    if(f.equals(tempDir))exists=true;
		}
		
		if(!exists){
			//create it if it doesn't exist
			ftpc.createDirectory(tempDir);
		}
		
		ftpc.changeDirectory(tempDir);
		
	}
	
	/**
	 * Expects the session to be inside tempDir. It moves up one level, moves the uploaded file out
	 * under its new name, and then removes tempDir, which assumes the folder is empty by then.
	 */
	public void doAfterFileUpload(String tempDir,String oldfilename, String newfilename) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException{
		
		ftpc.changeDirectoryUp();
		ftpc.rename(tempDir+"/"+oldfilename, newfilename);
		ftpc.deleteDirectory(tempDir);
		
		
	}
	
	/**
	 * Throws when the server does not support resume. If the first upload fails, the Resumer
	 * continues from the bytes the listener counted, not from the restart passed in.
	 */
	public void uploadfile(Filestruct fstruct,File f,String oldfilename,String newfilename, long restart) throws Exception{
		if(ftpc.isResumeSupported()){
			PendingFile pendFile=new PendingFile(fstruct,newfilename);
			 tl=new Transferlistener(pendFile,restart);
			String curDir="";
			try {
				curDir=ftpc.currentDirectory();
				ftpc.upload(f,restart, tl) ;  
			} catch (Exception e) {

				// Logged at DEBUG only; the retry chain below runs on the calling thread.
				RILogger.logText("?????????????????Resumer1 ftpR = new Resumer(fstruct, f, restart)>" + f,"DEBUG");
				//check bytes transfered from listener
				restart=tl.getTransferedLength();
				Resumer ftpR = new Resumer(pendFile, f, restart,curDir);
				ftpR.run();
			}
			
		}
		else throw new IllegalStateException("the FTP server does not support resuming transfers");
		
	}
	
	/**
	 * Catches every failure itself and hands it to a Resumer. The size read back from the server
	 * is only logged next to the listener's count, not used.
	 */
	public void uploadStream(Filestruct fstruct,String remotepath,InputStream inputStream,long restart,long streamOffset) {
		if(ftpc.isResumeSupported()){
			 
			RILogger.logText("uploadStream.remotepath>"+remotepath,"DEBUG");
		
			PendingFile pendFile=new PendingFile(fstruct);
			tl=new Transferlistener(pendFile,restart);
			String curDir="";
			
			try {
				curDir=ftpc.currentDirectory();
				ftpc.upload(remotepath,inputStream,restart, streamOffset, tl); 
			} catch (Exception e) {
				RILogger.logText("?????????????????Resumer2 ftpR = new Resumer(fstruct, remotepath, inputStream, restart, streamOffset)>","DEBUG");
				//check bytes transfered from listener
				restart=tl.getTransferedLength();
				long serverSize=getFilesize(remotepath);
				RILogger.logText("??????Resumer2 ftpR compare restart1="+restart+"  restart2="+serverSize,"DEBUG");
				 
				
				
				Resumer ftpR = new Resumer(pendFile, remotepath, inputStream, restart, curDir);
				ftpR.run();
			}
			
			
		}
		else throw new IllegalStateException("the FTP server does not support resuming transfers");
	}
	
	
	
	public void uploadStream(String remotepath,InputStream inputStream,long restart,long streamOffset) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException{
		if(ftpc.isResumeSupported()){
			 
			RILogger.logText("uploadStream.remotepath>"+remotepath,"DEBUG");
			// Clears the shared listener, so a Resumer started after this point finds tl null.
			tl=null;
			
			ftpc.upload(remotepath,inputStream,restart, streamOffset, tl);
			 
		}
		else throw new IllegalStateException("the FTP server does not support resuming transfers");
	}
	
	/**
	 * The local file is written from offset restart. On failure the Resumer resumes from the
	 * listener's byte count.
	 */
	public void downloadfile(Filestruct fstruct,String remoteFileName,String localFileName, long restart)  {
		if(ftpc.isResumeSupported()){
			 
			File f = new File(localFileName);
			PendingFile pendFile=new PendingFile(fstruct);
			tl=new Transferlistener(pendFile,restart);
			String curDir="";
			try {
				curDir=ftpc.currentDirectory();
				ftpc.download(remoteFileName, f, restart, tl);
			} catch (Exception e) {
				//check bytes transfered
				restart=tl.getTransferedLength();
				Resumer ftpR = new Resumer(pendFile, remoteFileName, f, restart,curDir);
				ftpR.run();
			}
			
		}
		else throw new IllegalStateException("the FTP server does not support resuming transfers");
	}

	/**
	 * Retries one failed transfer. The type string, set by whichever constructor was used, picks
	 * upload of a file, upload of a stream, or download.
	 */
	public class Resumer implements Runnable {
		 
		private String remotepath; 
		private InputStream inputStream; 
		private File file;
		private String newfilename; 
		private long restart; 
		private String type;
		private String currentDir;

		/**
		 * Counts tries in this retry chain; a success resets it to 1.
		 */
		private int attemps=1;

		public Resumer(PendingFile pendfile,String remotepath,InputStream inputStream,long restart,String currentDir){ 
			 this.remotepath= remotepath; 
			 this.inputStream=inputStream;
			 this.restart= restart; 
			 type="stream";
			 this.currentDir=currentDir;
		}
		
		
		public Resumer(PendingFile pendfile,File file, long restart,String currentDir){ 
			this.file= file; 
			this.newfilename=pendfile.getNewfilename();
			this.restart= restart; 
			type="file";
			this.currentDir=currentDir;
		}

		public Resumer(PendingFile pendfile, String remotepath,File file, long restart,String currentDir){ 
			this.remotepath=remotepath;
			this.file= file; 
			this.restart= restart; 
			type="downld";
			this.currentDir=currentDir;
		}

		 
		
		/**
		 * Replaces the outer ftpc instead of reusing the failed one. It then returns to the
		 * directory recorded before the transfer, so relative remote names resolve as they did at
		 * first.
		 */
		public void reconnect() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException{
			
			// the failed client is closed before it is replaced
			try {
				ftpc.disconnect(false);
			} catch (Exception e) {
				RILogger.logException(e);
			}
			ftpc = new  FTPClient();
			// Starts the connection process.
			String[] response = ftpc.connect(host,port);
			
			
			String respStr="";
			for (int i = 0; i < response.length; i++) 
			{
				respStr+="\n"+response[i];
				
			}	
			RILogger.logText("FTP connection response: " + respStr, "DEBUG");
			
			// Performs the login.
			ftpc.login(user, pswd);
			
			ftpc.changeDirectory(currentDir);
			
		}
		
		@Override
		public void run() {

			// Checked before the increment, so values 1 through 10 each allow a try.
			if(attemps>attempsMax){ 
				RILogger.logText("NO MORE ATTEMPTS FOR FILE TRANSFER","DEBUG"); 
				return; 
			} 
			attemps++;

			try {
				
				reconnect();
				//resume the transfer from the bytes already transferred
				
				RILogger.logText("CHECK BYTES UPLOADED with tl.getTransferedLength() !!!!!!!!!!!!!!!!!!!!!!!!!!!!!"+tl.getTransferedLength(),"DEBUG");
				
				// Reread after the reconnect so each retry starts from the latest count rather
				// than from the constructor value.
				restart=tl.getTransferedLength();
				
				if(type.equals("file")){
					 
					ftpc.upload(file,restart,tl); 
					
					
					attemps=1;
				}
				else if(type.equals("stream")){

					
					// The stream already stands past the bytes read by the failed try, so none is skipped.
					ftpc.upload(remotepath,inputStream, restart, 0, tl); 
					
					
					
					attemps=1;
				}
				else{
					
					ftpc.download(remotepath, file,restart,tl);
					
					attemps=1;
				}
				
				
				
			}
			catch(Exception e){
				try {
					
					RILogger.logText("Retry in "+ ftpClient.threadWait/1000 +" sec","DEBUG"); 
					Thread.sleep(ftpClient.threadWait);
					
				} catch (InterruptedException e1) {
					
					e1.printStackTrace();
					// an interrupted wait ends the retries and keeps the interrupt for the caller
					Thread.currentThread().interrupt();
					return;
				} 
				// Retries by recursion, so each failure adds a stack frame until the attempt limit
				// stops it.
				run(); 
			}
			
		} 
	} 
	


/**
 * Passing true asks ftp4j to send QUIT before closing; this throws if connect() never created
 * ftpc.
 */
public void disconnect() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException{
	
	ftpc.disconnect(true);
	
}
	

}
