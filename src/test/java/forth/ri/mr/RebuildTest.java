/*
 * Loads an H2 database with the schema and a few metadata and area rows, then runs Rebuild.main
 * against an MRServer on the port named by the test settings. It then asks that server what
 * arrived. The second test checks how RIConfig expands %name% references in those settings.
 */
package forth.ri.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import forth.ri.config.RIConfig;
import forth.ri.utils.TemplatesFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import stubs.MRServer;

/**
 * Job J23 (Rebuild.main fills the MR stand-in from an H2 database made from forth/ri/sql/schema.sql)
 * and the %name% references of J25, both with the settings of src/test/resources/ri-test.properties.
 */
class RebuildTest {

	private static final String TTL = "http://example.org/ri/mimetype/text/turtle";

	@Test
	void rebuildSendsLatestMetadataVersionsAndAreaFiles() throws Exception {
		// Port 28181 and password mrsecret must match MRServiceURL and MRSrvPwd in the test
		// settings, since Rebuild finds the server through them.
		final MRServer server = MRServer.start(28181, "mrsecret");
		try (Connection db = DriverManager.getConnection(RIConfig.getProperty("jdbcURL"), RIConfig.getProperty("jdbcUser"), RIConfig.getProperty("jdbcPwd"))) {
			// H2's RUNSCRIPT creates the tables from the schema file on the classpath.
			db.createStatement().execute("RUNSCRIPT FROM 'classpath:/forth/ri/sql/schema.sql'");
			final PreparedStatement md = db.prepareStatement(
					"INSERT INTO metadata_version (uri, rdf, creationtime, dataset, metastatus, mimetypeuri) VALUES (?, ?, ?, ?, 1, ?)");
			// a row the MR rejects is skipped; the newer version of dataset 1 has the lower id
			addVersion(md, "urn:md:3", "not turtle", "2020-01-01 10:00:00", 3);
			addVersion(md, "urn:md:1new", "<urn:d1> <urn:p> \"new\" .", "2021-01-01 10:00:00", 1);
			addVersion(md, "urn:md:1old", "<urn:d1> <urn:p> \"old\" .", "2020-01-01 10:00:00", 1);
			addVersion(md, "urn:md:2", "<urn:d2> <urn:p> \"only\" .", "2020-06-01 10:00:00", 2);
			final PreparedStatement area = db.prepareStatement("INSERT INTO area_file (uri, content, creationtime, dataset) VALUES (?, ?, ?, ?)");
			area.setString(1, "urn:area:file1");
			area.setString(2, "@prefix ri: <http://example.org/ri/terms#> . <urn:area:1> a ri:Area .");
			area.setTimestamp(3, Timestamp.valueOf("2021-02-01 10:00:00"));
			area.setInt(4, 1);
			area.executeUpdate();

			Rebuild.main(new String[0]);

			final MRServiceDriver mr = new MRServiceDriver(RIConfig.getProperty("MRServiceURL"));
			final String pwd = RIConfig.getProperty("MRSrvPwd");
			// For dataset 1 only urn:md:1new, created in 2021, must arrive, and the failed row
			// urn:md:3 must not have stopped the rows after it.
			assertTrue(mr.queryAsk(pwd, "ASK { GRAPH <urn:md:1new> { <urn:d1> <urn:p> \"new\" } }"));
			assertTrue(mr.queryAsk(pwd, "ASK { GRAPH <urn:md:2> { <urn:d2> <urn:p> \"only\" } }"));
			// This ASK has no GRAPH, so the old triple must be absent from every graph.
			assertFalse(mr.queryAsk(pwd, "ASK { <urn:d1> <urn:p> \"old\" }"));
			final TemplatesFactory tf = new TemplatesFactory("forth/ri/templates/QueryTemplates.xml");
			assertTrue(mr.queryAsk(pwd, tf.retrieveTemplateItem("query", "isArea", new String[] { "<urn:area:file1>" }, null, null)));
		} finally {
			// Stopping the server in finally frees the fixed port even when an assertion fails.
			server.stop();
		}
	}

	private static void addVersion(final PreparedStatement md, final String uri, final String rdf, final String time, final int dataset)
			throws Exception {
		md.setString(1, uri);
		md.setString(2, rdf);
		md.setTimestamp(3, Timestamp.valueOf(time));
		md.setInt(4, dataset);
		md.setString(5, TTL);
		md.executeUpdate();
	}

	@Test
	void settingsExpandNameReferences() {
		// The expanded MRServiceURL must be the address where the first test's server listens.
		assertEquals("http://127.0.0.1:28181/mr", RIConfig.getProperty("MRServiceURL"));
		assertEquals("127.0.0.1", RIConfig.getProperty("D2R_HOST_IP"));
		// a value with a dollar sign and backslashes is inserted as it stands
		assertEquals("$HOME\\ri\\sample.csv", RIConfig.getProperty("dataFile"));
	}
}
