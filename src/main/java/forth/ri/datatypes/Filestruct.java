/*
 * Describes one stored file, including its ids, location, size, checksum, creator and status, and
 * converts it to and from XML. struct2xml fills a SOAP template with the fields as positional
 * strings. xml2struct reads the same element names back by XPath and checks each text field by
 * building the URI, URL, enum or TimeStamp it stands for. Entity type and status are kept only
 * when they match the Entype or Filestatus enumerations.
 */
package forth.ri.datatypes;

import forth.ri.messages.RIError;
import forth.ri.messages.RIException;
import forth.ri.utils.TemplatesFactory;
import forth.ri.utils.XMLReader;

import java.net.URI;

public class Filestruct {
	
	private int key;
	private URI fileId;
	private String location;
	private String host;
	private URL source;
	private String filename;
	private URI mimetypeuri;
	private String entitytype;
	private long size;
	private long checksum;
	private URI creator;
	private TimeStamp creationtime;
	private int dataset;
	/**
	 * Holds a Filestatus ordinal, or -1 when it was set from a value outside the enumeration.
	 */
	private int filestatus;
	private URL thumblocation;

	
	/**
	 * NULL is ordinal 0 in both enumerations, so a status of 0 maps to NULL.
	 */
	public static enum Entype{NULL,d,md,a}
	public static enum Filestatus{NULL,COMPLETE,INCOMPLETE,DELETED}
	
	public void setkey(int key) {
		this.key = key;
	}
	
	public void setfileId(URI fileId) {
		this.fileId = fileId;
	}

	public void setlocation(String location) {
		this.location = location;
	}

	public void sethost(String host) {
		this.host = host;
	}

	public void setsource(URL source) {
		this.source = source;
	}

	public void setfilename(String filename) {
		this.filename = filename;
	}

	public void setmimetypeuri(URI mimetypeuri) {
		this.mimetypeuri = mimetypeuri;
	}

	/**
	 * Stores the constant's name only on an exact, case-sensitive match. For example, "md" is
	 * kept, while "MD" or null leaves the field null.
	 */
	public void setentitytype(String entitytype){
	    try {
	    	this.entitytype = Entype.valueOf(entitytype).toString();
	    }catch(Exception e) {
	    	this.entitytype = null;
	    }
	}
	
	public void setsize(long size) {
		this.size = size;
	}
	
	public void setchecksum(long checksum) {
		this.checksum = checksum;
	}
	
	public void setcreator(URI creator) {
		this.creator = creator;
	}
	
	public void setcreationtime(TimeStamp creationtime) {
		this.creationtime = creationtime;
	}

	public void setdataset(int dataset) {
		this.dataset = dataset;
	}
	
	/*
	 * NOTE: The value must be an ordinal of the Filestatus enumeration, otherwise filestatus is set to -1.
	 */
	public void setfilestatus(int filestatus) {
	    try {
	    	// Example: 2 indexes INCOMPLETE and stores 2, while 7 or -3 throws and stores -1.
	    	this.filestatus = Filestatus.values()[filestatus].ordinal();
	    }catch(Exception e) {
	    	this.filestatus = -1;
	    }
	}
	
	public void setthumblocation(URL thumblocation) {
		this.thumblocation = thumblocation;
	}

	public int getkey() {
		return key;
	}
	
	public URI getfileId() {
		return fileId;
	}

	public String getlocation() {
		return location;
	}

	public String gethost() {
		return host;
	}
	
	public URL getsource() {
		return source;
	}
	
	public String getfilename() {
		return filename;
	}
	
	public URI getmimetypeuri() {
		return mimetypeuri;
	}
	
	public String getentitytype() {
		return entitytype;
	}
	public long getsize() {
		return size;
	}
	
	public long getchecksum() {
		return checksum;
	}
	
	public URI getcreator() {
		return creator;
	}
	
	public TimeStamp getcreationtime() {
		return creationtime;
	}

	public int getdataset() {
		return dataset;
	}

	
	public int getfilestatus() {
		return filestatus;
	}
	
	public URL getthumblocation() {
		return thumblocation;
	}

	
	public String struct2xml(){
		TemplatesFactory tf = new TemplatesFactory("forth/ri/templates/RISoapTemplates.xml");
		// These three default to the empty string when unset. The other fields are concatenated
		// directly, so a null among them becomes the text "null".
		String entitytype = ""; 
		String creator = "";
		String creationtime = "";
		if(getentitytype() != null)
			entitytype = getentitytype() + "";
		if(getcreator() != null)
			creator = getcreator().toString() + "";
		if(getcreationtime() != null)
			creationtime = getcreationtime().toString() + "";
		// The order must match the placeholders of the filestruct template item; the key is not
		// sent.
		String[] args = {
				getfileId() + "" ,
				getfilename() + "" ,
				getlocation() + "" ,
				gethost() + "" ,
				getsource() + "" ,
				getmimetypeuri() + "" ,
				getthumblocation() + "" ,
				getsize() + "" ,
				getchecksum() + "" ,
				creationtime + "" ,
				creator + "" ,
				entitytype + "" ,
				getdataset() + "" ,
				getfilestatus() + ""
		};
		String filestruct = tf.retrieveTemplateItem("soapBODY", "filestruct", args, null, null);
		return filestruct;
		
	}
	/**
	 * Wraps the template output in an opening and a closing element named filestructTag.
	 */
	public String struct2xml(String filestructTag){
		return "<" + filestructTag + ">" + struct2xml()  + "</" + filestructTag + ">" ;
	}

	/**
	 * A parse failure raises rierr324, and any later failed conversion (bad URI or URL, unknown
	 * entity type, unparseable time) raises rierr221. The key is not read and stays 0.
	 */
	public static Filestruct xml2struct(String xml) throws RIException {
		Filestruct fstruct = new Filestruct();
		XMLReader r;
		String fileId;
		String location;
		String host;
		String source;
		String filename;
		String mimetypeuri;
		String entitytype;
		Number size;
		Number checksum;
		String creator;
		String creationtime;
		Number dataset;
		Number filestatus;
		String thumblocation;
		
		try {
			r = new XMLReader(xml);
		}catch(Exception e) {
			throw new RIException(RIError.rierr324, e);
		}

		fileId = r.getADocNodeTextByXPath("//Filestruct/fileId");	
		location = r.getADocNodeTextByXPath("//Filestruct/location");
		host = r.getADocNodeTextByXPath("//Filestruct/host");
		source = r.getADocNodeTextByXPath("//Filestruct/source");
		filename = r.getADocNodeTextByXPath("//Filestruct/filename");
		mimetypeuri = r.getADocNodeTextByXPath("//Filestruct/mimetypeuri");
		entitytype = r.getADocNodeTextByXPath("//Filestruct/entitytype");
		size = r.getADocNodeNumericValueByXPath("//Filestruct/size");
		checksum = r.getADocNodeNumericValueByXPath("//Filestruct/checksum");
		creator  = r.getADocNodeTextByXPath("//Filestruct/creator");
		creationtime = r.getADocNodeTextByXPath("//Filestruct/creationtime");
		dataset = r.getADocNodeNumericValueByXPath("//Filestruct/dataset");
		filestatus = r.getADocNodeNumericValueByXPath("//Filestruct/filestatus");
		thumblocation = r.getADocNodeTextByXPath("//Filestruct/thumblocation");
		try {
			// Text fields are set only when present and non-empty, so absent ones keep their
			// default of null.
			if(fileId != null && fileId.length() > 0)
				fstruct.setfileId(new URI(fileId));
			if(location != null && location.length() > 0)
				fstruct.setlocation(location);
			if(host != null && host.length() > 0)
				fstruct.sethost(host);
			
			if(source != null && source.length() > 0)
				fstruct.setsource(new URL(source));
			if(filename != null && filename.length() > 0)
				fstruct.setfilename(filename);
			if(mimetypeuri != null && mimetypeuri.length() > 0)
				fstruct.setmimetypeuri(new URI(mimetypeuri));
			// Entype.valueOf throws on an unknown name here, so such input fails the whole parse
			// instead of becoming null as setentitytype alone would.
			if(entitytype != null && entitytype.length() > 0)
				fstruct.setentitytype(Entype.valueOf(entitytype)+"");
			// A missing numeric element gives a null Number, whose unboxing throws and falls back
			// to -1.
			try {
				fstruct.setsize(size.longValue());
			}catch(Exception e) {
				fstruct.setsize(-1);
			}
			try {
				fstruct.setchecksum(checksum.longValue());
			}catch(Exception e) {
				fstruct.setchecksum(-1);
			}
			if(creator != null && creator.length() > 0)
				fstruct.setcreator(new URI(creator));
			if(creationtime != null && creationtime.length() > 0)
				fstruct.setcreationtime(new TimeStamp(creationtime));
			try 	{
				fstruct.setdataset(dataset.intValue());
			}catch(Exception e) {
				fstruct.setdataset(-1);
			}
			// A missing status falls back to 0, which is NULL. An out-of-range number is turned
			// into -1 inside setfilestatus.
			try 	{
				fstruct.setfilestatus(filestatus.intValue());
			}catch(Exception e) {
				fstruct.setfilestatus(0);
			}
			if(thumblocation != null && thumblocation.length() > 0)
				fstruct.setthumblocation(new URL(thumblocation));
			
		}catch(Exception e) {
			throw new RIException(RIError.rierr221, e);
		}
		return fstruct;
	}

	
}
