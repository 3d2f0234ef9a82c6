/*
 * Loads the properties file named by the RI_CONFIG_FILE environment variable once, expands %name%
 * references between its entries, and serves the values through getProperty. The namespace methods
 * fill a group from a template file, pull the PREFIX lines out of the text and build a
 * prefix-to-namespace map. The no-argument form merges three such groups into one map.
 */
package forth.ri.config;

import forth.ri.log4j.RILogger;
import forth.ri.messages.RIError;
import forth.ri.utils.General;
import forth.ri.utils.TemplatesFactory;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class RIConfig {

	/**
	 * Must stay above cnfgprops, because static fields initialise in textual order and
	 * loadProperties reads this value.
	 */
	private static final String configFile = System.getenv("RI_CONFIG_FILE");
	/**
	 * If the variable is unset or the file cannot be read, the error is logged and an empty
	 * Properties is kept.
	 */
	private static final Properties cnfgprops = loadProperties();

	
	private static Properties loadProperties() {
		
		Properties props = new Properties();
		try {
			// load a properties file
			try (FileInputStream in = new FileInputStream(configFile)) {
				props.load(in);
			}
			String key;
			String value;
			String varPat = "%(.*?)%";
			/*NOTE:
			 * Some property values may reference other property values (as %name%),
			 * so these references are filled in here.
			 */
			for(Enumeration<?> e = props.propertyNames(); e.hasMoreElements();){
				key = (String)e.nextElement();
				value = props.getProperty(key);
				value = recursiveFillIn(varPat , value, props, props.size());
				props.setProperty(key, value);
			}
		
		} catch (Exception ex) {
			RILogger.logException(RIError.rserr102, ex);
		}
		return props;
	}

	/**
	 * Returns null, and logs an ERROR line, when the key is missing.
	 */
	public static String getProperty(String prop) {
		String propval = null;
		if (cnfgprops != null)
			propval = cnfgprops.getProperty(prop);
		if (propval == null)
			RILogger.logText("Property " + prop + " is null", "ERROR");
		return propval;
	}
	
	

	
	/**
	 * Each name captured between percent signs that has an entry is replaced. If the inserted text
	 * holds references too, the whole value is scanned again. Example: with a=x and b=%a%/y, b
	 * becomes x/y, while a name with no entry stays as %name%. Values are inserted as they are, and
	 * a reference that still stands after depth rescans, as in a cycle, stays as %name%.
	 */
	private static String recursiveFillIn(String varPat, String strValue, Properties tmpProps, int depth) {
		ArrayList<String> varsFound;
		varsFound = General.findReg(varPat, strValue, 0, 1);
		String replacement;
		for(String var: varsFound) {
			//Note that: var, is the name of a variable!!!
			replacement = (String)tmpProps.get(var);
			if (replacement!=null) {
				if(General.findReg(varPat , replacement, 0, 1).isEmpty()) {
					strValue = strValue.replace("%"+var+"%", replacement);
				}else if(depth > 0) {
					strValue = strValue.replace("%"+var+"%", replacement);
					strValue = recursiveFillIn(varPat , strValue, tmpProps, depth - 1);
				}
			}
		}
		return strValue;
	}

	
	
	
	 public static HashMap<String, String>getRepositoryNamespaces(String nsGroup, String... args){
		 HashMap<String, String> namespaces = new HashMap<String, String>();
		 String repNS = getRepositoryNamespaces2Str(nsGroup, args);
		 String regex = "PREFIX[\\s\\t]+(.*)[\\s\\t]*:[\\s\\t]*(<.*>)";
		 ArrayList <String> items = General.findReg(regex, repNS, 10, 1, 2);
		 int i = 0;
		 // The matches come back as one flat list of prefix, namespace, prefix, namespace..., so
		 // each pass reads two items. A repeated prefix keeps its last namespace.
		 while(i<items.size()) {
			 String prefix = items.get(i++);
			 String namespace = items.get(i++);
			 namespaces.put(prefix, namespace);
		 }
		 System.out.println("namespaces=" + namespaces.values().size()); 
		 return namespaces;
	 }
	 

	 public static String getRepositoryNamespaces2Str(String nsGroup, String... args){
		 TemplatesFactory tf = new TemplatesFactory("forth/ri/config/namespaces.xml");
		 String repNS = tf.retrieveTemplateItem(nsGroup, "getRepositoryNamespaces", args, null, null);
		 repNS = repNS.trim();
		 return repNS;
	 }
	 
	 public static HashMap<String, String> getRepositoryNamespaces(){
		 HashMap<String, String> namespaces = new HashMap<String, String>();
		 namespaces.putAll(getRepositoryNamespaces("COMMONns"));
		 namespaces.putAll(getRepositoryNamespaces("MRns"));
		 // This value is passed as the ORns template argument, and ORns is merged last, so its
		 // prefixes win over those of earlier groups.
		 String D2RURL = cnfgprops.getProperty("D2R_HOST_IP");
		 namespaces.putAll(getRepositoryNamespaces("ORns", D2RURL));
		 return namespaces;
	 }

}
