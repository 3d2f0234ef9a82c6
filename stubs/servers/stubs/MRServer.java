/*
 * Stand-in for the MR (metadata repository) SOAP service, for the tests and the stubs launcher; not
 * part of the library. It answers forth.ri.mr.MRServiceDriver's SOAP 1.1 calls on a loopback port
 * (com.sun.net.httpserver) and hands all RDF and SPARQL work to Apache Jena: one in-memory dataset
 * holds each file's RDF as a named graph named by the file id, plus the mimetype vocabulary of
 * stubs/data/mimetypes.ttl in a graph of its own. Queries see the union of all graphs as their
 * default graph, and GRAPH patterns see the single graphs. Calls run one at a time.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QueryParseException;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFLanguages;
import org.apache.jena.riot.RDFParser;
import org.apache.jena.riot.resultset.ResultSetLang;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.sparql.engine.binding.Binding;
import org.apache.jena.sparql.exec.QueryExec;
import org.apache.jena.sparql.exec.RowSet;
import org.apache.jena.sparql.exec.RowSetStream;
import org.apache.jena.sparql.resultset.ResultsWriter;
import org.apache.jena.vocabulary.RDF;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MRServer {

	private static final String RI = "http://example.org/ri/terms#";
	private static final Node AREA = NodeFactory.createURI(RI + "Area");
	private static final Node AREA_FILE = NodeFactory.createURI(RI + "AreaFile");
	private static final Node DESCRIBES_AREA = NodeFactory.createURI(RI + "describesArea");
	private static final Node MIMETYPES = NodeFactory.createURI("http://example.org/ri/mimetypes");
	/** resultFormat 0, 1, 2 of querySelect and queryWithCRI */
	private static final Lang[] FORMATS = { ResultSetLang.RS_XML, ResultSetLang.RS_JSON, ResultSetLang.RS_CSV };

	private final String password;
	private final DatasetGraph store = DatasetGraphFactory.create();
	private final HttpServer http;
	private final ExecutorService threads = Executors.newCachedThreadPool();

	/** A failure answered as a ServiceOutcome with a positive code. */
	static class Fault extends Exception {
		final int code;

		Fault(final int code, final String message) {
			super(message);
			this.code = code;
		}
	}

	private MRServer(final int port, final String password) throws IOException {
		this.password = password;
		try (InputStream in = MRServer.class.getClassLoader().getResourceAsStream("stubs/data/mimetypes.ttl")) {
			store.addGraph(MIMETYPES, RDFParser.create().source(in).lang(Lang.TURTLE).toGraph());
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/mr", this::handle);
		http.setExecutor(threads);
	}

	/** Starts the stand-in on the port (0 = a free one); the password is the only valid session. */
	public static MRServer start(final int port, final String password) throws IOException {
		final MRServer mr = new MRServer(port, password);
		mr.http.start();
		return mr;
	}

	public String getURL() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/mr";
	}

	public void stop() {
		http.stop(0);
		threads.shutdown();
	}

	private void handle(final HttpExchange ex) throws IOException {
		String reply;
		try (InputStream in = ex.getRequestBody()) {
			reply = call(in);
		} catch (final Exception e) {
			final int code = e instanceof Fault ? ((Fault) e).code : e instanceof QueryParseException ? 3 : 2;
			reply = answer("ServiceOutcome", "<code>" + code + "</code><message>" + escape(String.valueOf(e.getMessage())) + "</message>");
		}
		final byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Reads the operation element of the SOAP body, checks the session and does the operation. */
	private synchronized String call(final InputStream in) throws Exception {
		final Element op = operation(in);
		if (!password.equals(arg(op, "sessionId")))
			throw new Fault(1, "invalid session");

		switch (op.getLocalName()) {
		case "ingestMetadata":
			put(arg(op, "fileId"), read(arg(op, "rdf"), arg(op, "mimetype"), arg(op, "fileId")));
			return outcome();
		case "updateMetadata": {
			final Graph g = read(arg(op, "rdf"), arg(op, "mimetype"), arg(op, "fileId"));
			for (final Element old : children(op, "oldVersionId"))
				store.removeGraph(NodeFactory.createURI(old.getTextContent().trim()));
			put(arg(op, "fileId"), g);
			return outcome();
		}
		case "deleteMetadata":
			store.removeGraph(NodeFactory.createURI(arg(op, "fileId")));
			return outcome();
		case "updateAreaRelation": {
			final String areaFileId = arg(op, "areaFileId");
			if ("delete".equals(arg(op, "action"))) {
				store.removeGraph(NodeFactory.createURI(areaFileId));
				return outcome();
			}
			if (!"add".equals(arg(op, "action")))
				throw new Fault(2, "unknown action " + arg(op, "action"));
			final Graph g = read(arg(op, "areaDefinitionFile"), null, areaFileId);
			final Node file = NodeFactory.createURI(areaFileId);
			final List<Node> areas = g.find(Node.ANY, RDF.type.asNode(), AREA).mapWith(Triple::getSubject).toList();
			g.add(file, RDF.type.asNode(), AREA_FILE);
			for (final Node area : areas)
				g.add(file, DESCRIBES_AREA, area);
			put(areaFileId, g);
			return outcome();
		}
		case "querySelect":
			return result("ServiceOutcomeAndString", select(op, -1, -1));
		case "queryWithCRI":
			return result("ServiceOutcomeAndString", select(op, Integer.parseInt(arg(op, "queryStart")), Integer.parseInt(arg(op, "queryCount"))));
		case "queryAsk": {
			final Query q = query(op);
			if (!q.isAskType())
				throw new Fault(2, "not an ASK query");
			try (QueryExec qe = QueryExec.dataset(view()).query(q).build()) {
				return result("ServiceOutcomeAndBoolean", String.valueOf(qe.ask()));
			}
		}
		case "queryGraph": {
			final Query q = query(op);
			if (!q.isConstructType() && !q.isDescribeType())
				throw new Fault(2, "not a CONSTRUCT or DESCRIBE query");
			final StringBuilder quads = new StringBuilder();
			try (QueryExec qe = QueryExec.dataset(view()).query(q).build()) {
				final Graph g = q.isConstructType() ? qe.construct() : qe.describe();
				g.find().forEach(t -> quads.append("<quads><object>").append(escape(text(t.getObject()))).append("</object><predicate>")
						.append(escape(text(t.getPredicate()))).append("</predicate><subject>").append(escape(text(t.getSubject())))
						.append("</subject></quads>"));
			}
			return answer("Graph", quads + "<serviceOutcome><code>0</code><message>OK</message></serviceOutcome>");
		}
		default:
			throw new Fault(2, "unknown operation " + op.getLocalName());
		}
	}

	/** The operation element of a SOAP request: the first child of its Body (also read by the RI stand-in). */
	static Element operation(final InputStream in) throws Exception {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		final Element body = (Element) dbf.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "Body").item(0);
		return children(body, null).get(0);
	}

	/** A SELECT over the union view; rows from start (0 = the first, -1 = from the first), count rows (-1 = all). */
	private String select(final Element op, final int start, final int count) throws Exception {
		final Query q = query(op);
		final int format = Integer.parseInt(arg(op, "resultFormat"));
		if (!q.isSelectType())
			throw new Fault(2, "not a SELECT query");
		if (format < 0 || format >= FORMATS.length)
			throw new Fault(2, "unknown result format " + format);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (QueryExec qe = QueryExec.dataset(view()).query(q).build()) {
			final RowSet rows = qe.select();
			final List<Binding> page = new ArrayList<>();
			for (int i = 0; rows.hasNext() && (count < 0 || page.size() < count); i++) {
				final Binding row = rows.next();
				if (i >= start)
					page.add(row);
			}
			ResultsWriter.create().lang(FORMATS[format]).write(out, RowSetStream.create(rows.getResultVars(), page.iterator()));
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private Query query(final Element op) throws Exception {
		return QueryFactory.create(arg(op, "sparql"));
	}

	/** The store with the union of its graphs as default graph, its graphs linked as named graphs. */
	private DatasetGraph view() {
		final DatasetGraph view = DatasetGraphFactory.createGeneral(store.getUnionGraph());
		store.listGraphNodes().forEachRemaining(name -> view.addGraph(name, store.getGraph(name)));
		return view;
	}

	/** Stores the graph under the file id, replacing what was there. */
	private void put(final String fileId, final Graph g) {
		final Node name = NodeFactory.createURI(fileId);
		store.removeGraph(name);
		store.addGraph(name, g);
	}

	/** Decodes Base64 RDF and parses it in the syntax the mimetype (URI) names, else as RDF/XML or Turtle. */
	static Graph read(final String base64, final String mimetype, final String base) throws Fault {
		final byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(base64);
		} catch (final IllegalArgumentException e) {
			throw new Fault(2, "bad Base64: " + e.getMessage());
		}
		final Lang byType = mimetype == null ? null : RDFLanguages.contentTypeToLang(mimetype.replaceFirst("^.*/mimetype/", ""));
		String error = null;
		for (final Lang lang : byType != null ? new Lang[] { byType } : new Lang[] { Lang.RDFXML, Lang.TURTLE }) {
			try {
				return RDFParser.create().source(new ByteArrayInputStream(bytes)).lang(lang).base(base).toGraph();
			} catch (final Exception e) {
				error = error == null ? e.getMessage() : error;
			}
		}
		throw new Fault(2, "bad RDF: " + error);
	}

	private static String arg(final Element op, final String name) throws Fault {
		final List<Element> found = children(op, name);
		if (found.isEmpty())
			throw new Fault(2, "missing " + name);
		return found.get(0).getTextContent().trim();
	}

	/** The child elements with that local name (null = all). */
	static List<Element> children(final Element parent, final String name) {
		final List<Element> found = new ArrayList<>();
		final NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element && (name == null || name.equals(nodes.item(i).getLocalName())))
				found.add((Element) nodes.item(i));
		return found;
	}

	private static String text(final Node n) {
		return n.isURI() ? n.getURI() : n.isLiteral() ? n.getLiteralLexicalForm() : "_:" + n.getBlankNodeLabel();
	}

	private static String outcome() {
		return answer("ServiceOutcome", "<code>0</code><message>OK</message>");
	}

	private static String result(final String type, final String result) {
		return answer(type, "<result>" + escape(result) + "</result><serviceOutcome><code>0</code><message>OK</message></serviceOutcome>");
	}

	private static String answer(final String type, final String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><response><return type=\"" + type + "\">" + content + "</return></response></soapenv:Body></soapenv:Envelope>";
	}

	static String escape(final String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
