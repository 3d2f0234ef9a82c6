/*
 * Static helpers with no shared state: a console pause, regex find and replace, a timestamped line
 * on the root log4j logger, xsd:dateTime strings, and a URL string rebuilt from an Axis2 URL.
 */
package forth.ri.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis2.util.URL;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class General {
	
	public static final String  FILE_SEPARATOR   = System.getProperty ( "file.separator" );
	
	/**
	 * Blocks until a line is read from standard input. A null message prints only the prompt, and
	 * read errors are swallowed, so the method always returns.
	 */
	public static void pause(String message) {
		if ( message != null) {
			System.out.println(new StringBuilder().append(">>>>>>>>>>>>\n").append(message).append("\n>>>>>>>>>>>>").toString());
		}
		System.out.println("\n[Press enter to go on...]");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try { br.readLine();   }
		catch (Exception ignore) {  }
		
		System.out.println("--------------------------------------------");
	}
	
	public static void pause(){
		pause(null);
	}
	
	
	/**
	 * Collects every match in order. With no group numbers each whole match is added; otherwise
	 * the listed groups of each match are added. For example, "(\\w+)=(\\d+)" on "a=1 b=2" with
	 * groups 1 and 2 gives [a, 1, b, 2]. A group that took no part in a match adds null.
	 */
	public static ArrayList<String> findReg(String regexp, String text, int flags, int... groupNum){
		ArrayList<String> results = new ArrayList<String>();
	    Pattern pattern = Pattern.compile(regexp, flags);
	    Matcher matcher = pattern.matcher(text);
	    while (matcher.find()) {
	        if ( groupNum.length == 0) {
	            results.add(matcher.group());
	        } else {
	            for (int gn : groupNum) {
	                results.add(matcher.group(gn));
	            }
	        }
	    }
	    return results;
	}
	
	/**
	 * Follows Matcher.replaceAll rules, so $1 in replacement means group 1, and a literal $ or
	 * backslash must be escaped.
	 */
	public static String replaceReg(String regexp, String text, String replacement, int flags){		
		Pattern pattern = Pattern.compile(regexp, flags);
	    Matcher matcher = pattern.matcher(text);    
	    return matcher.replaceAll(replacement);
	}
	
	
	//timestamp log - the string argument is prepended to the current timestamp
	public static void timeLog (String sMsg){
		java.sql.Timestamp currentTimestamp = new java.sql.Timestamp(Calendar.getInstance().getTime().getTime());
		String message = sMsg + "---->" + currentTimestamp;
		// Logging at the root logger's own level lets the message pass that logger's threshold.
		// DEBUG is used when the root has no level set.
		Level timestampLogLevel = Logger.getRootLogger().getLevel();
		if (timestampLogLevel == null)
		{
			timestampLogLevel = Level.DEBUG;
		}
		
		Logger.getRootLogger().log(timestampLogLevel, message);
	}
	
	public static String getXSDToday() {
		Date today = new Date();
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    SimpleDateFormat tzFormatter = new SimpleDateFormat("Z");
	    String timezone = tzFormatter.format(today);
	    // The "Z" pattern yields an offset such as "+0200". Splitting it after three characters
	    // gives "+02:00", the colon form xsd:dateTime uses.
	    return new StringBuilder().append(formatter.format(today)).append(timezone.substring(0,3))
	    	.append(":").append(timezone.substring(3)).toString();
	}
	
	public static String getXSDDate(Date date) {
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    SimpleDateFormat tzFormatter = new SimpleDateFormat("Z");
	    String timezone = tzFormatter.format(date);
	    return new StringBuilder().append(formatter.format(date)).append(timezone.substring(0,3))
	    	.append(":").append(timezone.substring(3)).toString();
	}
	
	
	public static String parseURL(URL url){
		
		String protocol = url.getProtocol();
		String host = url.getHost();
		int port = url.getPort();
		String portStr = "";
		if( port > 0 )
			portStr = new StringBuilder().append(":").append(port).toString();
		String filepath = url.getFileName();
		
		String url2str = new StringBuilder().append(protocol).append("://")
			.append(host).append(portStr).append(filepath).toString();
		return url2str;
	}
}
