/*
 * Loads an XML file of titled templates and fills their placeholders. The constructor reads the
 * file from the classpath or the file system into an XMLReader. retrieveTemplateItem selects one
 * child of a template by XPath and hands its text to fillArgumentPlaceHolders. That method
 * replaces the <ARG>, <START_DATE_ARG> and <END_DATE_ARG> markers in order, after checkDateValue
 * has checked or defaulted each date.
 */
package forth.ri.utils;

import forth.ri.log4j.RILogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplatesFactory {

	public final static String _ARG = "<ARG>";
	public final static String _START_DATE_ARG = "<START_DATE_ARG>";
	public final static String _END_DATE_ARG = "<END_DATE_ARG>";

	/**
	 * Stays null when the file cannot be opened or parsed, and retrieveTemplateItem then returns
	 * null for every request, as it does for a request whose query fails.
	 */
	public XMLReader xmlRdr = null;
	
	public TemplatesFactory( String TemplateFile ){		
		//Open file and read the xml
		InputStream in = null;
		//open an InputStream from the classpath else from param path

		in = TemplatesFactory.class.getClassLoader().getResourceAsStream(TemplateFile);
		if ( in == null ){ // not found
			try {
				in = new FileInputStream( TemplateFile );
			} catch (FileNotFoundException e1) {
				RILogger.logText("Template file not found", "ERROR");
			}
		}
		
		if(in == null) return;
		
		try{
			int avail = in.available();
			RILogger.logText("TemplatesFactory in.available()>" + avail, "DEBUG");
		}catch(IOException e){
			RILogger.logText("TemplatesFactory in.available() has failed", "ERROR");
			RILogger.logException(e);
		}
		try {
			xmlRdr = new XMLReader( in ); 
		} catch (Exception e) {
			RILogger.logText("TemplatesFactory xml reader has failed", "ERROR");
			RILogger.logException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				RILogger.logException(e);
			}
		}
	}

	public String retrieveTemplateItem(
			String templateInternalTag, // Which field of the current Template
			String templateTitle,
			String[] args,
			String[] startDateArgs,
			String[] endDateArgs ) {

		if( xmlRdr == null ) return null;

		// Reads the text of the first tagged child of the template whose title attribute matches.
		// For example, title "search" and tag "query" read
		// //templates/template[@title='search']/query. A path that matches nothing yields an empty
		// string.
		String tmpTemplate = xmlRdr.getADocNodeTextByXPath("//templates/template[@title='" + templateTitle + "']/" + templateInternalTag);
		if( tmpTemplate == null ) return null;
		tmpTemplate = fillArgumentPlaceHolders(tmpTemplate, args, startDateArgs, endDateArgs);

		return tmpTemplate;

	}

	public String fillArgumentPlaceHolders(String thistemplate, String[] args,
			String[] startDateArgs, String[] endDateArgs ) {
		int i;

		// Each value replaces the first remaining marker, so values fill markers left to right.
		// quoteReplacement keeps $ and backslashes in values literal, and surplus values leave the
		// text unchanged.
		if (args!=null)
			for( i = 0; i < args.length; i++ )
				thistemplate = thistemplate.replaceFirst(_ARG, Matcher.quoteReplacement(args[i]));

		if (startDateArgs!=null) {
			for( i = 0; i < startDateArgs.length; i++ ) {
				String date = checkDateValue(startDateArgs[i], "startDate");
				thistemplate = thistemplate.replaceFirst(_START_DATE_ARG, Matcher.quoteReplacement(date)); 
			}
		}
		if (endDateArgs!=null) {
			for( i = 0; i < endDateArgs.length; i++ ) {
				String date = checkDateValue(endDateArgs[i], "endDate");
				thistemplate = thistemplate.replaceFirst(_END_DATE_ARG, Matcher.quoteReplacement(date));
			}
		}
		return thistemplate;
	}
	
	public static String checkDateValue(String date, String datetype) {
		// A null start or end date becomes a fixed outer bound. An invalid value is not rejected
		// but embedded as <BAD_DATE_FORMAT:value>, so the problem shows in the filled template.
		if ( datetype.equals("startDate") && date==null)
			date = "1900-01-01T00:00:00Z";
		if ( datetype.equals("endDate") && date==null)
			date = "2050-12-31T00:00:00Z";
		
		if (!isThisXSDDateValid(date)) {
			RILogger.logText("TemplatesFactory - checkDateValue() - Invalid <" + datetype + "> format", "ERROR");
			date = "<BAD_DATE_FORMAT:" + date + ">";
		}
		
		return date;
	}

	private static boolean isThisXSDDateValid(String dateToValidate){
		
			try {
	
				// Values ending in a literal Z pass here; any other value goes on to the offset
				// check below.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdf.setLenient(true);
	
				//if not valid, it will throw ParseException
				sdf.parse(dateToValidate);
	
				return true;
			} catch (Exception e) {
				try {
					// timezone offset (+ or - digits:digits)
					String TZ_REGEX = "([+-][0-9][0-9]):([0-9][0-9])$";
					// Removing the yyyy-MM-ddTHH:mm:ss part leaves only the suffix, such as
					// "+02:00", which must match TZ_REGEX. The remaining date part must then parse
					// without the zone.
					String timezone = dateToValidate.trim().replaceAll("\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d", "");
					String datePart = dateToValidate.replace(timezone, "");
					if (timezone.length() > 0) {
						Pattern TZ_pat = Pattern.compile(TZ_REGEX);
						Matcher m = TZ_pat.matcher(timezone);
						if (!m.matches()) {
							return false;
						}
					}
					if (datePart.length() > 0) {
						SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						dtFormatter.parse(datePart);
					}
					return true;
				} catch(Exception e1) {
					return false;
				}
			}
	}
	
	
	/**
	 * Static wrapper that takes the title before the item name and logs the filled result at
	 * DEBUG.
	 */
	public static String getTemplateItem(TemplatesFactory f, String templateTitle, String templateItem, String[] templateArgs, String[] templateStartDateArgs, String[] templateEndDateArgs) {
		String TemplateItem = f.retrieveTemplateItem(templateItem, templateTitle, 
				templateArgs, 
				templateStartDateArgs, 
				templateEndDateArgs);
		RILogger.logText(new StringBuilder().append("General.getTemplateItem() >").append(TemplateItem).toString(), "DEBUG");
		return TemplateItem;
	}
}
