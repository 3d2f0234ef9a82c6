/*
 * Calls remote metadata-repository operations as SOAP over HTTP. Each public wrapper fills the
 * "soapBODY" template for its operation with its arguments. sendSoapRequest wraps that body in the
 * shared header and footer templates and posts it with the matching SoapAction. parseSoapResponse
 * then reads the XML reply, chooses its fields by the type attribute of the return element, and
 * turns a positive outcome code into an RIException. RDF and area payloads travel Base64-encoded,
 * and SPARQL text travels inside CDATA; apart from the endpoint URL and the template factory, no
 * state is kept between calls.
 */
package forth.ri.mr;

import forth.ri.config.RIConfig;
import forth.ri.log4j.RILogger;
import forth.ri.messages.RIError;
import forth.ri.messages.RIException;
import forth.ri.utils.TemplatesFactory;
import forth.ri.utils.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

public class MRServiceDriver {
	/**
	 * Set once by the constructor; every request opens a new connection to this endpoint.
	 */
	private URL mrURL = null;
	private TemplatesFactory tf = new TemplatesFactory("forth/ri/templates/MRSoapTemplates.xml");

	/**
	 * Reads the endpoint from the MRServiceURL config key. A malformed URL surfaces as an
	 * IOException from the other constructor.
	 */
	public MRServiceDriver() throws IOException, RIException {
		this(RIConfig.getProperty("MRServiceURL"));
	}

	public MRServiceDriver(final String mrURLStr) throws IOException {
		mrURL = new URL(mrURLStr);
	}

	/**
	 * Wraps "MR.ingestMetadata" functionality
	 */
	public String ingestMetadata(final String sessionId, final String rdf, final String mimetype, final String fileId) throws IOException, RIException {
		// The RDF is Base64-encoded so arbitrary markup can sit inside the SOAP body. The array
		// order must match the order of the template's placeholders.
		final String message = createBodyMessage("soapBODY", "ingestMetadata",
				new String[] { sessionId, encodeStringToBase64Binary(rdf), mimetype, fileId });
		final InputStream response = sendSoapRequest("urn:ingestMetadata", message);
		return parseSoapResponse(response);
	}

	/**
	 * Wraps "MR.deleteMetadata" functionality
	 */
	public String deleteMetadata(final String sessionId, final String mimetype, final String fileId) throws IOException, RIException {
		final String message = createBodyMessage("soapBODY", "deleteMetadata", new String[] { sessionId, mimetype, fileId });
		final InputStream response = sendSoapRequest("urn:deleteMetadata", message);
		return parseSoapResponse(response);
	}

	/**
	 * Wraps "MR.updateMetadata" functionality
	 */
	public String updateMetadata(final String sessionId, final String rdf, final String mimetype, final String fileId,
			final String... oldVersionIds) throws IOException, RIException {
		// Each old version id is rendered through the "oldVersionsParam" fragment and prefixed
		// with a newline, so two ids give "\n<frag1>\n<frag2>". With no ids, the template's last
		// slot receives an empty string.
		String oldversionTempl = "";
		if (oldVersionIds != null) {
			for (int i = 0; i < oldVersionIds.length; i++) {
				oldversionTempl += "\n" + retrieveTemplate("oldVersionsParam", "updateMetadata", new String[] { oldVersionIds[i] });
			}
		}

		final String[] stringArgs = { sessionId, encodeStringToBase64Binary(rdf), mimetype, fileId, oldversionTempl };
		final String message = createBodyMessage("soapBODY", "updateMetadata", stringArgs);

		final InputStream response = sendSoapRequest("urn:updateMetadata", message);
		return parseSoapResponse(response);
	}

	/**
	 * Wraps "MR.updateAreaRelation" functionality
	 */
	public String updateAreaRelation(final String sessionId, final String action, final String areaDefinitionFile, final String areaFileId)
			throws IOException, RIException {
		final String message = createBodyMessage("soapBODY", "updateAreaRelation",
				new String[] { sessionId, action, encodeStringToBase64Binary(areaDefinitionFile), areaFileId });
		final InputStream response = sendSoapRequest("urn:updateAreaRelation", message);
		return parseSoapResponse(response);
	}

	/**
	 * Wraps "MR.queryWithCRI" functionality
	 */
	public String queryRISelect(final String sessionId, String mixedsparql, final int resultFormat, final int queryStart, final int queryCount)
			throws IOException, RIException {
		// Wrapping the query in CDATA lets characters such as < and & pass without XML escaping.
		mixedsparql = "<![CDATA[" + mixedsparql;
		mixedsparql += "]]>";

		// The template receives queryStart, queryCount, then resultFormat, which is a different
		// order from the method parameters.
		final String message = createBodyMessage("soapBODY", "queryWithCRI", new String[] { sessionId, mixedsparql, queryStart + "",
				queryCount + "", resultFormat + "" });

		final InputStream response = sendSoapRequest("urn:queryWithCRI", message);
		return parseSoapResponse(response);
	}

	/**
	 * Wraps "MR.querySelect" functionality
	 */
	public String querySelect(final String sessionId, String sparql, final int resultFormat) throws IOException, RIException {
		sparql = "<![CDATA[" + sparql;
		sparql += "]]>";

		final String message = createBodyMessage("soapBODY", "querySelect", new String[] { sessionId, sparql, resultFormat + "" });

		RILogger.logText("MRServiceDriver.querySelect=" + message, "DEBUG");
		final InputStream response = sendSoapRequest("urn:querySelect", message);
		return parseSoapResponse(response);
	}

	/**
	 * Wraps "MR.queryGraph" functionality
	 */
	public String queryGraph(final String sessionId, String sparql) throws IOException, RIException {
		sparql = "<![CDATA[" + sparql;
		sparql += "]]>";

		final String message = createBodyMessage("soapBODY", "queryGraph", new String[] { sessionId, sparql });
		final InputStream response = sendSoapRequest("urn:queryGraph", message);
		return parseSoapResponse(response);
	}

	/**
	 * Wraps "MR.queryAsk" functionality
	 */
	public boolean queryAsk(final String sessionId, String sparql) throws IOException, RIException {
		sparql = "<![CDATA[" + sparql;
		sparql += "]]>";

		final String message = createBodyMessage("soapBODY", "queryAsk", new String[] { sessionId, sparql });
		final InputStream response = sendSoapRequest("urn:queryAsk", message);
		final String responseValue = parseSoapResponse(response);
		// parseBoolean yields true only for "true" in any letter case; any other reply, including
		// null, gives false.
		return Boolean.parseBoolean(responseValue);
	}

	/**
	 * Makes the soap request
	 */
	public InputStream sendSoapRequest(final String soapAction, final String message) throws IOException, RIException {
		// A fresh connection is made per call; enabling output below makes the request a POST.
		final HttpURLConnection connection = (HttpURLConnection) mrURL.openConnection();
		connection.setRequestProperty("Content-Length", String.valueOf(message.length()));
		connection.setRequestProperty("Content-Type", "text/xml");
		connection.setRequestProperty("Connection", "Close");
		connection.setRequestProperty("SoapAction", soapAction);

		connection.setDoOutput(true);

		// The final request is header template + body + footer template.
		final String soapMessage = createSoapMessage(message);
		RILogger.logText("final soapMessage======\n" + soapMessage, "DEBUG");

		final PrintWriter pw = new PrintWriter(connection.getOutputStream());
		pw.write(soapMessage);
		pw.flush();

		// Opening the input stream completes the exchange; an HTTP error status makes it throw an
		// IOException instead of returning a stream.
		return connection.getInputStream();
	}

	/**
	 * Processes soap response
	 */
	public String parseSoapResponse(final InputStream responseStream) throws RIException {
		XMLReader reader;
		try {
			// Any failure to read or parse the reply is reported as rierr324, with the cause
			// attached.
			reader = new XMLReader(responseStream);
		} catch (final Exception e) {
			throw new RIException(RIError.rierr324, e);
		}

		// check on result element's type attribute
		final String responseType = reader.getADocNodeTextByXPath("//return/@type");
		RILogger.logText("MRServiceDriver.responseType=" + responseType, "DEBUG");

		String result = null;
		int code = 0;
		String msg = "OK";

		// The three typed variants share one layout: the result text plus a nested serviceOutcome.
		// The result is returned as text, and callers such as queryAsk convert it.
		if (responseType.endsWith("ServiceOutcomeAndBoolean")) {
			result = reader.getADocNodeTextByXPath("//return/result");
			code = Integer.valueOf(reader.getADocNodeTextByXPath("//return/serviceOutcome/code"));
			msg = reader.getADocNodeTextByXPath("//return/serviceOutcome/message");
		} else if (responseType.endsWith("ServiceOutcomeAndInt")) {
			result = reader.getADocNodeTextByXPath("//return/result");
			code = Integer.valueOf(reader.getADocNodeTextByXPath("//return/serviceOutcome/code"));
			msg = reader.getADocNodeTextByXPath("//return/serviceOutcome/message");
		} else if (responseType.endsWith("ServiceOutcomeAndString")) {
			result = reader.getADocNodeTextByXPath("//return/result");
			code = Integer.valueOf(reader.getADocNodeTextByXPath("//return/serviceOutcome/code"));
			msg = reader.getADocNodeTextByXPath("//return/serviceOutcome/message");
		} else if (responseType.endsWith("ServiceOutcome")) {
			result = "";
			code = Integer.valueOf(reader.getADocNodeTextByXPath("//return/code"));
			msg = reader.getADocNodeTextByXPath("//return/message");
		} else if (responseType.endsWith("Graph")) {
			String object, predicate, subject;

			// XPath positions start at 1, so the loop runs from 1 to count inclusive.
			final int count = reader.getADocNodeListByXPath("//return/quads").getLength();

			// an answer with no quads gives an empty quads element
			result = "";

			for (int i = 1; i <= count; i++) {
				object = "<object>" + reader.getADocNodeTextByXPath("//return/quads[" + i + "]/object") + "</object>";
				predicate = "<predicate>" + reader.getADocNodeTextByXPath("//return/quads[" + i + "]/predicate") + "</predicate>";
				subject = "<subject>" + reader.getADocNodeTextByXPath("//return/quads[" + i + "]/subject") + "</subject>";

				// Each quad becomes object, predicate and subject elements plus an empty context
				// element. With count 2, the output is two <quad> blocks wrapped in one <quads>
				// element.
				result += "<quad>\n" + object + "\n" + predicate + "\n" + subject + "\n" + "<context/>\n</quad>\n";
			}

			result = "<quads>\n" + result + "\n</quads>";

			code = Integer.valueOf(reader.getADocNodeTextByXPath("//return/serviceOutcome/code"));
			msg = reader.getADocNodeTextByXPath("//return/serviceOutcome/message");
		}

		// Code 0 means success; a positive code becomes mrerr with text such as "5 message". If
		// the type matches none of the branches, code stays 0 and the result stays null.
		if (code > 0)
			throw new RIException(RIError.mrerr, code + " " + msg);

		return result;
	}

	/**
	 * Creates soap message. invoked internally
	 */
	private String createSoapMessage(final String bodymessage) {
		// The header and footer come from the soapStandards section and take no arguments.
		final String header = tf.retrieveTemplateItem("soapHEADER", "soapStandards", null, null, null);

		final String footer = tf.retrieveTemplateItem("soapFOOTER", "soapStandards", null, null, null);

		return header + bodymessage + footer;
	}

	/**
	 * Creates soap body. invoked internally
	 */
	private String createBodyMessage(final String templateInternalTag, final String templateTitle, final String[] args) {
		final String body = tf.retrieveTemplateItem(templateInternalTag, templateTitle, args, null, null);
		return body;
	}

	private String retrieveTemplate(final String templateInternalTag, final String templateTitle, final String[] args) {
		final String body = tf.retrieveTemplateItem(templateInternalTag, templateTitle, args, null, null);
		return body;
	}

	private String encodeStringToBase64Binary(final String text) throws RIException {
		byte[] bytes;
		String encodedString = null;

		try {
			// The text is encoded as UTF-8 bytes, then Base64. The encoded output is plain ASCII,
			// so building the String with the default charset leaves it unchanged.
			bytes = text.getBytes("utf-8");
			final byte[] encoded = Base64.encodeBase64(bytes);
			encodedString = new String(encoded);
		} catch (final UnsupportedEncodingException e) {
			throw new RIException(RIError.rierr320, e);
		}

		return encodedString;
	}

}
