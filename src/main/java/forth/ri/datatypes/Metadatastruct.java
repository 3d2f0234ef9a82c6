/*
 * Holds one metadata version: its URI, RDF text, creation time, dataset, status and MIME type. It
 * converts to XML through a SOAP template, to a flat string, and back from XML. Parsing reads each
 * element by XPath and builds URI and TimeStamp values from the text. The RDF text and the key are
 * never part of the XML in either direction.
 */
package forth.ri.datatypes;

import forth.ri.messages.RIError;
import forth.ri.messages.RIException;
import forth.ri.utils.TemplatesFactory;
import forth.ri.utils.XMLReader;

import java.net.URI;

public class  Metadatastruct {
	int key;
	URI versionId;
	String rdf;
	TimeStamp creationtime;
	int dataset;
	int metastatus;
	URI mimetypeuri;
	
	/**
	 * The status field stores an ordinal of this enumeration, with 0 meaning NULL.
	 */
	public static enum Metastatus{NULL,CONSISTENT,INCONSISTENT,UNCHECKED}

	
	protected void setkey(int key) {
		this.key = key;
	}
	
	public void setversionId(URI versionId) {
		this.versionId = versionId;
	}

	public void setrdf(String rdf) {
		this.rdf = rdf;
	}

	public void setcreationtime(TimeStamp creationtime) {
		this.creationtime = creationtime;
	}

	public void setdataset(int dataset) {
		this.dataset = dataset;
	}

	/**
	 * Example: 1 indexes CONSISTENT and stores 1, while 4 or a negative number throws and stores
	 * -1.
	 */
	public void setmetastatus(int metastatus) {
	    try {
	    	this.metastatus = Metastatus.values()[metastatus].ordinal();
	    }catch(Exception e) {
	    	this.metastatus = -1;
	    }
	}
	public void setmimetypeuri(URI mimetypeuri) {
		this.mimetypeuri = mimetypeuri;
	}

	public int getkey() {
		return key;
	}
	
	public URI getversionId() {
		return versionId;
	}

	public String getrdf() {
		return rdf;
	}

	public TimeStamp getcreationtime() {
		return creationtime;
	}

	public int getdataset() {
		return dataset;
	}

	public int getmetastatus() {
		return metastatus;
	}
	public URI getmimetypeuri() {
		return mimetypeuri;
	}

	public String struct2xml(){
		
		TemplatesFactory tf = new TemplatesFactory("forth/ri/templates/RISoapTemplates.xml");
		String creationtime = "";
		if(getcreationtime() != null)
			creationtime = getcreationtime().toString() + "";
		// The order must match the placeholders of the metadatastruct template item.
		String[] args = {
				getversionId() + "" ,
				creationtime + "" ,
				getdataset() + "" ,
				getmetastatus() + "" ,
				getmimetypeuri() + ""
		};
		String metadatastruct = tf.retrieveTemplateItem("soapBODY", "metadatastruct", args, null, null);
		return metadatastruct;
		
	}
	public String struct2xml(String metadatastructTag){
		return "<" + metadatastructTag + ">" + struct2xml() + "</" + metadatastructTag + ">";
	}

	/**
	 * Joins version id, creation time, dataset, status and MIME type with no separators. A null
	 * field appears as "null".
	 */
	public static String struct2Text(Metadatastruct mdstruct){
		String txt = "";
		txt += mdstruct.getversionId();
		txt += mdstruct.getcreationtime();
		txt += mdstruct.getdataset();
		txt += mdstruct.getmetastatus();
		txt += mdstruct.getmimetypeuri();
		return txt;
		
	}

	public static Metadatastruct xml2struct(String xml) throws RIException {
		Metadatastruct mdstruct = new Metadatastruct();
		XMLReader r;
		String versionId;
		String creationtime;
		Number dataset;
		Number metastatus;
		String mimetypeuri;
		
		// A parse failure raises rierr324, and a later bad URI or unparseable time raises
		// rierr227.
		try {
			r = new XMLReader(xml);
		}catch(Exception e) {
			throw new RIException(RIError.rierr324, e);
		}

		versionId = r.getADocNodeTextByXPath("//Metadatastruct/versionId");	
		creationtime = r.getADocNodeTextByXPath("//Metadatastruct/creationtime");
		dataset = r.getADocNodeNumericValueByXPath("//Metadatastruct/dataset");
		metastatus = r.getADocNodeNumericValueByXPath("//Metadatastruct/metastatus");
		mimetypeuri = r.getADocNodeTextByXPath("//Metadatastruct/mimetypeuri");
		try {
			// Only non-empty text is converted, so absent elements leave versionId, creationtime
			// and mimetypeuri null.
			if(versionId != null && versionId.length() > 0)
				mdstruct.setversionId(new URI(versionId));
			if(creationtime != null && creationtime.length() > 0)
				mdstruct.setcreationtime(new TimeStamp(creationtime));
			// A missing dataset gives a null Number whose unboxing throws, leaving -1. A missing
			// status likewise becomes 0, that is NULL.
			try 	{
				mdstruct.setdataset(dataset.intValue());
			}catch(Exception e) {
				mdstruct.setdataset(-1);
			}
			try 	{
				mdstruct.setmetastatus(metastatus.intValue());
			}catch(Exception e) {
				mdstruct.setmetastatus(0);
			}
			if(mimetypeuri != null && mimetypeuri.length() > 0)
				mdstruct.setmimetypeuri(new URI(mimetypeuri));
			
		}catch(Exception e) {
			throw new RIException(RIError.rierr227, e);
		}
		return mdstruct;
	}
}
