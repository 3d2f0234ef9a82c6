/*
 * Job J26: FTP transfers through ftpClient against an embedded Apache FtpServer on loopback.
 */
package forth.ri.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import forth.ri.datatypes.Filestruct;
import forth.ri.datatypes.PendingFile;

/**
 * Runs an embedded FTP server on loopback over a fresh temporary root for each test and drives
 * ftpClient against it directly.
 */
class FtpClientTest {

	@TempDir
	Path root;
	@TempDir
	Path local;
	/** while set, the server's FEAT reply lists no feature, so no REST STREAM */
	boolean hideRest;

	/** the bytes of data, a block of at most 8192 a read, whose second read fails */
	private static InputStream breaksOnce(byte[] data) {
		// Counts calls to read; the second call throws, so exactly one block gets through before
		// the failure.
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			int reads;

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (++reads == 2)
					throw new IOException("the source broke");
				return super.read(b, off, len);
			}
		};
	}

	@Test
	void transfersArriveWholeAndResume() throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName("ri");
		u.setPassword("pw");
		u.setHomeDirectory(root.toString());
		// Write permission lets the user create folders and store files under root.
		u.setAuthorities(List.of(new WritePermission()));
		um.save(u);
		sf.setUserManager(um);
		sf.setFtplets(new HashMap<>(Map.of("hideRest", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				// Every command passes unchanged unless hideRest is set and the command is FEAT.
				if (!hideRest || !request.getCommand().equals("FEAT"))
					return FtpletResult.DEFAULT;
				// Replies 211 with no features; SKIP stops the server from sending its own FEAT
				// reply.
				session.write(new DefaultFtpReply(211, "No features"));
				return FtpletResult.SKIP;
			}
		})));
		FtpServer server = sf.createServer();
		server.start();
		// threadWait is static, so it applies to every ftpClient in the JVM.
		ftpClient.threadWait = 10;
		ftpClient c = new ftpClient("127.0.0.1", sf.getListener("default").getPort(), "ri", "pw");
		try {
			c.connect();
			// The whole nested path is created by one call.
			c.createDir("repository/2024/05");
			assertTrue(Files.isDirectory(root.resolve("repository/2024/05")));

			byte[] data = new byte[100_000];
			new Random(7).nextBytes(data);
			File f = local.resolve("data.bin").toFile();
			Files.write(f.toPath(), data);
			Filestruct fs = new Filestruct();
			fs.setfileId(new URI("http://example.org/file/1"));
			fs.setsize(data.length);
			c.doBeforeFileUpload("upload_tmp");
			c.uploadfile(fs, f, "data.bin", "stored.bin", 0);
			// The file goes into upload_tmp first and is then moved to stored.bin, after which
			// upload_tmp no longer exists.
			c.doAfterFileUpload("upload_tmp", "data.bin", "stored.bin");
			assertEquals(data.length, Files.size(root.resolve("stored.bin")));
			assertTrue(Files.notExists(root.resolve("upload_tmp")));

			// Writes the first 30 000 bytes to part.bin.
			c.uploadStream("part.bin", new ByteArrayInputStream(data, 0, 30_000), 0, 0);
			// The stream holds all the data and both offsets are 30 000, yet the file ends holding
			// exactly the 100 000 bytes, so the first 30 000 aren't written twice.
			c.uploadStream(fs, "part.bin", new ByteArrayInputStream(data), 30_000, 30_000);
			assertArrayEquals(data, Files.readAllBytes(root.resolve("part.bin")));
			// a stream upload that breaks after its first block goes on from where it broke
			c.uploadStream(fs, "broken.bin", breaksOnce(data), 0, 0);
			assertArrayEquals(data, Files.readAllBytes(root.resolve("broken.bin")));

			Path out = local.resolve("out.bin");
			c.downloadfile(fs, "stored.bin", out.toString(), 0);
			assertArrayEquals(data, Files.readAllBytes(out));
			// Cuts the local copy to its first 40 000 bytes; the download from offset 40 000 then
			// restores the whole file.
			Files.write(out, Arrays.copyOf(data, 40_000));
			c.downloadfile(fs, "stored.bin", out.toString(), 40_000);
			assertArrayEquals(data, Files.readAllBytes(out));

			// No transfer is left listed as pending once all of them have finished.
			assertTrue(ftpClient.getPendingFiles().isEmpty());
			c.disconnect();

			// a server that can't resume transfers is an error, not a transfer that silently does nothing
			hideRest = true;
			ftpClient noRest = new ftpClient("127.0.0.1", sf.getListener("default").getPort(), "ri", "pw");
			noRest.connect();
			// Without resume support a stream upload throws IllegalStateException instead of
			// transferring nothing.
			assertThrows(IllegalStateException.class, () -> noRest.uploadStream("norest.bin", new ByteArrayInputStream(data), 0, 0));
			noRest.disconnect();
		} finally {
			server.stop();
		}
	}

	/** a reader of the pending files is not broken by transfers that start meanwhile */
	@Test
	void pendingFilesStayReadableWhileTransfersStart() {
		List<Transferlistener> started = new ArrayList<>();
		try {
			for (int i = 0; i < 2; i++)
				started.add(new Transferlistener(new PendingFile(URI.create("urn:pending:" + i)), 0));
			// New listeners are created while the map is being iterated; a
			// ConcurrentModificationException here would fail the test.
			for (PendingFile p : ftpClient.getPendingFiles().values())
				started.add(new Transferlistener(new PendingFile(URI.create(p.getfileId() + ":next")), 0));
		} finally {
			// completed removes each entry, in finally so that the empty-map check, and any later
			// test, starts clean.
			started.forEach(Transferlistener::completed);
		}
		assertTrue(ftpClient.getPendingFiles().isEmpty());
	}
}
