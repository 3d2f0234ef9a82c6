/*
 * Formats error, info and exception messages and sends them to two log4j loggers. One logger is
 * tied to this class and receives stack traces and DEBUG text. The other, named "riuserlogger",
 * receives the one-line user messages. The *2String methods build those lines, wrapped in
 * asterisks, and RIException also calls them directly.
 */
package forth.ri.log4j;

import forth.ri.messages.RIError;
import forth.ri.messages.RIInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RILogger {

	private static Logger logger = Logger.getLogger(RILogger.class);
	private static Logger userlogger = Logger.getLogger("riuserlogger");
	
	public static void logException(RIError err, Exception e, String... args) {
		logError(err);
		logException(e, args);
	}
	
	public static void logException(Exception e, String... args) {
		String message = exception2String(e, args);
		// The full stack trace goes only to the class logger at debug level, while the user logger
		// gets just the one-line summary.
		logger.debug("stack:", e);
		userlogger.error(message);
	}
	
	public static void logError(RIError err, String... args) {
		String message = RILogger.error2String(err, args);			
		userlogger.error(message);
	}
	
	public static void logInfo(RIInfo inf, String... args) {
		String message = RILogger.info2String(inf, args);			
		userlogger.info(message);
	}
	
	public static void logText(String sMsg, String level){
		// Level.toLevel falls back to DEBUG for an unrecognised name, so "DEBUG" and any unknown
		// string go to the class logger; every other level goes to the user logger.
		if (Level.toLevel(level)==Level.DEBUG)
			logger.log(Level.toLevel(level), sMsg);
		else
			userlogger.log(Level.toLevel(level), sMsg);			
	}

	
	/**
	 * Joins the arguments with ", ", so ("a", "b") gives "a, b"; a null or empty array gives "".
	 */
	private static String resolveArgs(String... args) {
		String args2string = "";
		if (args!=null) {
			for (int i=0; i<args.length; i++) {
				args2string += args[i];
				if (i<args.length-1)
					args2string += ", ";
			}
		}
		return args2string;
	}
	
    public static String exception2String(Exception e, String... args) {
        String args2string = resolveArgs(args);
        // The exception text and the arguments are joined with no separator, so message "boom"
        // with args ("x") gives "*Details: ----boom----x*".
        String message = "Details: ----" + e.getMessage() + "----" + args2string;
        message = "*" + message + "*";
        return message;
    }	
	
	//error2string
    public static String error2String(RIError err, String... args) {
        // The enum constant prints as its name, so dberr100 with no args gives
        // "*----dberr100----DB connection failed*".
        String message = "----"+err+"----"+err.getDescription(args);
        message = "*"+message+"*";
    	return message;
    }
	
    public static String info2String(RIInfo inf, String... args) {
        String message = "----"+inf+"----"+inf.getDescription(args);
        message = "*"+message+"*";
        return message;
    }

}
