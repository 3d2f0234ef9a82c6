package forth.ri.client;

import static org.junit.jupiter.api.Assertions.fail;

import forth.ri.datatypes.Filestruct;
import forth.ri.filetransfer.ftpClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.Servers;

/**
 * Starts the FTP server, the MR and the RI stand-ins once per test class on free ports (stubs.Servers)
 * and signs in {@link #ri} as {@link #USER}; helpers make local files and wait for uploads.
 */
public abstract class RITestBase {

	/** the two users of stubs/data/users.csv */
	protected static final URI USER = URI.create("http://example.org/ri/user/ada");
	protected static final String PWD = "ada-pw";
	protected static final URI USER2 = URI.create("http://example.org/ri/user/alan");
	protected static final String PWD2 = "alan-pw";

	protected static final URI CSV = URI.create("http://example.org/ri/mimetype/text/csv");
	protected static final URI TURTLE = URI.create("http://example.org/ri/mimetype/text/turtle");
	protected static final URI PNG = URI.create("http://example.org/ri/mimetype/image/png");

	protected static Servers servers;
	/** the FTP server's root folder: a stored file stands at new File(ftpRoot, location) */
	protected static File ftpRoot;
	/** a folder for local files of the test */
	protected static File localDir;
	protected static RI ri;

	@BeforeAll
	static void startServers() throws Exception {
		ftpClient.threadWait = 50;
		Files.createDirectories(Path.of("target"));
		ftpRoot = Files.createTempDirectory(Path.of("target"), "ftproot").toAbsolutePath().toFile();
		localDir = Files.createTempDirectory(Path.of("target"), "local").toAbsolutePath().toFile();
		servers = Servers.start(0, 0, 0, ftpRoot);
		ri = signIn(USER, PWD);
	}

	@AfterAll
	static void stopServers() {
		if (servers != null)
			servers.stop();
	}

	protected static RI signIn(URI user, String pwd) throws Exception {
		return new RI(servers.getRIURL(), user, pwd, 30);
	}

	protected static URI newId() {
		return URI.create("urn:uuid:" + UUID.randomUUID());
	}

	/** a new local file holding the text */
	protected static File localFile(String name, String text) throws IOException {
		File f = new File(localDir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** a new local Turtle file describing the subject, for a metadata or area file */
	protected static File turtleFile(String name, String turtle) throws IOException {
		return localFile(name, "@prefix ri: <http://example.org/ri/terms#> .\n" + turtle + "\n");
	}

	/** the Filestruct of a local file under a new id */
	protected static Filestruct describe(File f, URI mimetype) throws Exception {
		return ri.createBasicFilestruct(newId(), ri.localpath2URL(f.getPath()), mimetype);
	}

	/** where the FTP server keeps a stored file */
	protected static File stored(Filestruct f) {
		return new File(ftpRoot, f.getlocation());
	}

	/** polls the RI until the file's status is COMPLETE (at most 20 s) and returns its Filestruct */
	protected static Filestruct waitComplete(URI fileId) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Filestruct f = ri.retrieveFilestructById(fileId);
			if (f.getfilestatus() == Filestruct.Filestatus.COMPLETE.ordinal())
				return f;
			if (System.currentTimeMillis() > end)
				fail("not COMPLETE: " + fileId + " status " + f.getfilestatus());
			Thread.sleep(50);
		}
	}
}
