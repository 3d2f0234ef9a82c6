/*
 * Loads an XML file of titled text templates and returns a template's text with its placeholders
 * filled. The constructor reads the file into an XMLReader. retrieveTemplateItem picks one element
 * by template title and tag, then fillArgumentPlaceHolders replaces plain and date placeholders in
 * order. checkDateValue supplies defaults for missing dates and marks malformed ones.
 */
package forth.ri.tools;

import forth.ri.log4j.RILogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplatesFactory {

	/**
	 * Stays null when the file cannot be found or parsed; retrieveTemplateItem then returns null,
	 * as it does when its query fails.
	 */
	public XMLReader xmlRdr;
	public static final String _ARG = "<ARG>";
	public static final String _START_DATE_ARG = "<START_DATE_ARG>";
	public static final String _END_DATE_ARG = "<END_DATE_ARG>";

	//Constructor

	public TemplatesFactory(String TemplateFile) {

			InputStream in = null;

			in = TemplatesFactory.class.getClassLoader().getResourceAsStream(TemplateFile);

			// The classpath is searched first, and only when that finds nothing is the name tried
			// as a file system path.
			if(in == null) {
	         try
	         {
	            in = new FileInputStream(TemplateFile);
	         }
	         catch (FileNotFoundException e1)
	         {
	            e1.printStackTrace();
	         }
			}

			if(in == null) return;

			try
	      {
	         int avail = in.available();
	         RILogger.logText("TemplatesFactory in.available()>"+avail, "DEBUG");
	      }
	      catch (IOException e)
	      {
	         e.printStackTrace();
	      }

			try {
			    this.xmlRdr = new XMLReader(in);
			}// end try
			catch (Exception ex){
				ex.printStackTrace();
			}//end catch
			finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}

    public String retrieveTemplateItem(String templateInternalTag, String templateTitle, String[] args, String[] startDateArgs, String[] endDateArgs) {

		if (this.xmlRdr==null) return null;

		String tmpTemplate = "";
		// Selects the child named templateInternalTag of the template whose title attribute equals
		// templateTitle. No match yields an empty string.
		tmpTemplate = this.xmlRdr.getADocNodeTextByXPath("//templates/template[@title='"+templateTitle+"']/"+templateInternalTag);
		if (tmpTemplate == null) return null;

		tmpTemplate = fillArgumentPlaceHolders(tmpTemplate,args,startDateArgs,endDateArgs);

		return tmpTemplate;
	}


	public String fillArgumentPlaceHolders(String text, String[] args, String[] startDateArgs, String[] endDateArgs){

		if (args != null) {
		   for (int i=0; i<args.length; i++){
		      // Each argument replaces the first remaining placeholder, so order matters: a <ARG>
		      // b <ARG> with args x, y becomes a x b y. Surplus arguments change nothing.
		      // quoteReplacement keeps $ and backslashes in arguments literal.
		      text = text.replaceFirst(_ARG, Matcher.quoteReplacement(args[i]));
		   }
		}

		if (startDateArgs != null) {
		   for (int i=0; i<startDateArgs.length; i++){

		      String date = checkDateValue(startDateArgs[i], "startDate");
		      text = text.replaceFirst(_START_DATE_ARG, Matcher.quoteReplacement(date));
		   }
		}

		if (endDateArgs != null) {
		   for (int i=0; i<endDateArgs.length; i++){

		      String date = checkDateValue(endDateArgs[i], "endDate");
		      text = text.replaceFirst(_END_DATE_ARG, Matcher.quoteReplacement(date));
		   }
		}


		return text;
	}

	/**
	 * A null start or end date is swapped for a fixed default bound before validation.
	 */
	public static String checkDateValue(String date, String datetype) {
		//Check START date argument
		if(datetype.equals("startDate") && date == null){
			date = "1900-01-01T00:00:00Z";
		}
		//Check END date argument
		if(datetype.equals("endDate") && date == null){
			date = "2050-12-31T00:00:00Z";
		}

		// An invalid date is not rejected. It is logged and replaced by a marker holding the
		// original text, and that marker then lands in the template.
		if(!isThisXSDDateValid(date)) {
		    RILogger.logText("TemplatesFactory - checkDateValue() - Invalid <"+datetype+"> format", "ERROR");
		    date = "<BAD_DATE_FORMAT:"+date+">";
		}

		return date;
	}

	private static boolean isThisXSDDateValid(String dateToValidate){

		   try {
	         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	         sdf.setLenient(true);
	         // The first accepted form ends in a literal Z; leniency lets out-of-range fields roll
	         // over instead of failing.
	         sdf.parse(dateToValidate);
	         return true;
	      } catch (Exception e) {
		      final String TZ_REGEX = "([+-][0-9][0-9]):([0-9][0-9])$";
		      String timezone = ""; String datePart = "";
		      boolean b = false;
	         try {
	            // Otherwise the date-time part is stripped to leave the offset. A value ending in
	            // +02:00 leaves +02:00, which must match TZ_REGEX, and the remaining date-time
	            // must still parse.
	            timezone = dateToValidate.trim().replaceAll("\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d", "");
	            datePart = dateToValidate.replace(timezone, "");

	            if (timezone.length()>0) {
	            	Pattern TZ_pat = Pattern.compile(TZ_REGEX);
	            	Matcher m = TZ_pat.matcher(timezone);
	            	b = m.matches();
	            	if(b==false) return false;
	            }

	            if (datePart.length()>0) {
		            SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		            dtFormatter.parse(datePart);
	            }

	            return true;

	         }
	         catch (Exception ex){
	         	return false;
	         }
	      } // end catch
		}
    }//EoC
