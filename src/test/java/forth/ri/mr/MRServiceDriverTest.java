/*
 * Drives MRServiceDriver's ingest, update, delete, area and query calls against one MRServer,
 * started for the whole class on a free loopback port. All tests share that server's dataset. Each
 * test therefore uses its own URN prefix, and filters or names graphs, so the others' data stays
 * out of its counts. Every call passes S, the only session the server accepts.
 */
package forth.ri.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import forth.ri.messages.RIError;
import forth.ri.messages.RIException;
import forth.ri.utils.TemplatesFactory;
import forth.ri.utils.XMLReader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.MRServer;

/**
 * J24: MR maintenance and queries through MRServiceDriver against the MR stand-in.
 */
class MRServiceDriverTest {

	private static final String S = "mrsecret";
	/**
	 * The server drops everything up to /mimetype/ and parses the RDF in the text/turtle syntax
	 * that remains.
	 */
	private static final String TTL = "http://example.org/ri/mimetype/text/turtle";
	private static final String RDFXML = "http://example.org/ri/mimetype/application/rdf+xml";
	private static final String PREFIX = "PREFIX dc: <http://purl.org/dc/terms/> ";

	private static MRServer server;
	private static MRServiceDriver mr;
	private static final TemplatesFactory queries = new TemplatesFactory("forth/ri/templates/QueryTemplates.xml");

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; getURL reports the port actually bound.
		server = MRServer.start(0, S);
		mr = new MRServiceDriver(server.getURL());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	private static String ttl(final String subject, final String title) {
		return "<" + subject + "> <http://purl.org/dc/terms/title> \"" + title + "\" .";
	}

	private static int rows(final String sparqlXml) throws Exception {
		return new XMLReader(sparqlXml).getADocNodeListByXPath("//results/result").getLength();
	}

	@Test
	void ingestAndQuery() throws Exception {
		// Each file id becomes a named graph of its own, which the GRAPH patterns below select.
		mr.ingestMetadata(S, ttl("urn:q:a", "alpha"), TTL, "urn:q:file1");
		mr.ingestMetadata(S, "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/terms/\">"
				+ "<rdf:Description rdf:about=\"urn:q:b\"><dc:title>beta &amp; co</dc:title></rdf:Description></rdf:RDF>", RDFXML, "urn:q:file2");

		// The filter keeps out subjects stored by the other tests; ORDER BY makes urn:q:a row 0
		// and urn:q:b row 1.
		final String all = PREFIX + "SELECT ?s ?t WHERE { ?s dc:title ?t FILTER(STRSTARTS(STR(?s), \"urn:q:\")) } ORDER BY ?s";
		final String xml = mr.querySelect(S, all, 0);
		assertEquals(2, rows(xml));
		// The RDF/XML text beta &amp; co is the literal beta & co, which the XML result escapes
		// again.
		assertTrue(xml.contains("beta &amp; co"));
		assertEquals(2, rows(mr.queryRISelect(S, all, 0, -1, -1)));
		// One row starting at row 1: the server skips urn:q:a and returns only urn:q:b.
		final String page = mr.queryRISelect(S, all, 0, 1, 1);
		assertEquals(1, rows(page));
		assertTrue(page.contains("urn:q:b"));
		assertTrue(mr.querySelect(S, all, 1).contains("\"bindings\""));

		// Without GRAPH a pattern sees the union of all graphs; with GRAPH it sees only that
		// file's graph, so urn:q:b lies in file2 alone.
		assertTrue(mr.queryAsk(S, PREFIX + "ASK { GRAPH <urn:q:file2> { <urn:q:b> dc:title ?t } }"));
		assertFalse(mr.queryAsk(S, PREFIX + "ASK { GRAPH <urn:q:file1> { <urn:q:b> dc:title ?t } }"));
		final String graph = mr.queryGraph(S, PREFIX + "CONSTRUCT { ?s dc:title ?t } WHERE { GRAPH <urn:q:file1> { ?s dc:title ?t } }");
		assertTrue(graph.contains("<object>alpha</object>") && graph.contains("<subject>urn:q:a</subject>"), graph);
		assertEquals("<quads>\n\n</quads>", mr.queryGraph(S, "CONSTRUCT { ?s ?p ?o } WHERE { GRAPH <urn:q:none> { ?s ?p ?o } }"));
	}

	@Test
	void updateAndDeleteMetadata() throws Exception {
		mr.ingestMetadata(S, ttl("urn:u:a", "old"), TTL, "urn:u:v1");
		// The last argument names the version being replaced; its graph is dropped before the new
		// one is stored, so no graph keeps "old".
		mr.updateMetadata(S, ttl("urn:u:a", "new"), TTL, "urn:u:v2", "urn:u:v1");
		assertFalse(mr.queryAsk(S, PREFIX + "ASK { <urn:u:a> dc:title \"old\" }"));
		assertTrue(mr.queryAsk(S, PREFIX + "ASK { GRAPH <urn:u:v2> { <urn:u:a> dc:title \"new\" } }"));

		mr.deleteMetadata(S, TTL, "urn:u:v2");
		assertFalse(mr.queryAsk(S, "ASK { <urn:u:a> ?p ?o }"));
	}

	@Test
	void areaRelationAddAndDelete() throws Exception {
		final String isArea = queries.retrieveTemplateItem("query", "isArea", new String[] { "<urn:area:file1>" }, null, null);
		// The server adds ri:describesArea from the area file to each subject typed ri:Area, as
		// the second ASK checks.
		mr.updateAreaRelation(S, "add", "@prefix ri: <http://example.org/ri/terms#> . <urn:area:north> a ri:Area .", "urn:area:file1");
		assertTrue(mr.queryAsk(S, isArea));
		assertTrue(mr.queryAsk(S, "ASK { <urn:area:file1> <http://example.org/ri/terms#describesArea> <urn:area:north> }"));

		// delete drops the whole graph stored under the area file id, so no content is needed.
		mr.updateAreaRelation(S, "delete", "", "urn:area:file1");
		assertFalse(mr.queryAsk(S, isArea));
	}

	@Test
	void mimetypeByExtensionTemplate() throws Exception {
		final String png = queries.retrieveTemplateItem("query", "getMimetypeByExtension", new String[] { "png" }, null, null);
		final XMLReader r = new XMLReader(mr.querySelect(S, png, 0));
		assertEquals("http://example.org/ri/mimetype/image/png", r.getADocNodeByXPath("//results/result[1]").getTextContent().trim());

		final String none = queries.retrieveTemplateItem("query", "getMimetypeByExtension", new String[] { "xyz" }, null, null);
		assertEquals(0, rows(mr.querySelect(S, none, 0)));
	}

	@Test
	void wrongSessionAndSyntaxErrorThrow() {
		final RIException session = assertThrows(RIException.class, () -> mr.queryAsk("wrong", "ASK { ?s ?p ?o }"));
		assertSame(RIError.mrerr, session.getRIError());
		// An unterminated query fails to parse on the server and also gives RIError.mrerr.
		final RIException syntax = assertThrows(RIException.class, () -> mr.querySelect(S, "SELECT ?s WHERE { ?s ", 0));
		assertSame(RIError.mrerr, syntax.getRIError());
		assertThrows(RIException.class, () -> mr.ingestMetadata(S, "<urn:x> not rdf", TTL, "urn:bad"));
	}
}
