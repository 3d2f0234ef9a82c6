package forth.ri.utils;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * TemplatesFactory and its copy in forth.ri.tools: values stand in the template as given, and a
 * query that fails gives null.
 */
class TemplatesFactoryTest {

	private static final String FILE = "forth/ri/templates/QueryTemplates.xml";
	private static final String[] ARG = { "<urn:a$1\\b>" };

	@Test
	void valuesStandAsGivenAndAFailedQueryGivesNull() {
		forth.ri.tools.TemplatesFactory tools = new forth.ri.tools.TemplatesFactory(FILE);
		assertTrue(tools.retrieveTemplateItem("query", "isArea", ARG, null, null).contains(ARG[0]));
		assertNull(tools.retrieveTemplateItem("query", "it's", ARG, null, null));
		assertNull(new TemplatesFactory(FILE).retrieveTemplateItem("query", "it's", ARG, null, null));
	}
}
