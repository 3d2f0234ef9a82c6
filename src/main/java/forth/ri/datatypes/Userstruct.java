/*
 * Holds a user's identifier, first and last name, role and email, and converts it to an XML
 * fragment, to a plain string, or back from XML. struct2xml fills the "userstruct" item of the
 * "soapBODY" template group with the five values in that order, and the overload wraps the result
 * in a given tag. xml2struct reads the same five elements under a Userstruct element with XPath
 * and sets only those that are present and non-empty. There is no explicit constructor, so a new
 * instance has every field null.
 */
package forth.ri.datatypes;

import forth.ri.messages.RIError;
import forth.ri.messages.RIException;
import forth.ri.utils.TemplatesFactory;
import forth.ri.utils.XMLReader;

import java.net.URI;
import java.util.Objects;

/**
 * Userstruct Class 
 *                  
 */

public class Userstruct{
	
	/**
	 * The fields have package access, so other classes in forth.ri.datatypes can read and write
	 * them without the setters.
	 */
	URI userId;
	String firstname;
	String lastname;
	String role;
	String email;
	/*
	* SET THE IDENTIFIER FOR A USER
	*/			
	public void setuserId(URI userId){
		this.userId = userId;
	}
	
	/*
	* SET THE FIRST NAME FOR A USER
	*/			
	public void setfirstname(String firstname){
		this.firstname = firstname;
	}
	/*
	* SET THE LAST NAME FOR A USER
	*/			
	public void setlastname(String lastname){
		this.lastname = lastname;
	}
	/*
	* SET THE ROLE FOR A USER
	*/		
	public void setrole(String role){ 
		this.role = role;
	}
	/*
	* SET THE EMAIL ADDRESS FOR A USER
	*/		
	public void setemail(String email){
		this.email= email;
	}
	/*
	* RETRIEVE THE IDENTIFIER FOR A USER
	*/		
	public URI getuserId(){ 
		return this.userId;
	}
	/*
	* RETRIEVE THE FIRST NAME FOR A USER
	*/		
	public String getfirstname(){
		return this.firstname;
	}
	/*
	* RETRIEVE THE LAST NAME FOR A USER
	*/		
	public String getlastname(){
		return this.lastname;
	}
	/*
	* RETRIEVE THE ROLE FOR A USER
	*/		
	public String getrole(){ 
		return this.role;
	}
	/*
	* RETRIEVE THE EMAIL ADDRESS FOR A USER
	*/		
	public String getemail(){
		return this.email;
	}	
	/* 
	 * ******************************************************* 
	 *  TRANSFORMATION OF A  USERSTRUCT TO XML PRESENTATION
	 * *******************************************************               
	 ********************************************************/
	public String struct2xml(){
		TemplatesFactory tf = new TemplatesFactory("forth/ri/templates/RISoapTemplates.xml");
		// An unset field reaches the template as an empty string, which xml2struct reads back as
		// unset.
		String[] args = new String[]{
				 Objects.toString(getuserId(), ""),
				 Objects.toString(getfirstname(), ""),
				 Objects.toString(getlastname(), ""),
				 Objects.toString(getrole(), ""),
				 Objects.toString(getemail(), "")
		};

		// soap template: forth.ri.templates.RISoapTemplates.xml
		String userstruct = tf.retrieveTemplateItem("soapBODY", "userstruct", args, null, null);	
		return userstruct;
	} 
	/* 
	 * ******************************************************* 
	 *  TRANSFORMATION OF A  USERSTRUCT (type USERSTRUCT) TO XML PRESENTATION
	 * *******************************************************               
	 ********************************************************/
	public String struct2xml(String userstructTag){
		// The tag is inserted unescaped around the template output; for "user" the result is
		// "<user>" + struct2xml() + "</user>".
		return "<"+userstructTag+ ">"+
	                   struct2xml()+
	                "</"+userstructTag+ ">";
	} 
	/* 
	 * ******************************************************* 
	 *  TRANSFORMATION OF A USERSTRUCT INTO A STRING
	 * *******************************************************               
	 ********************************************************/	
	public static String struct2Text(Userstruct usrstruct){
		  // Values are joined with no separator, so id "u1", names "a" and "b", role "r" and a
		  // null email give "u1abrnull". Passing null throws NullPointerException at the first
		  // getter.
		  String txt = "";
		  txt += usrstruct.getuserId(); 
		  txt += usrstruct.getfirstname(); 
		  txt += usrstruct.getlastname(); 
		  txt += usrstruct.getrole(); 
		  txt += usrstruct.getemail(); 
		  return txt;
	}    
	
	/* 
	 * ******************************************************* 
	 *  CONVERSION OF USERSTRUCT XML REPRESENTATION INTO USERSTRUCT
	 * *******************************************************               
	 ********************************************************/
	
	public static Userstruct xml2struct(String xml) throws RIException{
		Userstruct usrstruct = new Userstruct();
		XMLReader r = null;
		try{
			r = new XMLReader(xml);
		}catch(Exception e){
			// Input the reader cannot parse is reported as rierr324 before any field is read.
			throw new RIException(RIError.rierr324,e);
		}
		String userId = r.getADocNodeTextByXPath("//Userstruct/userId"); 
		String firstname = r.getADocNodeTextByXPath("//Userstruct/firstname");
		String lastname = r.getADocNodeTextByXPath("//Userstruct/lastname");	
		String role = r.getADocNodeTextByXPath("//Userstruct/role");
		String email = r.getADocNodeTextByXPath("//Userstruct/email");
		try{
			// Empty or missing elements leave their fields null; only the URI conversion of userId
			// can throw inside this block, and that is reported as rierr227.
			if(userId!=null && userId.length()>0)
				usrstruct.setuserId(new URI(userId));
			if(firstname!=null && firstname.length()>0)
				usrstruct.setfirstname(firstname);
			if(lastname!=null && lastname.length()>0)
				usrstruct.setlastname(lastname);
			if(role!=null && role.length()>0)
				usrstruct.setrole(role);
			if(email!=null && email.length()>0)
				usrstruct.setemail(email);
		}catch(Exception e){
			throw new RIException(RIError.rierr227,e);		
		}
		return usrstruct;
	}	
}
