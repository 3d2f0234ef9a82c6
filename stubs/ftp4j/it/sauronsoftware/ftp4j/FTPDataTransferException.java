/*
 * Stand-in for the ftp4j class of the same name (ftp4j is served by no registry), written from how
 * forth.ri.filetransfer calls it: thrown when the data connection of a transfer broke.
 */
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

	private static final long serialVersionUID = 1L;

	public FTPDataTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
