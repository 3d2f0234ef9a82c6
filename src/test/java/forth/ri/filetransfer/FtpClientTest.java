/*
 * Job J26: FTP transfers through ftpClient against an embedded Apache FtpServer on loopback.
 */
package forth.ri.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import forth.ri.datatypes.Filestruct;

class FtpClientTest {

	@TempDir
	Path root;
	@TempDir
	Path local;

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
		u.setAuthorities(List.of(new WritePermission()));
		um.save(u);
		sf.setUserManager(um);
		FtpServer server = sf.createServer();
		server.start();
		ftpClient.threadWait = 10;
		ftpClient c = new ftpClient("127.0.0.1", sf.getListener("default").getPort(), "ri", "pw");
		try {
			c.connect();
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
			c.doAfterFileUpload("upload_tmp", "data.bin", "stored.bin");
			assertEquals(data.length, Files.size(root.resolve("stored.bin")));
			assertTrue(Files.notExists(root.resolve("upload_tmp")));

			c.uploadStream("part.bin", new ByteArrayInputStream(data, 0, 30_000), 0, 0);
			c.uploadStream(fs, "part.bin", new ByteArrayInputStream(data), 30_000, 30_000);
			assertArrayEquals(data, Files.readAllBytes(root.resolve("part.bin")));

			Path out = local.resolve("out.bin");
			c.downloadfile(fs, "stored.bin", out.toString(), 0);
			assertArrayEquals(data, Files.readAllBytes(out));
			Files.write(out, Arrays.copyOf(data, 40_000));
			c.downloadfile(fs, "stored.bin", out.toString(), 40_000);
			assertArrayEquals(data, Files.readAllBytes(out));

			assertTrue(ftpClient.getPendingFiles().isEmpty());
			c.disconnect();
		} finally {
			server.stop();
		}
	}
}
