/*
 * Holds one transaction's identifier, name, session identifier, creation time and status, and
 * converts it to and from an XML fragment. struct2xml fills the "transactionstruct" item of the
 * "soapBODY" group in a SOAP template file with the five values, and the tag-taking overload wraps
 * that result in an extra element. xml2struct goes the other way: it reads each field with an
 * XPath under a Transactionstruct element and sets only those that are present and non-empty. All
 * fields are optional and the setters check nothing, so any of them may be null.
 */
package forth.ri.datatypes;

import forth.ri.messages.RIError;
import forth.ri.messages.RIException;
import forth.ri.utils.TemplatesFactory;
import forth.ri.utils.XMLReader;

import java.net.URI;

/**
 * Transactionstruct Class 
 *                  
 */
public class Transactionstruct {
	
	private URI transactionId;
	private String transactionName;
	private URI sessionId;
	private TimeStamp creationtime;
	private Transtatus transtatus; 
	
	/**
	 * Status values as they are written to and read from XML; the constant name is the text form,
	 * so xml2struct accepts exactly "o", "c" or "r", case included.
	 */
	public static enum Transtatus {
		o,
		c,
		r
	}	
	
	public Transactionstruct() {
	}
	
	/**
	 * @param transactionId
	 */
	public Transactionstruct(URI transactionId) {
		settransactionId(transactionId);
	}
	
	
	/**
	 * @param transactionId
	 * @param transactionName
	 */
	public Transactionstruct(URI transactionId, String transactionName) {
		settransactionId(transactionId);
		settransactionName(transactionName);
	}
	/*
	* SET THE IDENTIFIER FOR A TRANSACTION
	*/		
	public void settransactionId(URI transactionId){
		this.transactionId = transactionId;
	}
	/*
	* RETRIEVE THE IDENTIFIER FOR A TRANSACTION
	*/		
	public URI gettransactionId(){
		return transactionId;
	}	
	/*
	* SET THE IDENTIFIER FOR A SESSION
	*/		
	public void setsessionId(URI sessionId){
		this.sessionId = sessionId;
	}
	/*
	* RETRIEVE THE IDENTIFIER FOR A SESSION
	*/		
	public URI getsessionId(){
		return sessionId;
	}	
	/*
	* SET THE NAME OF A TRANSACTION
	*/	
	public void settransactionName(String transactionName){
		this.transactionName = transactionName;
	}		
	/*
	* RETRIEVE THE NAME OF A TRANSACTION
	*/	
	public String gettransactionName(){
		return transactionName;
	}	
	/*
	* SET THE CREATION TIME OF A TRANSACTION
	*/	
	public void setcreationtime(TimeStamp creationtime){
		this.creationtime = creationtime;
	}
	/*
	* RETRIEVE THE CREATION TIME OF A TRANSACTION
	*/	
	public TimeStamp getcreationtime(){
		return creationtime;
	}	
	/*
	* SET THE STATUS OF A TRANSACTION
	*/	
	public void settranstatus(Transtatus transtatus){
		this.transtatus = transtatus;
	}
	
	/*
	* RETRIEVE THE STATUS OF A TRANSACTION
	*/	
	public Transtatus gettranstatus(){
		return transtatus;
	}		
	/* 
	 * ******************************************************* 
	 *  TRANSFORMATION OF A TRANSACTIONSTRUCT TO XML PRESENTATION
	 * *******************************************************               
	 ********************************************************/
	public String struct2xml(){
		TemplatesFactory tf = new TemplatesFactory("forth/ri/templates/RISoapTemplates.xml");
		String transactionName = "";
		String creationtime = "";
		String transtatus = "";
		// Name, time and status fall back to an empty string when null, while the two identifiers
		// below are concatenated directly, so a null id becomes the text "null".
		if(gettransactionName()!=null)
			transactionName = gettransactionName()+"";
		if(getcreationtime()!=null)
			creationtime = getcreationtime().toString()+"";	
		if(gettranstatus()!=null)
			transtatus = gettranstatus().toString()+"";
		// The values go to the template in this fixed order: transaction id, name, session id,
		// creation time, status.
		String[] args = new String[]{gettransactionId()+"",
				 transactionName+"",
				 getsessionId()+"",
				 creationtime+"",
				 transtatus+""
		};
		
		// soap template: forth.ri.templates.RISoapTemplates.xml
		String transtruct = tf.retrieveTemplateItem("soapBODY", "transactionstruct", args, null, null);	
		return transtruct;
	}
	/* 
	 * ******************************************************* 
	 *  TRANSFORMATION OF A  TRANSACTIONSTRUCT (type transactionstruct) TO XML PRESENTATION
	 *  WRAPPED IN THE GIVEN TAG
	 * *******************************************************               
	 ********************************************************/
	public String struct2xml(String transtructTag){
		// The tag is inserted as given, without escaping; for "tx" the result is "<tx>" +
		// struct2xml() + "</tx>".
		return "<"+transtructTag+ ">"+
			                   struct2xml()+
			    "</"+transtructTag+ ">";
	}
	/* 
	 * **************************************************************** 
	 *  CONVERSION OF TRANSACTIONSTRUCT XML REPRESENTATION INTO TRANSACTIONSTRUCT
	 * ****************************************************************               
	 ****************************************************************/
	public static Transactionstruct xml2struct(String xml) throws RIException{
		Transactionstruct transtruct = new Transactionstruct();
		XMLReader r = null;
		try{
			// Any failure to parse the input becomes an RIException with rierr324, before any
			// field is read.
			r = new XMLReader(xml);
		}catch(Exception e){
			throw new RIException(RIError.rierr324,e);
		}
		String transactionId = r.getADocNodeTextByXPath("//Transactionstruct/transactionId");  
		String transactionName = r.getADocNodeTextByXPath("//Transactionstruct/transactionName");
		String sessionId = r.getADocNodeTextByXPath("//Transactionstruct/sessionId");	
		String creationtime = r.getADocNodeTextByXPath("//Transactionstruct/creationtime");
		String transtatus = r.getADocNodeTextByXPath("//Transactionstruct/transtatus");
		try{
			// A missing or empty element leaves the matching field null; values are converted in
			// this order, and the first that fails stops the rest.
			if(transactionId!=null && transactionId.length()>0)
				transtruct.settransactionId(new URI(transactionId));
			if(transactionName!=null && transactionName.length()>0)
				transtruct.settransactionName(transactionName);
			if(sessionId!=null && sessionId.length()>0)
				transtruct.setsessionId(new URI(sessionId));
			if(creationtime!=null && creationtime.length()>0)
				transtruct.setcreationtime(new TimeStamp(creationtime));
			if(transtatus!=null && transtatus.length()>0)
				transtruct.settranstatus(Transactionstruct.Transtatus.valueOf(transtatus));
		}catch(Exception e){
			// Any exception from the URI, TimeStamp or status conversions is reported as rierr222,
			// so no partly filled struct is returned.
			throw new RIException(RIError.rierr222,e);		
		}
		return transtruct;
	}	
}
