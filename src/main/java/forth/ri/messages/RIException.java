/*
 * Carries an RIError code, a cause, arguments and a stored message, then builds a composite log
 * text from them on demand. The constructors fill different subsets of these fields, and
 * getMessage chooses its prefix according to which of err and cause are set. The two log methods
 * send either the raw message or the composite text through RILogger.logText.
 */
package forth.ri.messages;

import forth.ri.log4j.RILogger;

public class RIException extends Exception {

private static final long serialVersionUID = 1L;

/**
 * The Throwable constructor is never called with these values, so getCause() and Throwable's own
 * message stay unset. All detail lives in these fields and reaches callers through the overridden
 * getMessage.
 */
private Exception causedbyexc;
private RIError err;
private String[] args;
private String message;

public RIException(String msg) {
	this.message=msg;
}

public RIException(Exception e, String... args) {
	this.causedbyexc = e;
	this.args = args;
	// The stored message is the cause's message, so getMessage prints it twice: once inside
	// "*Details: ----boom----*" and once again as "boom".
	this.message=e.getMessage();
}

public RIException(RIError err, String... args) {
	this.err = err;
	this.args = args;
	// getDescription writes escaped values back into args, so the args stored in the field above
	// also hold the escaped form.
	this.message=err.getDescription(args);
}

public RIException(RIError err, Exception e, String... args) {
	this.err = err;
	this.causedbyexc = e;
	this.args = args;
	this.message=err.getDescription(args);
}

public void RIExceptionLog(){
	
	// This logs only the stored message, and at ERROR level it goes to the user logger.
	RILogger.logText(message,"ERROR");
	
}

public void getExceptionStack(){
	// The cause's stack, or this exception's own when it was built with no cause.
	(causedbyexc != null ? causedbyexc : this).printStackTrace();
					}

public RIError getRIError() {
	return err;
}

@Override
public String getMessage() {
	String msg = "";
	String add = "\n\tcaused by ";
	
	if ((this.err!= null) && (this.causedbyexc!= null)) {
		// error2String is called without args here, so markers in the template are dropped from
		// this prefix. The arguments appear later through the stored message and the ">" suffix.
		msg += RILogger.error2String(err);

		msg += add + this.causedbyexc.getMessage();
	}
	else if (this.err!= null) {
		msg= RILogger.error2String(this.err);					
	}
	else if (this.causedbyexc!= null) {
		msg += RILogger.exception2String(this.causedbyexc);					
	}
	// The stored message is appended with no separator. For rcerr060 with ("f") the result is
	// "*----rcerr060----Reupload has failed for file *Reupload has failed for file f>f".
	if (this.message!=null)
		msg+=this.message;
	
	if (this.args!=null) {
		String joinedArgs="";
		for (int i=0; i<this.args.length; i++) {
			// Empty and null arguments are skipped but their commas are kept, so ("a", "", "b")
			// gives ">a,,b". If every argument is empty, the ">" suffix is left out.
			if (this.args[i] != null && this.args[i].length() >0)
				joinedArgs += this.args[i];
			if (i<this.args.length-1)
				joinedArgs += ",";
		}
		if (joinedArgs.length()>0)
			msg += ">" + joinedArgs;
	}
	
	return msg; 
}

public void RIErrorListLog(String logLevel){
	
	// This logs the composite getMessage text, not the raw stored message. A "DEBUG" level, or any
	// unknown level name, routes it to the class logger.
	String msg = getMessage();
			
	RILogger.logText(msg,logLevel);
	
} 
}
