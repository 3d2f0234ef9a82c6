/*
 * Checks that XPath prefixes resolve through a given namespace map, whatever prefix the document
 * itself uses, for string and stream input. It also checks that a string is parsed as characters.
 */
package forth.ri.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The parsing rules of XMLReader that the drivers and structs rest on.
 */
class XMLReaderTest {

	private static final String XML = "<r:results xmlns:r=\"urn:ns\"><r:result>a</r:result></r:results>";

	@Test
	void prefixedQueriesMatchWithANamespacesMap() throws Exception {
		HashMap<String, String> ns = new HashMap<>(Map.of("s", "urn:ns"));
		// The map binds s to urn:ns, the URI that the document binds to r, so //s:result finds its
		// one element.
		assertEquals(1, new XMLReader(XML, ns).getADocNodeListByXPath("//s:result").getLength());
		assertEquals(1, new XMLReader(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), ns).getADocNodeListByXPath("//s:result").getLength());
	}

	@Test
	void xmlTextIsReadAsCharacters() throws Exception {
		assertEquals("é", new XMLReader("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>é</a>").getADocNodeTextByXPath("/a"));
	}
}
