/*
 * Stand-in for the ftp4j class of the same name (ftp4j is served by no registry), written from how
 * forth.ri.filetransfer calls it: thrown when the server's reply could not be read.
 */
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

	private static final long serialVersionUID = 1L;

	public FTPIllegalReplyException(String message, Throwable cause) {
		super(message, cause);
	}
}
