/*
 * Lists the error codes and maps each to a user-facing description, with optional positional
 * arguments filled into it. getDescription picks a template by constant and hands it to
 * completeArgsInDescription. That method replaces each "@argSubstitutionString@" marker in turn
 * with the next argument, removes any markers left over, and tidies the spacing around
 * punctuation. Codes that have no template, or that share the empty case group, yield an empty
 * description. RILogger and RIException both render these codes as "----name----description".
 */
package forth.ri.messages;

public enum RIError {
//DB ERRORS___dberr
	dberr100, dberr101, dberr102, dberr103, dberr104, dberr105,
//OREnt ERRORS___orerr
	orerr100, orerr101, orerr102, orerr061,
//openMapi ERRORS___mrerr
	mrerr,
//FileTransfer ERRORS___fterr
	fterr100, fterr101, fterr102, fterr103, fterr104, fterr105, fterr106, fterr107,
//RI SERVER ERRORS___rserr
	//logoutUser
	rserr049, rserr050, rserr051,
	//getSession
	rserr052, 
	//newSession
	rserr053,
	//newTransaction
	rserr054,
	//commitTransaction
	rserr055, 
	//rollbackTransaction
	rserr056, 
	//setCurTransaction
	rserr057, 
	//getCurTransaction
	rserr058, 
	//getOpenTransactions
	rserr059, 
	//ping
	rserr060, 
	//setfileStatus
	rserr061, 

	rserr100, rserr101,
	//miscRI
	rserr102, 
	//dataIngest
	rserr103, 
	//metaDataIngest
	rserr104,
	rserr105, rserr106,
	//metadataUpdate
	rserr107, 
	
	
	//dataIngest
	rserr121, 
	//metadataIngest
	rserr122, 
	//areaIngest
	rserr123,
	
	//areaDelete
	rserr131, 
	
	//metaDataUpdate
	rserr141, 
	
	//removeFile
	rserr151,
	//checkUriExistence
	rserr152,
	//rollBackOpenTransactionsInternal
	rserr153, 
	
	
	//filestructFromId
	rserr221,
	//filestructsFromStatus
	rserr222,
	//metadatastructsDataByAreaId
	rserr223,
	//metadatastructsDataByfileId
	rserr224,
	//metadatastructsAreaByAreaId
	rserr225,
	//metadatastructsAreaByfileId
	rserr226,
	//metadatastructsMetadatafileId
	rserr227,
	//userFromString
	rserr228,
	//userFromSessionId
	rserr229,
	
//RI CLIENT ERRORS___rcerr
	//RIConnection Constructor
	rcerr049, 
	//DriverInitialize
	rcerr050, 
	//SendSoapRequest
	rcerr051, 
	//uploadFile
	rcerr052,
	//downloadFile
	rcerr053,
	//createThumbnail
	rcerr054,
	//ingestData
	rcerr055,
	//ingestMetadata
	rcerr056,
	//metadataUpdate
	rcerr057,
	//getFileMimeType
	rcerr058,
	//query
	rcerr059,
	//reupload
	rcerr060, 
	//traceFileHistory
	rcerr061, 
	//validateFile
	rcerr062, 
	//reupload from invalid host
	rcerr063, 
	//metadataUpdate with metadata json
	rcerr064,
	//updateFileMimeType
	rcerr065, 
	//downloadFilesByStatus
	rcerr066, 
	//reuploadFiles
	rcerr067,  
	//reuploadFiles
	rcerr068, 
	//updateData
	rcerr069,
	//cache errors
	rcerr070, rcerr071, rcerr072, rcerr073,
	
	
	//createBasicFilestruct
	rcerr080, 
	//createFilestructFromGeneratedId
	rcerr081, 
	//createFilestructFromGeneratedId
	rcerr082, 
	

//RI COMMON ERRORS___rierr
	//filestructFromXML
	rierr221,
	//transactionstructFromXML
	rierr222,
	//metadatastructFromXML
	rierr227,
	//base64 conversion
	rierr320,
	//base64 read
	rierr321,
	//URI conversion
	rierr322,
	//URL instantiation
	rierr323,
	//XML reader instantiation
	rierr324,
	//IO 
	rierr325,
	
	NULL;
	
	/**
	 * This is the placeholder marker inside templates. It contains no regex metacharacters, so the
	 * replaceFirst and replaceAll calls below match it literally.
	 */
	private static final String argss = "@argSubstitutionString@";


	/**
	 * Returns the description with args filled in. Each argument fills one marker, in order, and
	 * arguments beyond the number of markers are ignored. Calling with no arguments removes every
	 * marker.
	 */
	public String getDescription(String... args) {

		String res = "";
		
		// Constants with no case of their own fall through to default and get an empty
		// description. These include dberr101, dberr102, rserr100 and NULL.
		switch (this) {
		
								///DB ERRORS///

		case dberr100:
			res = "DB connection failed";
			break;
		case dberr103:
			res = "DB transaction open failed due to SQL exception";
			break;
		case dberr104:
			res = "DB transaction close failed due to SQL exception";
			break;
		case dberr105:
			res = "DB disconnect failed";
			break;

 								///OREnt ERRORS///

		case orerr100:
			res = "File not found";
			break;
		case orerr101:
			res = "Area file not found";
			break;
		case orerr102:
		// These codes share a single break and leave res as "". Their rendered message is
		// therefore only the code name, plus any text the arguments add.
		case fterr103:
		case fterr104:
		case fterr105:
		case fterr106:
		case fterr107:
		case rserr101:
		case rserr105:
		case rserr106:
			break;
		case orerr061:
			res = "Entity is locked by another transaction";
			break;

								///openMapi ERRORS///
			
		case mrerr:
			// The whole description is the first argument. mrerr with ("x") gives "x", and with no
			// argument it gives "".
			res = argss;
			break;

								///FileTransfer ERRORS///
		
		case fterr100:
			res = "File transfer failed";
			break;
		case fterr101:
			res = "File not found";
			break;
		case fterr102:
			res = "File transfer validation failed";
			break;
		

							///RI SERVER ERRORS///
			
		//logoutUser
		case rserr049:
			res = "RI logout failed";
			break;
		case rserr050:
			res = "Connection to RI Server failed";
			break;
		case rserr051:
			res = "Connection to MR Server failed";
			break;
		//getSession
		case rserr052:
			res = "Session is either invalid or expired";
			break;
		//newSession
		case rserr053:
			res = "Session creation has failed";
			break;
		//newTransaction
		case rserr054:
			res = "Transaction creation has failed";
			break;
		//commitTransaction
		case rserr055:
			res = "Transaction commit has failed";
			break;
		//rollbackTransaction
		case rserr056:
			res = "Transaction rollback has failed";
			break;
		//setCurTransaction
		case rserr057:
			res = "Failed to set current transaction";
			break;
		//getCurTransaction
		case rserr058:
			res = "Failed to get current transaction";
			break;
		//getOpenTransactions
		case rserr059:
			res = "Failed to retrieve open transactions";
			break;
		//ping
		case rserr060:
			res = "Session life update has failed";
			break;
		//setfileStatus
		case rserr061:
			res = "File status update has failed";
			break;

		
			
		//miscRI
		case rserr102:
			res = "Problem reading configuration file";
			break;
		//dataIngest
		case rserr103:
			res = "Ingest data procedure ended UNSUCCESSFULLY";
			break;
		//metaDataIngest
		case rserr104:
			res = "Ingest metadata procedure ended UNSUCCESSFULLY";
			break;
		//metadataUpdate
		case rserr107:
			res = "Update metadata procedure ended UNSUCCESSFULLY";
			break;

			
		//dataIngest
		case rserr121:
			res = "Ingest data procedure failed";
			break;
		//metadataIngest
		case rserr122:
			res = "Ingest metadata procedure failed";
			break;
		//areaIngest
		case rserr123:
			res = "Ingest area procedure failed";
			break;

		//areaDelete
		case rserr131:
			res = "Delete area procedure failed";
			break;

		//metaDataUpdate
		case rserr141:
			res = "Update metadata procedure failed";
			break;

		//removeFile
		case rserr151:
			res = "File cannot be deleted from RI";
			break;
		//checkUriExistence
		case rserr152:
			res = "Problem during URI existence check";
			break;
		case rserr153:
			res = "Auto-rollback of open transactions has failed";
			break;

			
		//filestructFromId
		case rserr221:
			res = "Filestruct retrieval failed";
			break;
		//filestructsFromStatus
		case rserr222:
			res = "Filestruct retrieval by filestatus failed";
			break;
		//metadatastructsDataByAreaId
		case rserr223:
			res = "Filestruct retrieval of data-files by areaId failed";
			break;
		//metadatastructsDataByfileId
		case rserr224:
			res = "Filestruct retrieval of data-file by area-fileId failed";
			break;
		//metadatastructsAreaByAreaId
		case rserr225:
			res = "Filestructs retrieval of area-files by areaId failed";
			break;
		//metadatastructsAreaByfileId
		case rserr226:
			res = "Filestructs retrieval of area-files by data-fileId failed";
			break;
		//metadatastructsMetadatafileId
		case rserr227:
			res = "Metadatastruct(s) retrieval by fileId failed";
			break;
		//userFromString
		case rserr228:
			res = "Finding User(s) by string failed";
			break;
		//userFromSessionId
		case rserr229:
			res = "Userstruct retrieval by session failed";
			break;
		
		
							///RI CLIENT ERRORS///
	
		//RIConnection Constructor
		case rcerr049:
			res = "RI connection failed to initialize";
			break;
		//DriverInitialize
		case rcerr050:
			res = "RI service driver failed to initialize";
			break;
		//SendSoapRequest
		case rcerr051:
			res = "Send soap request problem";
			break;
		//uploadFile
		case rcerr052:
			// With ("disk full") this gives "Upload file procedure has failed:disk full". With no
			// argument the marker is dropped, leaving "Upload file procedure has failed:".
			res = "Upload file procedure has failed:"+argss;
			break;
		//downloadFile
		case rcerr053:
			res = "Download file procedure has failed";
			break;
		//createThumbnail
		case rcerr054:
			res = "Thumbnail generation has failed";
			break;
		//ingestData
		case rcerr055:
			res = "Problem trying to ingest data";
			break;
		//ingestMetadata
		case rcerr056:
			res = "Problem trying to ingest metadata";
			break;
		//metadataUpdate
		case rcerr057:
			res = "Problem trying to update metadata";
			break;
		//getFileMimeType
		case rcerr058:
			res = "Problem trying to retrieve mimetype";
			break;
		//query
		case rcerr059:
			res = "Problem trying to query repository";
			break;
		//reupload
		case rcerr060:
			// With ("a.txt") this gives "Reupload has failed for file a.txt". With no argument the
			// trailing space stays, because the cleanup only handles spaces before punctuation and
			// double spaces.
			res = "Reupload has failed for file "+argss;
			break;
		//traceFileHistory
		case rcerr061:
			// These constants produce an empty description, so they cannot show arguments either.
			res = "";
			break;
		//validateFile
		case rcerr062:
			res = "";
			break;
		//reupload from invalid host
		case rcerr063:
			res = "Reupload is permitted only from computer "+argss;
			break;
		//metadataUpdate with metadata json
		case rcerr064:
			res = "Problem trying to update metadata";
			break;
		//updateFileMimeType
		case rcerr065:
			res = "Problem trying to retrieve mimetype";
			break;
		//downloadFilesByStatus
		case rcerr066:
			res = "Problem trying to retrieve file by status:"+argss;
			break;
		//reuploadFiles
		case rcerr067:
			res = "Problem connecting to ftp server to check incomplete files";
			break;
		//reuploadFiles
		case rcerr068:
			res = "Unable to get current host. File reupload is terminated.";
			break;
		//updateData
		case rcerr069:
			res = "UpdateData for null filestruct Id cannot be continued.";
			break;
		//cache errors
		case rcerr070: 
			res = "Problem trying to check URI existence";
			break;
		case rcerr071: 
			res = "Problem trying to set thumbnail";
			break;
		case rcerr072: 
			res = "Problem trying to get thumbnail URL";
			break;
		case rcerr073: 
			res = "Problem trying to get file URL";
			break;
		

		//createBasicFilestruct
		case rcerr080:
			res = "Retrieved Filestruct cannot be instantiated";
			break;
		//createFilestructFromGeneratedId
		case rcerr081:
			res = "Basic Filestruct creation has failed";
			break;
		//createFilestructFromGeneratedId
		case rcerr082:
			res = "Basic Filestruct creation has failed due to missing input parameter";
			break;
		
		
		
								///RI COMMON ERRORS///
		
		//filestructFromXML
		case rierr221:
			res = "Filestruct from xml has failed";
			break;
		//transactionstructFromXML
		case rierr222:
			res = "Transactionstruct from xml has failed";
			break;
		//metadatastructFromXML
		case rierr227:
			res = "Metadatastruct from xml has failed";
			break;
		//base64 conversion
		case rierr320:
			res = "Base-64 conversion has failed";
			break;
		//base64 read
		case rierr321:
			res = "Base-64 read has failed";
			break;
		//URI conversion
		case rierr322:
			res = "URI conversion has failed";
			break;
		//URL instantiation
		case rierr323:
			res = "Malformed URL";
			break;
		//XML reader instantiation
		case rierr324:
			res = "XMLReader instantiation failed";
			break;
		//IO 
		case rierr325:
			res = "Either malformed URL or IO problem";
			break;
		
		
		
		
		default:
			res = "";
		}
		// Every branch, including default, passes through argument substitution and cleanup.
		res = completeArgsInDescription(res, args);
		return res; 
	}
	

	/**
	 * Escaped arguments are written back into the caller's args array. A caller that keeps the
	 * array, as RIException does, sees the escaped strings afterwards. A null element is written
	 * as "null".
	 */
	private static String completeArgsInDescription(String text, String... args) {
		int argsCount = 0;
		if (args!=null)
			argsCount = args.length;
		for (int i=0; i<argsCount; i++) {
			// In a replacement string, backslash and "$" have special meaning. Each backslash is
			// doubled first and then each "$" is escaped, so "C:\a$1" is inserted literally
			// instead of being read as an escape or a group reference.
			args[i] = String.valueOf(args[i]).replaceAll("\\\\", "\\\\\\\\");
			// This escaping must come after the backslash doubling. If the order were swapped, the
			// backslash added here would be doubled again and show up in the output.
			args[i] = args[i].replaceAll("\\$", "\\\\\\$");
			// replaceFirst fills only the leftmost remaining marker, so the arguments map to
			// markers from left to right.
			text = text.replaceFirst(argss, args[i]);
		}
		// Any markers with no matching argument are removed, so a placeholder never reaches the
		// log text.
		text = text.replaceAll(argss, "");
		// This is a single pass over non-overlapping matches. Two spaces become one, but three
		// spaces become two. The cleanup also applies to text that came from the arguments.
		text = text.replaceAll("  ", " ");
		// The spaces left where a marker was removed before ".", ",", "!", "?" or ":" are deleted,
		// so "file @…@." becomes "file.".
		text = text.replaceAll(" \\.", ".");
		text = text.replaceAll(" ,", ",");
		text = text.replaceAll(" !", "!");
		text = text.replaceAll(" \\?", "?");
		text = text.replaceAll(" :", ":");
		return text;
	}
	
}
