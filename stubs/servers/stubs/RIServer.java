/*
 * Stand-in for the RI SOAP service, for the tests and the stubs launcher; not part of the library.
 * It answers forth.ri.client.RIServiceDriver's calls on a loopback port (com.sun.net.httpserver) and
 * keeps everything in memory: the users of stubs/data/users.csv, sessions, the files' Filestructs,
 * each dataset's metadata versions, the area files' links, and the users' transactions. Metadata RDF
 * and area files go on to the MR (stubs.MRServer) through forth.ri.mr.MRServiceDriver; the files'
 * bytes are the FTP server's business, whose settings and root folder it hands out at sign-in.
 * Calls run one at a time.
 */
package stubs;

import static stubs.MRServer.children;
import static stubs.MRServer.escape;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import forth.ri.datatypes.Filestruct;
import forth.ri.datatypes.Metadatastruct;
import forth.ri.datatypes.TimeStamp;
import forth.ri.datatypes.Transactionstruct;
import forth.ri.datatypes.Userstruct;
import forth.ri.log4j.RILogger;
import forth.ri.messages.RIError;
import forth.ri.mr.MRServiceDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.vocabulary.RDF;
import org.w3c.dom.Element;

public class RIServer {

	private static final Node AREA = NodeFactory.createURI("http://example.org/ri/terms#Area");
	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soapenv:Body><response><return type=\"ServiceOutcome\">";

	private final HttpServer http;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final MRServiceDriver mr;
	private final String mrURL, mrPwd, ftpHost, ftpUser, ftpPwd;
	private final int ftpPort;
	private final File ftpRoot;
	/** id, password, first name, last name, role, email */
	private final List<String[]> users = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<URI, Filestruct> files = new LinkedHashMap<>();
	/** a dataset's metadata versions, oldest first */
	private final Map<Integer, List<Metadatastruct>> versions = new HashMap<>();
	/** area file id -> its data file id, and -> the areas it describes */
	private final Map<URI, URI> areaData = new HashMap<>();
	private final Map<URI, Set<URI>> areas = new HashMap<>();
	private final Map<URI, Transaction> transactions = new LinkedHashMap<>();
	private int lastDataset, lastTransaction;

	private static class Session {
		String[] user;
		long timeout, last;
		Transaction current;
	}

	private static class Transaction {
		Transactionstruct struct;
		String user;
		/** the files ingested while it was current */
		List<URI> work = new ArrayList<>();
	}

	/** A failure, answered with code 1 and the error's description. */
	private static class Fault extends Exception {
		Fault(RIError err, String... args) {
			super(RILogger.error2String(err, args));
		}
	}

	private RIServer(int port, String mrURL, String mrPwd, String ftpHost, int ftpPort, String ftpUser, String ftpPwd, File ftpRoot) throws IOException {
		this.mr = new MRServiceDriver(mrURL);
		this.mrURL = mrURL;
		this.mrPwd = mrPwd;
		this.ftpHost = ftpHost;
		this.ftpPort = ftpPort;
		this.ftpUser = ftpUser;
		this.ftpPwd = ftpPwd;
		this.ftpRoot = ftpRoot;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(RIServer.class.getClassLoader().getResourceAsStream("stubs/data/users.csv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;)
				if (!line.isBlank() && !line.startsWith("#"))
					users.add(line.split(",", -1));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/ri", this::handle);
		http.setExecutor(threads);
	}

	/** Starts the stand-in on the port (0 = a free one), wired to the MR and the FTP server. */
	public static RIServer start(int port, String mrURL, String mrPwd, String ftpHost, int ftpPort, String ftpUser, String ftpPwd, File ftpRoot) throws IOException {
		RIServer ri = new RIServer(port, mrURL, mrPwd, ftpHost, ftpPort, ftpUser, ftpPwd, ftpRoot);
		ri.http.start();
		return ri;
	}

	public String getURL() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/ri";
	}

	public void stop() {
		http.stop(0);
		threads.shutdown();
	}

	/** the users that may sign in: id, password, first name, last name, role, email */
	public List<String[]> users() {
		return users;
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		try (InputStream in = ex.getRequestBody()) {
			reply = ENVELOPE + call(in);
		} catch (Exception e) {
			reply = ENVELOPE + "<result/><resultType/><code>1</code><message>" + escape(String.valueOf(e.getMessage())) + "</message>";
		}
		byte[] bytes = (reply + "</return></response></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Reads the operation element of the SOAP body, checks the session and does the operation. */
	private synchronized String call(InputStream in) throws Exception {
		Element op = MRServer.operation(in);
		String name = op.getLocalName();
		if (name.equals("setupConnections"))
			return setupConnections(arg(op, "userId"), arg(op, "pwd"), Integer.parseInt(arg(op, "timeout")));
		Session s = sessions.get(arg(op, "sessionId"));
		if (s == null || System.currentTimeMillis() - s.last > s.timeout) {
			sessions.remove(arg(op, "sessionId"));
			throw new Fault(RIError.rserr052);
		}
		s.last = System.currentTimeMillis();
		switch (name) {
		case "ingestData": {
			Filestruct df = filestruct(op, "dfstruct"), mdf = filestruct(op, "mdfstruct");
			mr.ingestMetadata(mrPwd, base64(op, "rdf"), mdf.getmimetypeuri() + "", mdf.getfileId() + "");
			int dataset = ++lastDataset;
			store(s, df, "d", dataset);
			addVersion(store(s, mdf, "md", dataset), base64(op, "rdf"));
			return answer("", "");
		}
		case "ingestMetadata": {
			Filestruct mdf = filestruct(op, "mdfstruct");
			mr.ingestMetadata(mrPwd, base64(op, "rdf"), mdf.getmimetypeuri() + "", mdf.getfileId() + "");
			addVersion(store(s, mdf, "md", versions.containsKey(mdf.getdataset()) ? mdf.getdataset() : ++lastDataset), base64(op, "rdf"));
			return answer("", "");
		}
		case "updateMetadata": {
			Filestruct old = file(filestruct(op, "mdfstructOLD").getfileId()), mdf = filestruct(op, "mdfstructNEW");
			mr.updateMetadata(mrPwd, base64(op, "rdf"), mdf.getmimetypeuri() + "", mdf.getfileId() + "", old.getfileId() + "");
			addVersion(store(s, mdf, "md", old.getdataset()), base64(op, "rdf"));
			return answer("", "");
		}
		case "ingestAreaFile": {
			Filestruct af = filestruct(op, "afstruct");
			Filestruct df = file(URI.create(arg(op, "dfileId")));
			mr.updateAreaRelation(mrPwd, "add", base64(op, "content"), af.getfileId() + "");
			store(s, af, "a", df.getdataset());
			areaData.put(af.getfileId(), df.getfileId());
			areas.put(af.getfileId(), areasOf(arg(op, "content"), af.getfileId()));
			return answer("", "");
		}
		case "deleteAreaFile": {
			Filestruct af = files.get(URI.create(arg(op, "id")));
			if (af == null || !"a".equals(af.getentitytype()))
				throw new Fault(RIError.orerr101);
			mr.updateAreaRelation(mrPwd, "delete", "", af.getfileId() + "");
			remove(af);
			return answer("", "");
		}
		case "retrieveFilestructById":
			return answer(Filestruct.class.getName(), fields(file(id(op)).struct2xml()));
		case "retrieveDataFileByMetadataFileId":
			return answer(Filestruct.class.getName(), fields(dataFile(file(id(op)).getdataset()).struct2xml()));
		case "retrieveMetadataFileByDataFileId": {
			List<Metadatastruct> vs = versions.getOrDefault(file(id(op)).getdataset(), List.of());
			if (vs.isEmpty())
				throw new Fault(RIError.orerr100);
			return answer(Filestruct.class.getName(), fields(file(vs.get(vs.size() - 1).getversionId()).struct2xml()));
		}
		case "retrieveDataFileByAreaFileId":
			return answer(Filestruct.class.getName(), fields(file(areaData.get(id(op))).struct2xml()));
		case "retrieveDataFilesByAreaId": {
			List<Filestruct> found = new ArrayList<>();
			for (URI af : areas.keySet())
				if (areas.get(af).contains(id(op)) && !found.contains(files.get(areaData.get(af))))
					found.add(files.get(areaData.get(af)));
			return array(found);
		}
		case "retrieveAreaFilesByAreaId": {
			List<Filestruct> found = new ArrayList<>();
			for (URI af : areas.keySet())
				if (areas.get(af).contains(id(op)))
					found.add(files.get(af));
			return array(found);
		}
		case "retrieveAreaFilesByDataId": {
			URI df = file(id(op)).getfileId();
			List<Filestruct> found = new ArrayList<>();
			for (URI af : areaData.keySet())
				if (areaData.get(af).equals(df))
					found.add(files.get(af));
			return array(found);
		}
		case "retrieveLastMetadataVersions": {
			List<Metadatastruct> vs = versions.getOrDefault(file(id(op)).getdataset(), List.of());
			int limit = Integer.parseInt(arg(op, "limit"));
			String xml = "";
			for (int i = vs.size() - 1; i >= 0 && (limit < 0 || i >= vs.size() - limit); i--)
				xml += fields(vs.get(i).struct2xml("xsd:Metadatastruct"));
			return answer(Metadatastruct[].class.getName(), escape(xml));
		}
		case "retrieveFilesByStatus": {
			int status = Integer.parseInt(arg(op, "status"));
			String user = arg(op, "userId");
			List<Filestruct> found = new ArrayList<>();
			for (Filestruct f : files.values())
				if (f.getfilestatus() == status && (user.isEmpty() || user.equals(f.getcreator() + "")))
					found.add(f);
			return array(found);
		}
		case "updateData": {
			Element given = children(op, "fstruct").get(0);
			Filestruct u = filestruct(op, "fstruct"), f = file(u.getfileId());
			for (Element e : children(given, null))
				switch (e.getLocalName()) {
				case "location" -> f.setlocation(u.getlocation());
				case "host" -> f.sethost(u.gethost());
				case "source" -> f.setsource(u.getsource());
				case "filename" -> f.setfilename(u.getfilename());
				case "mimetypeuri" -> f.setmimetypeuri(u.getmimetypeuri());
				case "checksum" -> f.setchecksum(u.getchecksum());
				case "size" -> f.setsize(u.getsize());
				case "filestatus" -> f.setfilestatus(u.getfilestatus());
				}
			return answer("", "");
		}
		case "URIsInUseInOR": {
			URI uri = URI.create(arg(op, "uri"));
			boolean used = files.containsKey(uri) || user(uri + "") != null;
			for (Set<URI> as : areas.values())
				used |= as.contains(uri);
			return answer(String.class.getName(), used + "");
		}
		case "findUsersByString": {
			String str = arg(op, "str").toLowerCase();
			String xml = "";
			for (String[] u : users)
				if ((u[0] + "\n" + u[2] + "\n" + u[3] + "\n" + u[5]).toLowerCase().contains(str))
					xml += userstruct(u).struct2xml("xsd:Userstruct");
			return answer(Userstruct[].class.getName(), escape(xml));
		}
		case "getUserBySession":
			return answer(Userstruct.class.getName(), userstruct(s.user).struct2xml());
		case "touchSession":
			return answer("", "");
		case "logout":
			sessions.remove(arg(op, "sessionId"));
			return answer("", "");
		case "startUserTransaction": {
			Transaction t = new Transaction();
			String tname = arg(op, "transactionName");
			t.struct = new Transactionstruct(URI.create("urn:uuid:" + UUID.randomUUID()), tname.isEmpty() ? "transaction " + (++lastTransaction) : tname);
			t.struct.setsessionId(URI.create(arg(op, "sessionId")));
			t.struct.setcreationtime(TimeStamp.now());
			t.struct.settranstatus(Transactionstruct.Transtatus.o);
			t.user = s.user[0];
			transactions.put(t.struct.gettransactionId(), t);
			URI id = t.struct.gettransactionId();
			return answer(URI.class.getName(), "<scheme>" + id.getScheme() + "</scheme><schemeSpecificPart>" + escape(id.getSchemeSpecificPart()) + "</schemeSpecificPart>");
		}
		case "setCurrentUserTransaction":
			s.current = transaction(s, op, RIError.rserr057);
			return answer("", "");
		case "getCurrentUserTransaction":
			return answer(Transactionstruct.class.getName(), s.current == null ? "" : fields(s.current.struct.struct2xml()));
		case "retrieveUserOpenTransactions": {
			String xml = "";
			for (Transaction t : transactions.values())
				if (t.user.equals(s.user[0]) && t.struct.gettranstatus() == Transactionstruct.Transtatus.o)
					xml += fields(t.struct.struct2xml("xsd:Transactionstruct"));
			return answer(Transactionstruct[].class.getName(), escape(xml));
		}
		case "commitUserTransaction":
			end(transaction(s, op, RIError.rserr055), Transactionstruct.Transtatus.c);
			return answer("", "");
		case "rollbackUserTransaction": {
			Transaction t = transaction(s, op, RIError.rserr056);
			end(t, Transactionstruct.Transtatus.r);
			for (int i = t.work.size() - 1; i >= 0; i--)
				if (files.containsKey(t.work.get(i)))
					undo(files.get(t.work.get(i)));
			return answer("", "");
		}
		default:
			throw new Exception("unknown operation " + name);
		}
	}

	private String setupConnections(String userId, String pwd, int timeout) throws Exception {
		String[] user = user(userId);
		if (user == null || !user[1].equals(pwd))
			throw new Fault(RIError.rserr053);
		Session s = new Session();
		s.user = user;
		s.timeout = timeout * 60000L;
		s.last = System.currentTimeMillis();
		String id = "urn:uuid:" + UUID.randomUUID();
		sessions.put(id, s);
		String repository = ftpRoot.getAbsoluteFile().toURI().toString().replaceFirst("/$", "");
		Properties p = new Properties();
		p.setProperty("sessionId", id);
		p.setProperty("MRServiceURL", mrURL);
		p.setProperty("MRSrvPwd", mrPwd);
		p.setProperty("ftpOperation", "true");
		p.setProperty("ftpSrvHost", ftpHost);
		p.setProperty("ftpPort", ftpPort + "");
		p.setProperty("ftpUser", ftpUser);
		p.setProperty("ftpPwd", ftpPwd);
		p.setProperty("fileRepositoryURL", repository);
		StringWriter w = new StringWriter();
		p.store(w, null);
		return answer(String.class.getName(), escape(w.toString()));
	}

	/** Records the file as the session's user's, created now, of that entity type and dataset. */
	private Filestruct store(Session s, Filestruct f, String entitytype, int dataset) throws Exception {
		f.setcreationtime(TimeStamp.now());
		f.setcreator(URI.create(s.user[0]));
		f.setentitytype(entitytype);
		f.setdataset(dataset);
		files.put(f.getfileId(), f);
		if (s.current != null)
			s.current.work.add(f.getfileId());
		return f;
	}

	/** Makes the metadata file its dataset's newest version. */
	private void addVersion(Filestruct mdf, String rdf) {
		Metadatastruct m = new Metadatastruct();
		m.setversionId(mdf.getfileId());
		m.setcreationtime(mdf.getcreationtime());
		m.setdataset(mdf.getdataset());
		m.setmetastatus(Metadatastruct.Metastatus.CONSISTENT.ordinal());
		m.setmimetypeuri(mdf.getmimetypeuri());
		m.setrdf(rdf);
		versions.computeIfAbsent(mdf.getdataset(), k -> new ArrayList<>()).add(m);
	}

	/** Removes a file ingested in a rolled back transaction, with its MR graph. */
	private void undo(Filestruct f) throws Exception {
		if ("a".equals(f.getentitytype())) {
			mr.updateAreaRelation(mrPwd, "delete", "", f.getfileId() + "");
		} else if ("md".equals(f.getentitytype())) {
			List<Metadatastruct> vs = versions.get(f.getdataset());
			boolean newest = vs.get(vs.size() - 1).getversionId().equals(f.getfileId());
			vs.removeIf(m -> m.getversionId().equals(f.getfileId()));
			mr.deleteMetadata(mrPwd, f.getmimetypeuri() + "", f.getfileId() + "");
			if (newest && !vs.isEmpty()) {
				Metadatastruct m = vs.get(vs.size() - 1);
				mr.ingestMetadata(mrPwd, m.getrdf(), m.getmimetypeuri() + "", m.getversionId() + "");
			}
		}
		remove(f);
	}

	private void remove(Filestruct f) {
		files.remove(f.getfileId());
		areaData.remove(f.getfileId());
		areas.remove(f.getfileId());
	}

	/** an open transaction of the session's user */
	private Transaction transaction(Session s, Element op, RIError err) throws Fault {
		Transaction t = transactions.get(URI.create(arg(op, "transactionId")));
		if (t == null || !t.user.equals(s.user[0]) || t.struct.gettranstatus() != Transactionstruct.Transtatus.o)
			throw new Fault(err);
		return t;
	}

	private void end(Transaction t, Transactionstruct.Transtatus status) {
		t.struct.settranstatus(status);
		for (Session s : sessions.values())
			if (s.current == t)
				s.current = null;
	}

	private Filestruct file(URI id) throws Fault {
		Filestruct f = id == null ? null : files.get(id);
		if (f == null)
			throw new Fault(RIError.orerr100, id + "");
		return f;
	}

	private Filestruct dataFile(int dataset) throws Fault {
		for (Filestruct f : files.values())
			if (f.getdataset() == dataset && "d".equals(f.getentitytype()))
				return f;
		throw new Fault(RIError.orerr100);
	}

	private String[] user(String id) {
		for (String[] u : users)
			if (u[0].equals(id))
				return u;
		return null;
	}

	private static Userstruct userstruct(String[] u) {
		Userstruct us = new Userstruct();
		us.setuserId(URI.create(u[0]));
		us.setfirstname(u[2]);
		us.setlastname(u[3]);
		us.setrole(u[4]);
		us.setemail(u[5]);
		return us;
	}

	/** the resources of class ri:Area in the area file's RDF (Base64), read as the MR stand-in reads it */
	private static Set<URI> areasOf(String content, URI areaFileId) throws Exception {
		Set<URI> found = new HashSet<>();
		for (Node n : MRServer.read(content, null, areaFileId + "").find(Node.ANY, RDF.type.asNode(), AREA).mapWith(Triple::getSubject).toList())
			if (n.isURI())
				found.add(URI.create(n.getURI()));
		return found;
	}

	private static String array(List<Filestruct> found) {
		String xml = "";
		for (Filestruct f : found)
			xml += fields(f.struct2xml("xsd:Filestruct"));
		return answer(Filestruct[].class.getName(), escape(xml));
	}

	/** A struct argument, read by xml2struct; the text "null" is how struct2xml writes an absent value. */
	private static Filestruct filestruct(Element op, String name) throws Exception {
		String xml = "";
		for (Element e : children(children(op, name).get(0), null))
			if (!e.getTextContent().equals("null"))
				xml += "<" + e.getLocalName() + ">" + escape(e.getTextContent()) + "</" + e.getLocalName() + ">";
		return Filestruct.xml2struct("<Filestruct>" + xml + "</Filestruct>");
	}

	/** struct2xml's output less the fields that have no value */
	private static String fields(String xml) {
		return xml.replaceAll("<(xsd:\\w+)>null</\\1>", "");
	}

	private static URI id(Element op) throws Fault {
		return URI.create(arg(op, "id"));
	}

	private static String base64(Element op, String name) throws Fault {
		return new String(Base64.getDecoder().decode(arg(op, name)), StandardCharsets.UTF_8);
	}

	private static String arg(Element op, String name) throws Fault {
		List<Element> found = children(op, name);
		if (found.isEmpty())
			throw new Fault(RIError.rierr324, "missing " + name);
		return found.get(0).getTextContent().trim();
	}

	private static String answer(String resultType, String result) {
		return "<result>" + result + "</result><resultType>" + resultType + "</resultType><code>0</code><message>OK</message>";
	}
}
