/*
 * Stand-in for the ftp4j class of the same name (ftp4j is served by no registry), written from how
 * forth.ri.filetransfer calls it: thrown when a directory listing could not be parsed.
 */
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public FTPListParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
