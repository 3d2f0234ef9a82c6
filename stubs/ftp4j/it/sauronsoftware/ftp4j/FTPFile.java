/*
 * Stand-in for the ftp4j class of the same name (ftp4j is served by no registry), written from how
 * forth.ri.filetransfer.ftpClient reads it: one entry of a remote directory listing.
 */
package it.sauronsoftware.ftp4j;

import java.util.Date;

public class FTPFile {

	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;
	public static final int TYPE_LINK = 2;

	private String name, link;
	private Date modifiedDate;
	private long size;
	private int type;

	FTPFile(String name, Date modifiedDate, long size, int type, String link) {
		this.name = name;
		this.modifiedDate = modifiedDate;
		this.size = size;
		this.type = type;
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public long getSize() {
		return size;
	}

	public int getType() {
		return type;
	}

	public String getLink() {
		return link;
	}
}
