/*
 * Records a file's id, source, location and host, its size, a transferred size and an optional new
 * file name. It is built from a Filestruct or from an id alone. The id cannot change afterwards,
 * since its setter is private.
 */
package forth.ri.datatypes;

import java.net.URI;

public class PendingFile {
	private URI fileId;
	private URL source;
	private String location;
	private String host;
	private long filesize;
	private long transferredsize;
	private TimeStamp creationtime;
	private String newfilename;
	
	/**
	 * Kept private so that every instance is created with a file id.
	 */
	@SuppressWarnings("unused")
	private PendingFile(){}

	/**
	 * Copies id, source, location, host and size. Transferred size starts at 0 and creation time
	 * at null until they are set.
	 */
	public PendingFile(Filestruct fstruct) {
		setfileId(fstruct.getfileId());
		setsource(fstruct.getsource());
		setlocation(fstruct.getlocation());
		sethost(fstruct.gethost());
		setfilesize(fstruct.getsize());
	}
	
	public PendingFile(Filestruct fstruct, String newfilename) {
		setfileId(fstruct.getfileId());
		setsource(fstruct.getsource());
		setlocation(fstruct.getlocation());
		sethost(fstruct.gethost());
		setfilesize(fstruct.getsize());
		setNewfilename(newfilename);
	}
	

	/**
	 * Only the id is set here; source, location and host stay null and both sizes stay 0.
	 */
	public PendingFile(URI fileId) {
		setfileId(fileId);
	}

	private void setfileId(URI fileId) {
		this.fileId = fileId;
	}


	public void setsource(URL source) {
		this.source = source;
	}


	public void setlocation(String location) {
		this.location = location;
	}


	public void sethost(String host) {
		this.host = host;
	}


	public void setfilesize(long filesize) {
		this.filesize = filesize;
	}
	
	
	public void settransferredsize(long transferredsize) {
		this.transferredsize = transferredsize;
	}


	public void setcreationtime(TimeStamp creationtime) {
		this.creationtime = creationtime;
	}

	
	public void setNewfilename(String newfilename) {
		this.newfilename = newfilename;
	}

	public URI getfileId() {
		return fileId;
	}

	public URL getsource() {
		return source;
	}

	public String getlocation() {
		return location;
	}

	public String gethost() {
		return host;
	}

	public long getfilesize() {
		return filesize;
	}

	public long gettransferredsize() {
		return transferredsize;
	}

	
	public TimeStamp getcreationtime() {
		return creationtime;
	}

	public String getNewfilename() {
		return newfilename;
	}

}
