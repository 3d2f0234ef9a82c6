/*
 * Stand-in for the ftp4j class of the same name (ftp4j is served by no registry), written from how
 * forth.ri.filetransfer calls it: thrown when a transfer was aborted.
 */
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

	private static final long serialVersionUID = 1L;

	public FTPAbortedException(String message, Throwable cause) {
		super(message, cause);
	}
}
