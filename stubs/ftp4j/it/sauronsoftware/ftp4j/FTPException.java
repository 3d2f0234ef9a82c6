/*
 * Stand-in for the ftp4j class of the same name (ftp4j is served by no registry), written from how
 * forth.ri.filetransfer calls it: a negative FTP server reply, with its code and text.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public FTPException(int code, String message) {
		super(code + " " + message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
