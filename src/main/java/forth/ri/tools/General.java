/*
 * Static helpers: a console pause for debugging, regex search and replace, timestamped logging at
 * the root logger's level, XSD-style date strings with a colon in the offset, URL rebuilding, and
 * a prefix-to-namespace map read from a query template. getRepositoryNamespaces ties the parts
 * together: it asks TemplatesFactory for a template's text and passes it to findReg, then reads
 * the flat list of captured groups back in pairs.
 */
package forth.ri.tools;

import forth.ri.log4j.RILogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis2.util.URL;
import org.apache.log4j.Logger;

public class General {


	/**
	 * Provides a debug facility...it just pauses execution
	 * @param message String message to be displayed
	 */
	public static void pause(String message){
		// A null message skips the banner, so pause() prints only the prompt.
		if (message != null) {
			System.out.println(">>>>>>>>>>>>\n"+message+"\n>>>>>>>>>>>>");
		}
		System.out.println("\n[Press enter to go on...]");
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      // Any read failure is swallowed, and execution simply goes on.
      try
      {
        br.readLine();
      }
      catch (Exception ex)
      {
      }
 System.out.println("--------------------------------------------");
	}

	public static void pause(){
		pause(null);
	}


	/**
	 * Finds the substrings of a string based on regular expression
	 * @param regexp	The regular expression
	 * @param text  The text to be used in search
	 * @param flags The regular expression flags
	 * @param groupNum An array of the group number to be returned
	 * @return An array with the substrings found
	 */
	public static ArrayList<String> findReg(String regexp, String text,  int flags, int... groupNum){

		ArrayList<String> results = new ArrayList<String>();
		// Compile and use regular expression
		Pattern pattern = Pattern.compile(regexp, flags);
		Matcher matcher = pattern.matcher(text);

		boolean found = false;
		// With no group numbers, each match adds its whole text. Otherwise each match adds one
		// entry per requested group, in the order asked, so the list is flat: groups 1,2 over two
		// matches give m1g1, m1g2, m2g1, m2g2. A group that took no part in a match adds null.
		while (found=matcher.find()) {
			if (groupNum.length == 0) {
				results.add(matcher.group());
			}
			else {
				for (int num : groupNum) {
				    results.add(matcher.group(num));
				}
			}
		  }

		return results;
	}


	/**
	 * Replaces the substrings of a string that match a regular expression
	 * @param regexp	The regular expression
	 * @param text  The text to be searched
	 * @param replacement The replacement string
	 * @param flags The regular expression flags
	 *
	 * @return The string with the replaced substrings
	 */
	public static String replaceReg (String regexp, String text, String replacement,  int flags) {

		String newString = "";
		// Compile and use regular expression
		Pattern pattern = Pattern.compile(regexp,flags);
		Matcher matcher = pattern.matcher(text);
		// The replacement follows Matcher rules, so $1 inserts group 1, and a literal dollar sign
		// or backslash must be escaped.
		newString = matcher.replaceAll(replacement);
		return newString;
	}


	public static void timeLog(String sMsg){

		Timestamp currentTimestamp = new java.sql.Timestamp(Calendar.getInstance().getTime().getTime());
		String message = sMsg+"---->"+currentTimestamp;
		// String concatenation turns an unset root level into the text null, which the next check
		// maps to DEBUG, so a level is always passed on.
		String timestampLogLevel = ""+Logger.getRootLogger().getLevel();

      if(timestampLogLevel.equalsIgnoreCase("null")){
      	timestampLogLevel = "DEBUG";
      }
		RILogger.logText(message, timestampLogLevel);

	}


	public static String getXSDToday() {

		Date today = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		SimpleDateFormat tzFormatter =  new SimpleDateFormat("Z");
		String timezone = tzFormatter.format(today);

		// The Z pattern yields an offset such as +0200. Splitting it after three characters gives
		// +02:00, the colon form that XML Schema dateTime uses.
		return formatter.format(today) + timezone.substring(0, 3) + ":" + timezone.substring(3);
	}

	public static String getXSDDate(Date date) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat tzFormatter =  new SimpleDateFormat("Z");
		String timezone = tzFormatter.format(date);

		return formatter.format(date) + timezone.substring(0, 3) + ":" + timezone.substring(3);

	}



	public static String parseURL(URL url){
		//variables
		String protocol = "";
		String host = "";
		int port = 0;
		String portStr = "";
		String filepath = "";
		String url2str = "";

		protocol = url.getProtocol();
		host = url.getHost();
		port = url.getPort();
		// A port of zero or less is left out, along with its colon.
		if (port > 0) {
			portStr = ":"+port;
		}
		filepath = url.getFileName();
		url2str = protocol + "://" + host + portStr + filepath;

		return url2str;
	}

	public static HashMap<String, String> getRepositoryNamespaces(String nsGroup, String... args ) {

		HashMap<String, String> namespaces = new HashMap<String, String>();
		// Fill namespaces
		TemplatesFactory tf = new TemplatesFactory("forth/ri/templates/QueryTemplates.xml");
		// nsGroup selects the child element inside the template titled getRepositoryNamespaces.
		// args fill its <ARG> placeholders, and no date placeholders are filled.
		String repNS = tf.retrieveTemplateItem(nsGroup, "getRepositoryNamespaces", args, null, null);
		repNS = repNS.trim();
		// Get prefixes with their corresponding namespaces
		String regex = "PREFIX[\\s\\t]+(.*)[\\s\\t]*:[\\s\\t]*(<.*>)";
		ArrayList<String> items = findReg(regex, repNS, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE, 1, 2);
		// Each match adds exactly two entries, so the list is read two at a time as prefix then
		// namespace. A repeated prefix keeps the last namespace seen.
		int i = 0;
		while(i < items.size()) {
			String prefix = items.get(i++);
			String namespace = items.get(i++);
			namespaces.put(prefix, namespace);
		}

		System.out.println("namespaces="+namespaces.values().size());
		return namespaces;
	}


}//EoC
