/*
 * Checks that RIConfig's repository namespace map holds the standard RDF prefixes, the ri terms
 * prefix and the or resource prefix. Each value is an IRI wrapped in angle brackets.
 */
package forth.ri.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * namespaces.xml through RIConfig, with the settings of src/test/resources/ri-test.properties.
 */
class RIConfigTest {

	@Test
	void repositoryNamespacesHoldAllThreeGroups() {
		HashMap<String, String> ns = RIConfig.getRepositoryNamespaces();
		assertEquals("<http://www.w3.org/1999/02/22-rdf-syntax-ns#>", ns.get("rdf"));
		assertTrue(ns.keySet().containsAll(java.util.List.of("rdfs", "xsd", "owl")), ns.toString());
		assertEquals("<http://example.org/ri/terms#>", ns.get("ri"));
		assertEquals("<http://127.0.0.1/resource/>", ns.get("or"));
	}
}
