/*
 * Maps each info code to a fixed message text and fills argument markers into it. getDescription
 * picks the text by constant (codes without text give an empty string), then
 * completeArgsInDescription substitutes the args in order and removes spaces left before
 * punctuation.
 */
package forth.ri.messages;

public enum RIInfo
{
	dbinf100,
	dbinf101,
	dbinf102,
	dbinf103,
	orinf100,
	orinf101,
	orinf102,
	ftinf100,
	ftinf101,
	ftinf102,
	ftinf103,
	ftinf104,
	ftinf105,
	ftinf106,
	riinf100,
	riinf101,
	riinf102,
	riinf103,
	riinf104,
	riinf105,
	riinf106,
	riinf107,
	riinf108,
	riinf109,
	riinf110,
	riinf111;
	
	/**
	 * Marker for arguments: each argument replaces the next occurrence of it, and any markers left
	 * over are removed.
	 */
	private static final String argss = "@argSubstitutionString@";
	
	public String getDescription(String ... args)
	{
		String res = "";
		switch(this)
		{
		case dbinf100:
		case dbinf101:
		case dbinf102:
		case orinf100:
		case orinf101:
		case orinf102:
		case ftinf100:
		case ftinf101:
		case ftinf102:
		case ftinf103:
		case ftinf104:
		case ftinf105:
		case ftinf106:
		case riinf100:
		case riinf101:
			break;
		case riinf102: res = "Logout SUCCESSFULLY"; break;
		case riinf103: res = "Ingest data procedure ended SUCCESSFULLY"; break;
		case riinf104: res = "Ingest metadata procedure ended SUCCESSFULLY"; break;
		case riinf105: res = "Upload file procedure ended SUCCESSFULLY"; break;
		case riinf106: res = "Download file procedure ended SUCCESSFULLY"; break;
		case riinf107: res = "Update metadata procedure ended SUCCESSFULLY"; break;
		case riinf108: res = "Auto-rollback of open transactions done SUCCESSFULLY"; break;
		case riinf109: res = "Ingest area procedure ended SUCCESSFULLY"; break;
		case riinf110: res = "Delete area procedure ended SUCCESSFULLY"; break;
		case riinf111: res = "File status update ended SUCCESSFULLY"; break;
		default: res="";
		}
		
		// None of the present texts contain the marker, so the args only pass through the cleanup
		// step.
		res = completeArgsInDescription(res, args);
		return res;
	}
	
	private static String completeArgsInDescription(String text, String ... args)
	{
		int argsCount = 0;
		if(args!=null)
			argsCount = args.length;
		
		for(int i=0;i<argsCount;i++)
		{
			//ensure that substitution will work even if the argument 
			//contains character sequences "\\" or "$"
			args[i] = String.valueOf(args[i]).replaceAll("\\\\", "\\\\\\\\");
			args[i] = args[i].replaceAll("\\$", "\\\\\\$");
			
			text = text.replaceFirst(RIInfo.argss, args[i]);
		}
		text = text.replaceAll(RIInfo.argss, "");
		
		//correct punctuation, if needed
		text = text.replaceAll("  ", " ");
		text = text.replaceAll(" \\.", ".");
		text = text.replaceAll(" ,", ",");
		text = text.replaceAll(" !", "!");
		text = text.replaceAll(" \\?", "?");
		text = text.replaceAll(" :", ":");

		return text;
	}
}
