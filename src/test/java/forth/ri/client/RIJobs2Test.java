/*
 * Jobs J12 to J22 through RI against the stand-in servers, then the error paths they rest on.
 */
package forth.ri.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import forth.ri.datatypes.Filestruct;
import forth.ri.datatypes.PendingFile;
import forth.ri.datatypes.Transactionstruct;
import forth.ri.messages.RIError;
import forth.ri.messages.RIException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.Test;

/**
 * Each job runs through the one signed-in ri from RITestBase against servers shared by the whole
 * class. Ids come from newId and file names carry the job tag, so files from different tests don't
 * collide in ftpRoot or localDir.
 */
class RIJobs2Test extends RITestBase {

	/**
	 * Predicate prefix used in the Turtle strings; turtleFile declares ri: as this same IRI, so
	 * <T+name> and ri:name are the same term.
	 */
	private static final String T = "http://example.org/ri/terms#";

	/** a dataset (text file) with its metadata file (Turtle), ingested synchronously */
	private static Filestruct[] dataset(String name, File data, String turtle) throws Exception {
		// The CSV mimetype is passed in for any data file, not derived from its extension.
		Filestruct df = describe(data, CSV);
		Filestruct md = describe(turtleFile(name + ".ttl", turtle), TURTLE);
		// With sync true both files are stored and recorded before this returns, so callers can
		// look them up or query at once.
		ri.ingestData(df, md, true);
		return new Filestruct[] { df, md };
	}

	/**
	 * Ingests a metadata file with no data file; the Filestruct is returned so the caller can look
	 * the file up by its id.
	 */
	private static Filestruct metadata(String name, String turtle) throws Exception {
		Filestruct md = describe(turtleFile(name + ".ttl", turtle), TURTLE);
		ri.ingestMetadata(md, true);
		return md;
	}

	/**
	 * Keeps array order, so assertEquals against List.of checks both count and order; one area
	 * file gives a one-element list.
	 */
	private static List<URI> ids(Filestruct[] fs) {
		return Arrays.stream(fs).map(Filestruct::getfileId).toList();
	}

	@Test
	void j12AreaLookups() throws Exception {
		// Index 0 is the data file; the metadata file isn't needed here.
		Filestruct df = dataset("j12", localFile("j12.csv", "a,b\n"), "<urn:j12:d> <" + T + "j12> \"d\" .")[0];
		URI area = newId();
		Filestruct af = describe(turtleFile("j12-area.ttl", "<" + area + "> a ri:Area ."), TURTLE);
		// Ties the area file to df; the area URI in its Turtle is what the area-id lookups below
		// search by.
		ri.ingestAreaFile(af, df.getfileId(), true);
		// The four lookups go from area id, area file id and data file id, and each must find
		// exactly the one file ingested here.
		assertEquals(List.of(df.getfileId()), ids(ri.retrieveDataFilesByAreaId(area)));
		assertEquals(df.getfileId(), ri.retrieveDataFileByAreaFileId(af.getfileId()).getfileId());
		assertEquals(List.of(af.getfileId()), ids(ri.retrieveAreaFilesByAreaId(area)));
		assertEquals(List.of(af.getfileId()), ids(ri.retrieveAreaFilesByDataId(df.getfileId())));
	}

	@Test
	void j13TransferProgress() throws Exception {
		// 65536 zero bytes; the handler sends 16384 of them, then waits on release before sending
		// the other 49152.
		byte[] data = new byte[64 * 1024];
		CountDownLatch release = new CountDownLatch(1);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/j13.bin", ex -> {
			// The full length is declared up front, so the client waits during the pause instead
			// of treating it as the end of the body.
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data, 0, 16384);
				// Without the flush the first 16384 bytes might sit in a buffer, and the progress
				// poll below would never see them.
				out.flush();
				// Blocks the server thread until the test counts down; the finally block also
				// counts down, so the handler ends even if the test fails.
				release.await();
				out.write(data, 16384, data.length - 16384);
			} catch (InterruptedException e) {
				// The handler can't throw InterruptedException, so it is wrapped in an unchecked
				// exception.
				throw new RuntimeException(e);
			}
		});
		http.start();
		try {
			File local = localFile("j13.bin", "");
			Files.write(local.toPath(), data);
			Filestruct df = describe(local, CSV);
			// The source becomes the paused HTTP URL, so the upload reads from the server while
			// the size stays the local one.
			df.setsource(ri.localpath2URL("http://127.0.0.1:" + http.getAddress().getPort() + "/j13.bin"));
			Filestruct md = describe(turtleFile("j13.ttl", "<urn:j13:d> <" + T + "j13> \"d\" ."), TURTLE);
			// -1 means no transfer is known for this id yet.
			assertEquals(-1, ri.getUploadedSize(df.getfileId()));
			// Asynchronous: this returns while the transfer is still running.
			ri.ingestData(df, md, false);
			long end = System.currentTimeMillis() + 20000;
			// Polls every 20 ms for up to 20 s until exactly 16384 bytes show; more can't arrive
			// until release is counted down.
			while (ri.getUploadedSize(df.getfileId()) != 16384) {
				if (System.currentTimeMillis() > end)
					fail("no transfer of 16384 bytes shows: " + ri.getUploadedSize(df.getfileId()));
				Thread.sleep(20);
			}
			// Both the static pending-files map, keyed by file id, and its array form must report
			// the half-done transfer.
			assertTrue(RI.retrievePendingFiles().containsKey(df.getfileId()));
			PendingFile pf = Arrays.stream(RI.retrievePendingFilesArray()).filter(p -> p.getfileId().equals(df.getfileId())).findFirst().get();
			assertEquals(16384, pf.gettransferredsize());
			// Lets the handler send the remaining 49152 bytes.
			release.countDown();
			waitComplete(df.getfileId());
			// Back to -1 once the transfer is complete and no longer pending.
			assertEquals(-1, ri.getUploadedSize(df.getfileId()));
			assertArrayEquals(data, Files.readAllBytes(stored(df).toPath()));
		} finally {
			release.countDown();
			http.stop(0);
		}
	}

	@Test
	void j14MimetypeByExtension() throws Exception {
		// Surrounding spaces, a leading dot and upper case still resolve to the PNG mimetype.
		assertEquals(PNG, ri.getMimetypeByExtension(" .PNG "));
		assertEquals(CSV, ri.getMimetypeByExtension("csv"));
		// An unknown extension gives null, not an exception.
		assertNull(ri.getMimetypeByExtension("nosuchext"));
	}

	@Test
	void j15Queries() throws Exception {
		metadata("j15", "<urn:j15:s> <" + T + "j15> \"v15\" .");
		// Only checks that the result text contains the stored literal.
		assertTrue(ri.querySelect("SELECT ?o WHERE { <urn:j15:s> <" + T + "j15> ?o }", 0).contains("v15"));
		assertTrue(ri.queryAsk("ASK { <urn:j15:s> <" + T + "j15> \"v15\" }"));
		// Same subject and predicate with another literal answers false.
		assertFalse(ri.queryAsk("ASK { <urn:j15:s> <" + T + "j15> \"other\" }"));
		assertTrue(ri.queryGraph("CONSTRUCT { <urn:j15:s> ?p ?o } WHERE { <urn:j15:s> ?p ?o }").contains("v15"));
	}

	/** commit keeps, rollback removes what was ingested while current, with its MR graph */
	@Test
	void j16TransactionsCommitKeepsRollbackRemoves() throws Exception {
		URI kept = ri.startUserTransaction("j16 keep");
		// Making it current is what puts the next metadata ingest inside this transaction.
		ri.setCurrentTransaction(kept);
		assertEquals(kept, ri.getCurrentUserTransaction().gettransactionId());
		Filestruct md1 = metadata("j16a", "<urn:j16:a> <" + T + "j16> \"a\" .");
		ri.commitUserTransaction(kept);

		URI dropped = ri.startUserTransaction();
		assertTrue(Arrays.stream(ri.retrieveUserOpenTransactions()).anyMatch(t -> t.gettransactionId().equals(dropped)));
		ri.setCurrentTransaction(dropped);
		Filestruct md2 = metadata("j16b", "<urn:j16:b> <" + T + "j16> \"b\" .");
		ri.rollbackUserTransaction(dropped);

		assertEquals(md1.getfileId(), ri.retrieveFilestructById(md1.getfileId()).getfileId());
		assertTrue(ri.queryAsk("ASK { <urn:j16:a> ?p ?o }"));
		assertThrows(RIException.class, () -> ri.retrieveFilestructById(md2.getfileId()));
		assertFalse(ri.queryAsk("ASK { <urn:j16:b> ?p ?o }"));
		// Neither transaction is still listed as open once it has been committed or rolled back.
		for (Transactionstruct t : ri.retrieveUserOpenTransactions())
			assertFalse(t.gettransactionId().equals(kept) || t.gettransactionId().equals(dropped));
	}

	@Test
	void j17DescribeAFile() throws Exception {
		File f = localFile("j17.csv", "1,2,3\n");
		URI id = newId();
		// Name, size and host are filled in from the local file the URL points to.
		Filestruct fs = ri.createBasicFilestruct(id, ri.localpath2URL(f.getPath()), CSV);
		assertEquals(id, fs.getfileId());
		assertEquals("j17.csv", fs.getfilename());
		// "1,2,3\n" is 6 bytes.
		assertEquals(6, fs.getsize());
		// The host is stored in the string form of InetAddress.getLocalHost(), which is a host
		// name and an address joined by a slash.
		assertEquals(InetAddress.getLocalHost() + "", fs.gethost());
		// extractFilesize also accepts the file: URI form of the same path.
		assertEquals(6, ri.extractFilesize(ri.localpath2URL(f.toURI() + "")));
		// A null source is refused with rcerr082.
		RIException e = assertThrows(RIException.class, () -> ri.createBasicFilestruct(id, null, CSV));
		assertEquals(RIError.rcerr082, e.getRIError());
	}

	/** polls until the thumbnail at the URL is a GIF whose longer side is dim, and returns it */
	private static BufferedImage thumb(URI dfileId, int size, int dim) throws Exception {
		// The size index runs from 1 to 4.
		java.net.URL url = new java.net.URL(ri.getThumbnailURL(dfileId, size).geturl());
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try (InputStream in = url.openStream()) {
				byte[] gif = in.readAllBytes();
				// ImageIO.read gives null for bytes it can't decode, which the check below treats
				// as not ready.
				BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(gif));
				// "GIF8" begins both GIF87a and GIF89a. Only an image whose longer side equals dim
				// is accepted, so a partly written or wrongly sized thumbnail keeps the loop
				// polling.
				if (new String(gif, 0, 4).equals("GIF8") && img != null && Math.max(img.getWidth(), img.getHeight()) == dim)
					return img;
			} catch (Exception e) {
				// not (wholly) there yet
			}
			// Gives up 20 s after the first attempt.
			if (System.currentTimeMillis() > end)
				fail("no " + dim + " px GIF thumbnail at " + url);
			Thread.sleep(50);
		}
	}

	@Test
	void j18Thumbnails() throws Exception {
		File wide = new File(localDir, "j18-wide.png");
		// A 400×300 landscape image in a 4:3 ratio.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", wide);
		Filestruct df = describe(wide, PNG);
		Filestruct md = describe(turtleFile("j18.ttl", "<urn:j18:d> <" + T + "j18> \"d\" ."), TURTLE);
		ri.ingestData(df, md, true);
		// Sizes 1 to 4 are expected to have a longer side of 256, 128, 64 and 32.
		int[] dims = { 256, 128, 64, 32 };
		for (int i = 0; i < 4; i++)
			assertEquals(dims[i] * 3 / 4, thumb(df.getfileId(), i + 1, dims[i]).getHeight());

		File tall = new File(localDir, "j18-tall.png");
		// A 100×400 portrait image, so after replacement the height itself is the longer side.
		ImageIO.write(new BufferedImage(100, 400, BufferedImage.TYPE_INT_RGB), "png", tall);
		ri.setThumbnail(df.getfileId(), tall.getPath());
		for (int i = 0; i < 4; i++) {
			long end = System.currentTimeMillis() + 20000;
			// The old wide thumbnail also has a longer side of dim, so thumb alone would accept
			// it; waiting until height equals dim tells the new one apart.
			while (thumb(df.getfileId(), i + 1, dims[i]).getHeight() != dims[i]) {
				if (System.currentTimeMillis() > end)
					fail("thumbnail " + dims[i] + " not replaced");
				Thread.sleep(50);
			}
		}
	}

	@Test
	void j19FileURL() throws Exception {
		Filestruct df = dataset("j19", localFile("j19.csv", "j19 content\n"), "<urn:j19:d> <" + T + "j19> \"d\" .")[0];
		// The URL from getFileURL serves the stored bytes directly.
		try (InputStream in = new java.net.URL(ri.getFileURL(df.getfileId()).geturl()).openStream()) {
			assertEquals("j19 content\n", new String(in.readAllBytes()));
		}
	}

	@Test
	void j20URIsInUse() throws Exception {
		Filestruct df = dataset("j20", localFile("j20.csv", "x\n"), "<urn:j20:s> <" + T + "j20> \"d\" .")[0];
		// The metadata's subject, a file id and a user id all count as in use; a fresh UUID does
		// not.
		assertTrue(ri.URIsInUse(URI.create("urn:j20:s")));
		assertTrue(ri.URIsInUse(df.getfileId()));
		assertTrue(ri.URIsInUse(USER2));
		assertFalse(ri.URIsInUse(newId()));
	}

	/** the new source replaces the stored file; another host needs changeHost */
	@Test
	void j21ReUploadAndHostCheck() throws Exception {
		Filestruct df = dataset("j21", localFile("j21.csv", "old\n"), "<urn:j21:d> <" + T + "j21> \"d\" .")[0];
		File newer = localFile("j21-new.csv", "the new content\n");
		Filestruct fs = ri.retrieveFilestructById(df.getfileId());
		// The new source replaces the stored bytes, and the record's file name and size follow it.
		ri.reUpload(fs, true, ri.localpath2URL(newer.getPath()), false, false);
		assertEquals("the new content\n", Files.readString(stored(fs).toPath()));
		Filestruct after = ri.retrieveFilestructById(df.getfileId());
		assertEquals("j21-new.csv", after.getfilename());
		assertEquals(newer.length(), after.getsize());

		// Only this local Filestruct is changed, so it now names a host other than this machine's.
		fs.sethost("elsewhere/192.0.2.1");
		// Refused with rcerr060, and the message names the foreign host.
		RIException e = assertThrows(RIException.class, () -> ri.reUpload(fs, true, null, false, false));
		assertEquals(RIError.rcerr060, e.getRIError());
		assertTrue(e.getMessage().contains("elsewhere/192.0.2.1"));
		// With the fourth argument true, the same call goes through.
		ri.reUpload(fs, true, null, true, false);
		assertEquals("the new content\n", Files.readString(stored(fs).toPath()));
		// After that re-upload the record's host is this machine's again.
		assertEquals(InetAddress.getLocalHost() + "", ri.retrieveFilestructById(df.getfileId()).gethost());
	}

	@Test
	void j22SessionLivesUntilLogout() throws Exception {
		// A second, independent session, held alongside ri.
		RI other = signIn(USER2, PWD2);
		other.touchSession();
		assertEquals(USER2, other.getUserBySession().getuserId());
		other.logout();
		// After logout the session is rejected, and the error text carries rserr052.
		RIException e = assertThrows(RIException.class, other::getUserBySession);
		assertTrue(e.getMessage().contains("rserr052"), e.getMessage());
		// Logging the other session out leaves ri's session working.
		assertEquals(USER, ri.getUserBySession().getuserId());
	}

	/** uploads of a stream and of thumbnails, downloads and the INCOMPLETE check leave no FTP connection open */
	@Test
	void transfersCloseTheirFtpConnections() throws Exception {
		// A small 40×30 PNG, so thumbnail generation runs on it.
		File png = new File(localDir, "conn.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] bytes = Files.readAllBytes(png.toPath());
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The body is sent whole and the exchange closed, with no pause as in j13.
		http.createContext("/conn.png", ex -> {
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		http.start();
		try {
			Filestruct df = describe(png, PNG);
			df.setsource(ri.localpath2URL("http://127.0.0.1:" + http.getAddress().getPort() + "/conn.png"));
			ri.ingestData(df, describe(turtleFile("conn.ttl", "<urn:conn:d> <" + T + "conn> \"d\" ."), TURTLE), true);
			// Waits for the 32 px thumbnail (size index 4), so the thumbnail uploads are over
			// before connections are counted.
			thumb(df.getfileId(), 4, 32);
			ri.downloadFile(df.getfileId(), localDir.getPath(), "conn-copy.png", true);
			// The result is ignored; the call is made for its FTP check of INCOMPLETE files.
			ri.retrieveFilesByStatus(Filestruct.Filestatus.INCOMPLETE);
		} finally {
			http.stop(0);
		}
		// The cast reaches the server context and its connection statistics.
		DefaultFtpServer ftp = (DefaultFtpServer) servers.ftp;
		// Connections may close shortly after the calls return, so the count is polled every 50 ms
		// for up to 20 s until it reaches 0.
		for (long end = System.currentTimeMillis() + 20000; ftp.getServerContext().getFtpStatistics().getCurrentConnectionNumber() > 0; Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				fail("FTP connections left open: " + ftp.getServerContext().getFtpStatistics().getCurrentConnectionNumber());
	}
}
