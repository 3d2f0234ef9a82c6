/*
 * Builds each struct with every field set, writes it with struct2xml under its xsd type name and
 * reads it back with xml2struct. All getters, or struct2Text, are compared as one string, so any
 * single field that changes fails the test. Malformed XML, or an invalid field value, must come
 * out as an RIException carrying a specific RIError.
 */
package forth.ri.datatypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import forth.ri.messages.RIError;
import forth.ri.messages.RIException;

import java.net.URI;

import org.junit.jupiter.api.Test;

/**
 * struct2xml (RISoapTemplates.xml) read back by xml2struct, as a service answers a struct.
 */
class StructsTest {

	/**
	 * One fixed time string feeds the creationtime of every struct.
	 */
	private static final String TIME = "2024-05-06 07:08:09.0";

	@Test
	void roundTripKeepsEveryField() throws Exception {
		Filestruct f = new Filestruct();
		f.setfileId(new URI("urn:ri:file:1"));
		f.setfilename("a.csv");
		f.setlocation("repository/2024/05/06/a.csv");
		f.sethost("127.0.0.1");
		f.setsource(new URL("http://127.0.0.1/a.csv"));
		f.setmimetypeuri(new URI("http://example.org/ri/mimetype/text/csv"));
		f.setthumblocation(new URL("http://127.0.0.1/t.gif"));
		f.setsize(1024);
		f.setchecksum(99);
		f.setcreationtime(new TimeStamp(TIME));
		f.setcreator(new URI("urn:ri:user:u1"));
		f.setentitytype("md");
		f.setdataset(7);
		f.setfilestatus(2);
		// Writes the struct under its xsd type name and parses it straight back.
		Filestruct f2 = Filestruct.xml2struct(f.struct2xml("xsd:Filestruct"));
		// All getters are joined into one string on each side, so a single assertion covers every
		// field.
		assertEquals(f.getfileId() + f.getfilename() + f.getlocation() + f.gethost() + f.getsource() + f.getmimetypeuri()
				+ f.getthumblocation() + f.getsize() + f.getchecksum() + f.getcreationtime() + f.getcreator() + f.getentitytype()
				+ f.getdataset() + f.getfilestatus(),
				f2.getfileId() + f2.getfilename() + f2.getlocation() + f2.gethost() + f2.getsource() + f2.getmimetypeuri()
				+ f2.getthumblocation() + f2.getsize() + f2.getchecksum() + f2.getcreationtime() + f2.getcreator() + f2.getentitytype()
				+ f2.getdataset() + f2.getfilestatus());

		Metadatastruct m = new Metadatastruct();
		m.setversionId(new URI("urn:ri:file:2"));
		m.setcreationtime(new TimeStamp(TIME));
		m.setdataset(7);
		m.setmetastatus(1);
		m.setmimetypeuri(new URI("http://example.org/ri/mimetype/text/turtle"));
		assertEquals(Metadatastruct.struct2Text(m), Metadatastruct.struct2Text(Metadatastruct.xml2struct(m.struct2xml("xsd:Metadatastruct"))));

		Userstruct u = new Userstruct();
		u.setuserId(new URI("urn:ri:user:u1"));
		u.setfirstname("Ann");
		u.setlastname("Lee");
		u.setrole("admin");
		u.setemail("ann@example.org");
		assertEquals(Userstruct.struct2Text(u), Userstruct.struct2Text(Userstruct.xml2struct(u.struct2xml("xsd:Userstruct"))));
		// A null email reads back as null.
		u.setemail(null);
		assertNull(Userstruct.xml2struct(u.struct2xml("xsd:Userstruct")).getemail());

		// The transaction id and name are set through the constructor, the rest through setters.
		Transactionstruct t = new Transactionstruct(new URI("urn:ri:tx:1"), "batch");
		t.setsessionId(new URI("urn:ri:session:s1"));
		t.setcreationtime(new TimeStamp(TIME));
		t.settranstatus(Transactionstruct.Transtatus.c);
		Transactionstruct t2 = Transactionstruct.xml2struct(t.struct2xml("xsd:Transactionstruct"));
		assertEquals(t.gettransactionId() + t.gettransactionName() + t.getsessionId() + t.getcreationtime() + t.gettranstatus(),
				t2.gettransactionId() + t2.gettransactionName() + t2.getsessionId() + t2.getcreationtime() + t2.gettranstatus());
	}

	@Test
	void badInputThrows() {
		// The entity type "zz" is refused with rierr221; the types seen elsewhere are d, md and a.
		assertEquals(RIError.rierr221, assertThrows(RIException.class,
				() -> Filestruct.xml2struct("<Filestruct><entitytype>zz</entitytype></Filestruct>")).getRIError());
		// An unclosed element, plain text, mismatched tags and an empty string all give rierr324.
		assertEquals(RIError.rierr324, assertThrows(RIException.class, () -> Filestruct.xml2struct("<Filestruct>")).getRIError());
		assertEquals(RIError.rierr324, assertThrows(RIException.class, () -> Metadatastruct.xml2struct("no xml")).getRIError());
		assertEquals(RIError.rierr324, assertThrows(RIException.class, () -> Userstruct.xml2struct("<a></b>")).getRIError());
		assertEquals(RIError.rierr324, assertThrows(RIException.class, () -> Transactionstruct.xml2struct("")).getRIError());
	}
}
