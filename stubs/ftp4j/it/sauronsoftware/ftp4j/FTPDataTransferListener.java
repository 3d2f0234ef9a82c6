/*
 * Stand-in for the ftp4j interface of the same name (ftp4j is served by no registry), written from
 * how forth.ri.filetransfer.Transferlistener implements it: the progress callbacks of one transfer.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	public void started();

	public void transferred(int length);

	public void completed();

	public void aborted();

	public void failed();
}
