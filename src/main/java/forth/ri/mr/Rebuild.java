/*
 * Batch entry point that repopulates the metadata repository from the relational database. It
 * reads the config, opens one JDBC connection and one MRServiceDriver, then pages through the
 * latest metadata versions and afterwards through the area definitions, 1000 rows per query,
 * sending each row to the service. The connection, the driver, the session id and the end flags
 * are static state shared between main and the two page methods. A failing row is logged and
 * skipped, while a setup or SQL failure aborts the whole run.
 */
package forth.ri.mr;

import forth.ri.config.RIConfig;
import forth.ri.log4j.RILogger;
import forth.ri.utils.TemplatesFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Rebuild {

	private static TemplatesFactory tf = new TemplatesFactory("forth/ri/templates/QueryTemplates.xml");

	private static String jdbcURL, jdbcDriver, jdbcUser, jdbcPwd;
	private static Connection conn;
	private static MRServiceDriver mr;
	private static String sessionId;
	/**
	 * main sets a flag to true before each page, and the page method sets it back to false when it
	 * sees any row. Paging therefore stops after the first empty page: 2500 rows are read with
	 * offsets 0, 1000 and 2000, and the empty query at offset 3000 ends the loop.
	 */
	private static boolean endOfMetadata, endOfAreas;

	public static void main(final String args[]) {

		try {

			// setup connection settings
			sessionId = RIConfig.getProperty("MRSrvPwd");
			jdbcURL = RIConfig.getProperty("jdbcURL");
			jdbcDriver = RIConfig.getProperty("jdbcDriver");
			jdbcUser = RIConfig.getProperty("jdbcUser");
			jdbcPwd = RIConfig.getProperty("jdbcPwd");
			mr = new MRServiceDriver(RIConfig.getProperty("MRServiceURL"));
			// Loading and instantiating the driver class makes it available to DriverManager
			// before the connection is opened.
			Class.forName(jdbcDriver).newInstance();
			conn = DriverManager.getConnection(jdbcURL, jdbcUser, jdbcPwd);

			RILogger.logText("-------MR rebuild is starting...-------", "INFO");

			int limit = 1000;
			int offset = 0;
			// -------------- step1. Rdf files ingestion --------------
			endOfMetadata = false;
			RILogger.logText("1. Rdf files ingestion is started...", "INFO");
			while (!endOfMetadata) {
				endOfMetadata = true;
				ingestAllLatestMetadataVersions(limit, offset);
				offset += limit;
			}

			RILogger.logText("All rdf files were ingested!", "INFO");

			// -------------- step2. Area files ingestion --------------
			RILogger.logText("2. Area files ingestion is started...", "INFO");
			limit = 1000;
			offset = 0;
			endOfAreas = false;
			while (!endOfAreas) {
				endOfAreas = true;
				ingestAllAreas(limit, offset);
				offset += limit;
			}

			RILogger.logText("All area files were ingested!", "INFO");

			RILogger.logText("-------MR rebuild is finished!-------", "INFO");

		} catch (final Exception e) {
			RILogger.logException(e);
			RILogger.logText("MR rebuild cannot be continued", "ERROR");
		} finally {
			// the connection, with any statement still open on it, is closed on every path
			try {
				if (conn != null)
					conn.close();
			} catch (final SQLException e) {
				RILogger.logException(e);
			}
		}
	}

	public static void ingestAllLatestMetadataVersions(final int limit, final int offset) throws SQLException {
		// limit and offset fill the SQL template's two placeholders, in that order.
		final String sqlst = tf.retrieveTemplateItem("queryMDVersions", "rebuildSQLQuery", new String[] { limit + "", offset + "" }, null, null);
		final ResultSet rs = conn.createStatement().executeQuery(sqlst);

		if (rs != null) {
			while (rs.next()) {
				endOfMetadata = false;
				final String rdf = rs.getString("rdf");
				final String mimetype = rs.getString("mimetypeuri");
				final String fileId = rs.getString("uri");

				// A failure for one row is logged with its file id and the loop moves on; that row
				// is not retried.
				try {
					mr.ingestMetadata(sessionId, rdf, mimetype, fileId);

				} catch (final Exception e) {
					RILogger.logException(e);
					RILogger.logText("Error rebuilding rdf file : " + fileId, "ERROR");
				}
			}
			// closing the page's statement closes its result set too
			rs.getStatement().close();
		}
	}

	public static void ingestAllAreas(final int limit, final int offset) throws SQLException {
		final String sqlst = tf.retrieveTemplateItem("queryAreas", "rebuildSQLQuery", new String[] { limit + "", offset + "" }, null, null);
		final ResultSet rs = conn.createStatement().executeQuery(sqlst);

		if (rs != null) {
			while (rs.next()) {
				endOfAreas = false;
				final String areaDefinitionFile = rs.getString("content");
				final String areaFileId = rs.getString("uri");
				try {
					// Each area is re-added with the "add" action, and its raw content is
					// Base64-encoded by the driver.
					mr.updateAreaRelation(sessionId, "add", areaDefinitionFile, areaFileId);
				} catch (final Exception e) {
					RILogger.logException(e);
					RILogger.logText("Error rebuilding area : " + areaFileId, "ERROR");
				}
			}
			// closing the page's statement closes its result set too
			rs.getStatement().close();
		}
	}
}
