/*
 * Stand-in for the ftp4j class of the same name (ftp4j is served by no registry), written from how
 * forth.ri.filetransfer.ftpClient calls it, with only those members. Apache Commons Net does the FTP
 * work: passive mode, binary transfers, REST restart offsets; a negative reply throws FTPException
 * with the reply's code and text, and a transfer reports its progress to the listener it is given.
 */
package it.sauronsoftware.ftp4j;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
	private String host;
	private int mlsdPolicy;

	public String[] connect(String host, int port) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		this.host = host;
		try {
			client.connect(host, port);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
		check(FTPReply.isPositiveCompletion(client.getReplyCode()));
		return client.getReplyStrings();
	}

	public void login(String user, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.login(user, password));
		// Login also fixes binary type and passive mode for every transfer; ftp4j leaves these to
		// setType and setPassive, with an automatic text-or-binary type by default.
		check(client.setFileType(FTP.BINARY_FILE_TYPE));
		client.enterLocalPassiveMode();
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void disconnect(boolean sendQuit) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		if (sendQuit && client.isConnected())
			client.logout();
		client.disconnect();
	}

	/**
	 * The policy is only stored; list always uses Commons Net's LIST-based listFiles and never
	 * MLSD, whereas ftp4j chooses between MLSD and LIST by this policy.
	 */
	public void setMLSDPolicy(int policy) {
		mlsdPolicy = policy;
	}

	public int getMLSDPolicy() {
		return mlsdPolicy;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Always 0 here; in ftp4j this returns the value set through setAutoNoopTimeout.
	 */
	public long getAutoNoopTimeout() {
		return 0;
	}

	/**
	 * Always 0, plain FTP; ftp4j returns the mode set with setSecurity.
	 */
	public int getSecurity() {
		return 0;
	}

	public String[] listNames() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
		String[] names = client.listNames();
		check(names != null || FTPReply.isPositiveCompletion(client.getReplyCode()));
		return names == null ? new String[0] : names;
	}

	public FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
		return list(null);
	}

	public FTPFile[] list(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
		org.apache.commons.net.ftp.FTPFile[] entries = client.listFiles(path);
		check(FTPReply.isPositiveCompletion(client.getReplyCode()));
		FTPFile[] files = new FTPFile[entries.length];
		for (int i = 0; i < entries.length; i++) {
			org.apache.commons.net.ftp.FTPFile e = entries[i];
			if (e == null)
				throw new FTPListParseException("unparseable listing entry in " + path, null);
			int type = e.isDirectory() ? FTPFile.TYPE_DIRECTORY : e.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE;
			Date modified = e.getTimestamp() == null ? null : e.getTimestamp().getTime();
			files[i] = new FTPFile(e.getName(), modified, e.getSize(), type, e.getLink());
		}
		return files;
	}

	public long fileSize(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		String size = client.getSize(path);
		check(size != null);
		try {
			return Long.parseLong(size.trim());
		} catch (NumberFormatException e) {
			throw new FTPIllegalReplyException(client.getReplyString(), e);
		}
	}

	public Date modifiedDate(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		Calendar modified = client.mdtmCalendar(path);
		check(modified != null);
		return modified.getTime();
	}

	public String currentDirectory() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		String dir = client.printWorkingDirectory();
		check(dir != null);
		return dir;
	}

	public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.changeWorkingDirectory(path));
	}

	public void changeDirectoryUp() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.changeToParentDirectory());
	}

	public void createDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.makeDirectory(path));
	}

	public void deleteDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.removeDirectory(path));
	}

	public void rename(String from, String to) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(client.rename(from, to));
	}

	/**
	 * True when the server's FEAT reply lists REST STREAM.
	 */
	public boolean isResumeSupported() {
		try {
			return client.hasFeature("REST", "STREAM");
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stores the local file under its own name in the current folder, from byte restartAt.
	 */
	public void upload(File file, long restartAt, FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		try (InputStream in = new FileInputStream(file)) {
			upload(file.getName(), in, restartAt, restartAt, listener);
		}
	}

	/**
	 * Skips streamOffset bytes of the stream, then stores the rest under name from byte restartAt.
	 */
	public void upload(String name, InputStream in, long restartAt, long streamOffset, FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		in.skipNBytes(streamOffset);
		client.setRestartOffset(restartAt);
		OutputStream out = client.storeFileStream(name);
		check(out != null);
		transfer(in, out, out, "upload of " + name, listener);
	}

	/**
	 * Writes the remote file into the local one from byte restartAt.
	 */
	public void download(String name, File file, long restartAt, FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		try (RandomAccessFile local = new RandomAccessFile(file, "rw")) {
			local.setLength(restartAt);
		}
		client.setRestartOffset(restartAt);
		InputStream in = client.retrieveFileStream(name);
		check(in != null);
		try (OutputStream out = new FileOutputStream(file, true)) {
			transfer(in, out, in, "download of " + name, listener);
		}
	}

	/**
	 * Copies the data, telling the listener of each block; closing the data connection ends the
	 * transfer, whose result the server then replies.
	 */
	private void transfer(InputStream in, OutputStream out, Closeable data, String what, FTPDataTransferListener listener) throws IOException, FTPException, FTPDataTransferException {
		// Nothing here throws FTPAbortedException or calls the listener's aborted method; ftp4j
		// does both when abortCurrentDataTransfer stops a transfer.
		if (listener != null)
			listener.started();
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				if (listener != null)
					listener.transferred(n);
			}
			data.close();
		} catch (IOException e) {
			// a broken transfer closes its data connection, so the server ends it with what it got
			try {
				data.close();
			} catch (IOException closing) {
				e.addSuppressed(closing);
			}
			if (listener != null)
				listener.failed();
			throw new FTPDataTransferException(what + " broke", e);
		}
		complete(listener);
	}

	private void complete(FTPDataTransferListener listener) throws IOException, FTPException {
		if (!client.completePendingCommand()) {
			if (listener != null)
				listener.failed();
			check(false);
		}
		if (listener != null)
			listener.completed();
	}

	private void check(boolean ok) throws FTPException {
		if (!ok)
			throw new FTPException(client.getReplyCode(), client.getReplyString());
	}
}
