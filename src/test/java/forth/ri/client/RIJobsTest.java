/*
 * Jobs are driven through the shared signed-in ri, and each result is checked in up to three
 * places: the RI's Filestruct record, the bytes that stored finds under ftpRoot, and triples in
 * the MR through ASK queries in inMR. dataset and areaFile ingest synchronously so checks can
 * follow at once. Asynchronous paths poll, either through waitComplete or on a file's length. The
 * last tests cover failures: a wrong sign-in, unknown ids, and INCOMPLETE files being checked
 * again against the FTP server.
 */
package forth.ri.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import forth.ri.datatypes.Filestruct;
import forth.ri.datatypes.Metadatastruct;
import forth.ri.datatypes.Userstruct;
import forth.ri.messages.RIException;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs J1 to J11 of JOBS.md through RI against the stand-in servers, then the error paths they rest on. */
class RIJobsTest extends RITestBase {

	/**
	 * getfilestatus returns an int, so statuses are compared by ordinal.
	 */
	private static final int COMPLETE = Filestruct.Filestatus.COMPLETE.ordinal();

	/** a data file and its metadata file (RDF about urn:tag), ingested in sync */
	private static Filestruct[] dataset(String tag) throws Exception {
		// The tag is part of the content, so each data file differs from the others.
		Filestruct df = describe(localFile(tag + ".csv", "a,b\n1," + tag + "\n"), CSV);
		Filestruct mdf = describe(turtleFile(tag + ".ttl", "<urn:" + tag + "> a ri:Dataset ."), TURTLE);
		ri.ingestData(df, mdf, true);
		return new Filestruct[] { df, mdf };
	}

	/** an area file describing urn:area:tag, ingested in sync for the data file */
	private static Filestruct areaFile(String tag, URI dfileId) throws Exception {
		Filestruct af = describe(turtleFile(tag + "-area.ttl", "<urn:area:" + tag + "> a ri:Area ."), TURTLE);
		ri.ingestAreaFile(af, dfileId, true);
		return af;
	}

	private static boolean inMR(String pattern) throws Exception {
		// Declares the ri: prefix so the callers' patterns can use it.
		return ri.queryAsk("PREFIX ri: <http://example.org/ri/terms#> ASK { " + pattern + " }");
	}

	/** the file is recorded COMPLETE and stands on the FTP server with the bytes of its source */
	private static Filestruct assertStored(Filestruct f, boolean sync) throws Exception {
		// After a sync ingest the record is read once; after an async one, waitComplete polls
		// until it is COMPLETE.
		Filestruct got = sync ? ri.retrieveFilestructById(f.getfileId()) : waitComplete(f.getfileId());
		assertEquals(COMPLETE, got.getfilestatus());
		// The stored length must equal the size recorded from the local file.
		assertEquals(f.getsize(), stored(got).length());
		// Reads the local file as localDir plus its recorded name, so this works only for files
		// made in localDir under the name they were described with.
		assertArrayEquals(Files.readAllBytes(new File(localDir, f.getfilename()).toPath()), Files.readAllBytes(stored(got).toPath()));
		return got;
	}

	private static List<URI> ids(Filestruct[] fs) {
		List<URI> ids = new ArrayList<>();
		for (Filestruct f : fs)
			ids.add(f.getfileId());
		return ids;
	}

	@Test
	void j1SignIn() {
		String info = ri.connectionInfo();
		assertTrue(info.contains("\nMRServiceURL=" + servers.mr.getURL() + "\nftpOperation=true\nftpSrvHost=127.0.0.1\nsessionId=urn:uuid:"), info);
		assertTrue(info.contains("\nfileRepositoryURL=" + ftpRoot.toURI().toString().replaceFirst("/$", "") + "\n"), info);
	}

	@Test
	void j2IngestData() throws Exception {
		// The same checks run for a sync and an async ingest; sync is part of each name, so the
		// two rounds don't collide.
		for (boolean sync : new boolean[] { true, false }) {
			Filestruct df = describe(localFile("j2" + sync + ".csv", "x,y\n1,2\n"), CSV);
			Filestruct mdf = describe(turtleFile("j2" + sync + ".ttl", "<urn:j2" + sync + "> a ri:Dataset ."), TURTLE);
			ri.ingestData(df, mdf, sync);
			Filestruct d = assertStored(df, sync), md = assertStored(mdf, sync);
			assertEquals("d", d.getentitytype());
			assertEquals("md", md.getentitytype());
			// Data and metadata files share one dataset number.
			assertEquals(d.getdataset(), md.getdataset());
			assertEquals(USER, d.getcreator());
			// The metadata's triples sit in the graph named by the metadata file's id.
			assertTrue(inMR("GRAPH <" + mdf.getfileId() + "> { <urn:j2" + sync + "> a ri:Dataset }"));
		}
		// a file stored with another size than the recorded one stays INCOMPLETE after an async upload too
		Filestruct odd = describe(localFile("j2odd.csv", "x\n"), CSV);
		// The recorded size is 99, but the file holds 2 bytes ("x\n").
		odd.setsize(99);
		ri.ingestData(odd, describe(turtleFile("j2odd.ttl", "<urn:j2odd> a ri:Dataset ."), TURTLE), false);
		// Waits up to 20 s for all 2 bytes to reach the FTP server.
		for (long end = System.currentTimeMillis() + 20000; stored(odd).length() != 2 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// Checks for a full second that the status stays INCOMPLETE, so a late change to COMPLETE
		// would still be caught.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(50))
			assertEquals(Filestruct.Filestatus.INCOMPLETE.ordinal(), ri.retrieveFilestructById(odd.getfileId()).getfilestatus());
	}

	@Test
	void j3IngestMetadata() throws Exception {
		Filestruct mdf = describe(turtleFile("j3.ttl", "<urn:j3> a ri:Dataset ."), TURTLE);
		// This form takes no sync flag, so assertStored is called with false and polls.
		ri.ingestMetadata(mdf);
		assertEquals("md", assertStored(mdf, false).getentitytype());
		assertTrue(inMR("GRAPH <" + mdf.getfileId() + "> { <urn:j3> a ri:Dataset }"));
	}

	@Test
	void j4UpdateMetadata() throws Exception {
		Filestruct[] ds = dataset("j4old");
		Filestruct mdf = describe(turtleFile("j4new.ttl", "<urn:j4new> a ri:Dataset ."), TURTLE);
		// After the update the data file points to the new metadata file, and the old triples are
		// gone from the MR.
		ri.updateMetadata(ds[1], mdf, true);
		assertStored(mdf, true);
		assertEquals(mdf.getfileId(), ri.retrieveMetadataFileByDataFileId(ds[0].getfileId()).getfileId());
		assertTrue(inMR("<urn:j4new> a ri:Dataset"));
		assertFalse(inMR("<urn:j4old> ?p ?o"));
	}

	@Test
	void j5IngestAreaFile() throws Exception {
		Filestruct df = dataset("j5")[0];
		Filestruct af = areaFile("j5", df.getfileId());
		assertEquals("a", assertStored(af, true).getentitytype());
		assertEquals(df.getfileId(), ri.retrieveDataFileByAreaFileId(af.getfileId()).getfileId());
		assertTrue(inMR("<" + af.getfileId() + "> a ri:AreaFile ; ri:describesArea <urn:area:j5>"));
	}

	@Test
	void j6DeleteAreaFile() throws Exception {
		Filestruct af = areaFile("j6", dataset("j6")[0].getfileId());
		// Deleting removes both the record and the MR triples.
		ri.deleteAreaFile(af.getfileId());
		assertThrows(RIException.class, () -> ri.retrieveFilestructById(af.getfileId()));
		assertFalse(inMR("<" + af.getfileId() + "> ?p ?o"));
	}

	@Test
	void j7DownloadFile() throws Exception {
		Filestruct df = dataset("j7")[0];
		File dir = Files.createTempDirectory(localDir.toPath(), "j7").toFile();
		// With a null name the file is named after its id, with / : # % and spaces removed:
		// urn:uuid:abc becomes urnuuidabc.
		ri.downloadFile(df.getfileId(), dir.getPath(), null, true);
		File local = new File(dir, df.getfileId().toString().replaceAll("[/:#% ]", ""));
		assertArrayEquals(Files.readAllBytes(stored(df).toPath()), Files.readAllBytes(local.toPath()));
		// This form takes no sync flag, so the loop below polls until the copy reaches the
		// recorded size or 20 s pass.
		ri.downloadFile(df.getfileId(), dir.getPath(), "copy.csv");
		File copy = new File(dir, "copy.csv");
		for (long end = System.currentTimeMillis() + 20000; copy.length() < df.getsize() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	void j8Users() throws Exception {
		Userstruct me = ri.getUserBySession();
		assertEquals(USER, me.getuserId());
		assertEquals("Lovelace", me.getlastname());
		// The upper-case search term matches exactly USER2.
		Userstruct[] found = ri.findUsersByString("TURING");
		assertEquals(1, found.length);
		assertEquals(USER2, found[0].getuserId());
		// A string present for both users in users.csv finds both of them.
		assertEquals(2, ri.findUsersByString("example.org").length);
		assertEquals(0, ri.findUsersByString("nobody").length);
	}

	@Test
	void j9FileLookups() throws Exception {
		Filestruct[] ds = dataset("j9");
		Filestruct d = ri.retrieveFilestructById(ds[0].getfileId());
		assertEquals("j9.csv", d.getfilename());
		assertEquals(ds[0].getlocation(), d.getlocation());
		assertEquals(CSV, d.getmimetypeuri());
		// The data-to-metadata lookups work in both directions.
		assertEquals(ds[0].getfileId(), ri.retrieveDataFileByMetadataFileId(ds[1].getfileId()).getfileId());
		assertEquals(ds[1].getfileId(), ri.retrieveMetadataFileByDataFileId(ds[0].getfileId()).getfileId());
	}

	@Test
	void j10MetadataVersions() throws Exception {
		Filestruct[] ds = dataset("j10v1");
		Filestruct v2 = describe(turtleFile("j10v2.ttl", "<urn:j10v2> a ri:Dataset ."), TURTLE);
		Filestruct v3 = describe(turtleFile("j10v3.ttl", "<urn:j10v3> a ri:Dataset ."), TURTLE);
		// Builds a chain of three versions: the original, then v2, then v3.
		ri.updateMetadata(ds[1], v2, true);
		ri.updateMetadata(v2, v3, true);
		// Newest first: entry 0 is v3 and entry 1 is v2.
		Metadatastruct[] last2 = ri.retrieveLastMetadataVersions(ds[0].getfileId(), 2);
		assertEquals(2, last2.length);
		assertEquals(v3.getfileId(), last2[0].getversionId());
		assertEquals(v2.getfileId(), last2[1].getversionId());
		// The lookup also works from a metadata file id; asking for 10 gives the 3 that exist,
		// with the original last.
		Metadatastruct[] all = ri.retrieveLastMetadataVersions(ds[1].getfileId(), 10);
		assertEquals(3, all.length);
		assertEquals(ds[1].getfileId(), all[2].getversionId());
	}

	@Test
	void j11FilesByStatus() throws Exception {
		Filestruct[] ds = dataset("j11");
		// Filtered by USER and unfiltered, both lists hold the files; filtered by USER2, the list
		// doesn't hold USER's data file.
		assertTrue(ids(ri.retrieveFilesByStatus(Filestruct.Filestatus.COMPLETE, USER)).containsAll(ids(ds)));
		assertTrue(ids(ri.retrieveFilesByStatus(Filestruct.Filestatus.COMPLETE)).containsAll(ids(ds)));
		assertFalse(ids(ri.retrieveFilesByStatus(Filestruct.Filestatus.COMPLETE, USER2)).contains(ds[0].getfileId()));
	}

	// error paths

	@Test
	void wrongPasswordOrUserIsRefused() {
		// A right user with a wrong password, and then a user who doesn't exist.
		assertThrows(RIException.class, () -> signIn(USER, PWD2));
		assertThrows(RIException.class, () -> signIn(URI.create("http://example.org/ri/user/nobody"), PWD));
	}

	@Test
	void unknownFileIdFails() {
		URI unknown = newId();
		RIException e = assertThrows(RIException.class, () -> ri.retrieveFilestructById(unknown));
		// The message of an unknown file id carries orerr100.
		assertTrue(e.getMessage().contains("orerr100"), e.getMessage());
		assertThrows(RIException.class, () -> ri.retrieveDataFileByMetadataFileId(unknown));
		assertThrows(RIException.class, () -> ri.retrieveMetadataFileByDataFileId(unknown));
		assertThrows(RIException.class, () -> ri.retrieveLastMetadataVersions(unknown, 1));
		assertThrows(RIException.class, () -> ri.downloadFile(unknown, localDir.getPath(), null, true));
	}

	@Test
	void incompleteFilesAreCheckedOnTheFtpServer() throws Exception {
		// The data file is deleted after it has been described, so its upload fails while the
		// metadata file's upload can still succeed.
		File gone = localFile("gone.csv", "gone\n");
		File ttl = turtleFile("arrives.ttl", "<urn:arrives> a ri:Dataset .");
		Filestruct df = describe(gone, CSV), mdf = describe(ttl, TURTLE);
		Files.delete(gone.toPath());
		assertThrows(RIException.class, () -> ri.ingestData(df, mdf, true));
		// The test itself puts the metadata bytes where the FTP server keeps them.
		Files.createDirectories(stored(mdf).getParentFile().toPath());
		Files.copy(ttl.toPath(), stored(mdf).toPath());
		List<URI> incomplete = ids(ri.retrieveFilesByStatus(Filestruct.Filestatus.INCOMPLETE, USER));
		assertTrue(incomplete.contains(df.getfileId()));
		assertFalse(incomplete.contains(mdf.getfileId()));
		assertEquals(COMPLETE, ri.retrieveFilestructById(mdf.getfileId()).getfilestatus());
	}
}
