/*
 * Client for a remote RI SOAP service reached over HTTP. Each public command fills a named body
 * template from TemplatesFactory with its arguments, in order. sendSoapRequest wraps that body in
 * the shared header and footer templates, posts it with a SoapAction header and returns the
 * response stream. parseSoapResponse reads that stream with XMLReader and uses the return type
 * attribute to decide what to build: raw text, a struct, a struct array, a URI or a quads
 * fragment. It throws RIException when the service reports a positive outcome code. The only
 * shared state is the URL and template factory set in the constructor; the session string returned
 * by setupConnections is what the other commands take as sessionId.
 */
package forth.ri.client;

import forth.ri.datatypes.Filestruct;
import forth.ri.datatypes.Metadatastruct;
import forth.ri.datatypes.Transactionstruct;
import forth.ri.datatypes.Userstruct;
import forth.ri.log4j.RILogger;
import forth.ri.messages.RIError;
import forth.ri.messages.RIException;
import forth.ri.utils.TemplatesFactory;
import forth.ri.utils.XMLReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.NodeList;

/**
 * After construction an instance holds only the target URL and the template factory, and neither
 * is reassigned, so one driver can issue any number of commands. Each command opens its own HTTP
 * connection.
 */
public class RIServiceDriver {

    /**
     * Set once by the constructor; every request goes to this single endpoint, whatever SoapAction
     * it carries.
     */
    private URL riURL = null;               // the RI service URL to connect with
    /**
     * Source of every SOAP fragment; the body templates are looked up by title, the envelope parts
     * under the "soapStandards" title.
     */
    private TemplatesFactory tf = null;     // the template factory

    /**
     * @param riURLStr RI service URL
     * @throws RIException
     */
    public RIServiceDriver(String riURLStr) throws RIException {
        // Every command later looks its body template up in this factory by tag "soapBODY" and a
        // title, so this resource must hold an entry for each title used in this class.
        this.tf = new TemplatesFactory("forth/ri/templates/RISoapTemplates.xml");
        try {
            // Building a URL only checks its syntax and protocol; nothing is contacted until
            // sendSoapRequest opens a connection, so an unreachable host surfaces only on the
            // first command.
            this.riURL = new URL(riURLStr);
        } catch (MalformedURLException e) {
            // A malformed address is reported as RIError.rcerr050 with the original exception kept
            // as the cause.
            throw new RIException(RIError.rcerr050, e);
        }
    }


    /**
     * the setupConnections() service command
     *
     * @param userId unique identifier of the end-user
     * @return  {AN_SDS_SESSION_HANDLING_THE_ESTABLISHED_CONNECTIONS}
     * @throws RIException
     */
    public String setupConnections(String userId, String pwd, int timeout) throws RIException {
        // prepare the soap request
        String message = this.createBodyMessage("soapBODY", "setupConnections", new String[] {escapeXml(userId), escapeXml(pwd), timeout+""});
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:setupConnections", message);
        // parse and return response
        return (String) this.parseSoapResponse(is);
    }


    /**
     * the ingestData() service command
     *
     * @param sessionId           unique handle of the end-user for the current RI session
     * @param dfstruct            structure describing the data file to ingest
     * @param mdfstruct           structure describing the metadata file to ingest
     * @param rdf                 RDF data describing the metadata of the dataset to ingest
     * @throws RIException
     */
    public void ingestData(String sessionId, Filestruct dfstruct, Filestruct mdfstruct, String rdf ) throws RIException {
        // prepare the soap request
        String message = this.createBodyMessage("soapBODY", "ingestData", new String[] {sessionId, dfstruct.struct2xml(), mdfstruct.struct2xml(), encodeStringToBase64Binary(rdf)});
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:ingestData", message);
        // parse and return response
        this.parseSoapResponse(is);
    }


    /**
     * the ingestMetadata() service command
     *
     * @param sessionId           unique handle of the end-user for the current RI session
     * @param mdfstruct           structure describing the metadata file to ingest
     * @param rdf	        RDF data describing the metadata of the dataset to ingest
     * @throws RIException
     */
    public void ingestMetadata( String sessionId, Filestruct mdfstruct, String rdf ) throws RIException {
        // prepare the soap request
        String message = this.createBodyMessage("soapBODY", "ingestMetadata", new String[] {sessionId, mdfstruct.struct2xml(), encodeStringToBase64Binary(rdf)});
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:ingestMetadata", message);
        // parse and return response
        this.parseSoapResponse(is);
    }

    /**
     * the updateMetadata() service command
     *
     * @param sessionId           unique handle of the end-user for the current RI session
     * @param mdfstructOLD        structure describing the current metadata file
     * @param mdfstructNEW        structure describing the new metadata file
     * @param rdf	        RDF data describing the metadata of the dataset to ingest
     * @throws RIException
     */
    public void updateMetadata( String sessionId, Filestruct mdfstructOLD, Filestruct mdfstructNEW, String rdf ) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {sessionId, 
        									mdfstructOLD.struct2xml(), 
        									mdfstructNEW.struct2xml(), 
        									encodeStringToBase64Binary(rdf)};       
        // The template fills its placeholders by position, so this order must match it: session,
        // old struct XML, new struct XML, then Base64 RDF. Swapping the two struct XML strings
        // would swap old and new on the service side.
        String message = this.createBodyMessage("soapBODY", "updateMetadata", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:updateMetadata", message);
        // parse and return response
        this.parseSoapResponse(is);
    }
    
    /**
     * the ingestAreaFile() service command
     *
     * @param sessionId           unique handle of the end-user for the current RI session
     * @param afstruct            structure describing the area file to ingest
     * @param dfileId             URI of the data file the area file refers to
     * @param content             content of the area file
     * @throws RIException
     */
    public void ingestAreaFile( String sessionId, Filestruct afstruct, URI dfileId, String content ) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {sessionId, afstruct.struct2xml(), dfileId+"", encodeStringToBase64Binary(content)};       
        // The URI is turned into text by concatenation, so a null dfileId is sent as the four
        // letters "null" rather than failing here. The area file content travels Base64 encoded,
        // the same way the RDF does in the ingest commands.
        String message = this.createBodyMessage("soapBODY", "ingestAreaFile", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:ingestAreaFile", message);
        // parse and return response
        this.parseSoapResponse(is);
    }
    
    /**
     * the deleteAreaFile() service command
     *
     * @param sessionId           unique handle of the end-user for the current RI session
     * @param Id                 URI indicating the file
     * @throws RIException
     */
    public void deleteAreaFile( String sessionId, URI Id) throws RIException {
        // prepare the soap request
        String message = this.createBodyMessage("soapBODY", "deleteAreaFile", new String[] {sessionId, Id+""});
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:deleteAreaFile", message);
        // parse and return response
        this.parseSoapResponse(is);      
    }

    
    
    /**
     * the findUsersByString(sessionId, String) service command
     *
     * @param sessionId           unique handle of the end-user for the current SDS session
     * @param str                 search string
     * @throws RIException
     */
    public Userstruct[] findUsersByString(String sessionId, String str) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {sessionId, escapeXml(str+"")};       
        // The concatenation turns a null search string into "null" before escaping, so escapeXml's
        // null branch is never reached from here. The parsed result is cast to Userstruct[], which
        // matches the array branch of parseSoapResponse.
        String message = this.createBodyMessage("soapBODY", "findUsersByString", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:findUsersByString", message);
        // parse and return response
        return (Userstruct[]) this.parseSoapResponse(is);
    }
    
    /**
     * the getUserBySession(sessionId) service command
     *
     * @param sessionId     unique handle of the end-user for the current SDS session
     * @return              the user requested
     * @throws RIException
     */
    public Userstruct getUserBySession(String sessionId) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {sessionId};       
        // The response must carry a resultType equal to the Userstruct class name. An empty result
        // element leaves the return value null instead of an empty user.
        String message = this.createBodyMessage("soapBODY", "getUserBySession", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:getUserBySession", message);
        // parse and return response
        return (Userstruct) this.parseSoapResponse(is);
    }
    

    /**
     * the retrieveFilestructById(sessionId, Id) service command
     *
     * @param sessionId     unique handle of the end-user for the current RI session
     * @param Id            unique identifier of a file
     * @return              the filestruct bearing the Id
     * @throws RIException
     */
    public Filestruct retrieveFilestructById(String sessionId, URI Id) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {"retrieveFilestructById", sessionId, Id+"", "retrieveFilestructById"};       
        // Several retrieve commands share the "retrieveFilestruct" template. Each passes its own
        // operation name as the first and the last argument around the session id and URI, while
        // the SoapAction header still names the specific operation.
        String message = this.createBodyMessage("soapBODY", "retrieveFilestruct", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:retrieveFilestructById", message);
        // parse and return response
        return (Filestruct) this.parseSoapResponse(is);
    }

    
    /**
     * the retrieveDataFileByMetadataFileId(sessionId, Id) service command
     *
     * @param sessionId     unique handle of the end-user for the current RI session
     * @param Id            unique identifier of a file
     * @return              the filestruct bearing the Id
     * @throws RIException
     */
    public Filestruct retrieveDataFileByMetadataFileId(String sessionId, URI Id) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {"retrieveDataFileByMetadataFileId", sessionId, Id+"", "retrieveDataFileByMetadataFileId"};       
        // Same shared template as retrieveFilestructById; only the operation name at both ends and
        // the SoapAction differ.
        String message = this.createBodyMessage("soapBODY", "retrieveFilestruct", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:retrieveDataFileByMetadataFileId", message);
        // parse and return response
        return (Filestruct) this.parseSoapResponse(is);
    }

    
    /**
     * the retrieveMetadataFileByDataFileId(sessionId, Id) service command
     *
     * @param sessionId     unique handle of the end-user for the current RI session
     * @param Id            unique identifier of a file
     * @return              the filestruct bearing the Id
     * @throws RIException
     */
    public Filestruct retrieveMetadataFileByDataFileId(String sessionId, URI Id) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {"retrieveMetadataFileByDataFileId", sessionId, Id+"", "retrieveMetadataFileByDataFileId"};       
        // Shared "retrieveFilestruct" template again, here with the metadata-to-data direction
        // reversed: the Id given is a data file's and the answer describes its metadata file.
        String message = this.createBodyMessage("soapBODY", "retrieveFilestruct", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:retrieveMetadataFileByDataFileId", message);
        // parse and return response
        return (Filestruct) this.parseSoapResponse(is);
    }
    
    /**
     * the retrieveLastMetadataVersions(sessionId, Id, limit) service command retrieves the last i=limit versions of a metadata descriptor file
     *
     * @param sessionId     unique handle of the end-user for the current RI session
     * @param Id            unique identifier of a metadata file
     * @param limit         number of versions to retrieve
     * @return              array of  metadata structs
     * @throws RIException
     */
    public Metadatastruct[] retrieveLastMetadataVersions(String sessionId, URI Id, int limit) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {sessionId, Id+"", limit+""};       
        // The limit is sent as its decimal text, so 5 becomes "5", and any range is left to the
        // service. The answer is parsed by the Metadatastruct[] branch, which sizes the array from
        // the number of returned structs, not from limit.
        String message = this.createBodyMessage("soapBODY", "retrieveLastMetadataVersions", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:retrieveLastMetadataVersions", message);
        // parse and return response
        return (Metadatastruct[]) this.parseSoapResponse(is);
    }

    
    /**
     * the retrieveDataFilesByAreaId(sessionId, Id) service command
     *
     * @param sessionId     unique handle of the end-user for the current RI session
     * @param Id            unique identifier of a file
     * @return              the filestructs found
     * @throws RIException
     */
    public Filestruct[] retrieveDataFilesByAreaId(String sessionId, URI Id) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {"retrieveDataFilesByAreaId", sessionId, Id+"", "retrieveDataFilesByAreaId"};       
        // The answer is cast to Filestruct[], so the service must report the array class name as
        // resultType. A struct that comes back alone would not match this cast.
        String message = this.createBodyMessage("soapBODY", "retrieveFilestruct", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:retrieveDataFilesByAreaId", message);
        // parse and return response
        return (Filestruct[]) this.parseSoapResponse(is);
    }
    
    /**
     * the retrieveDataFileByAreaFileId(sessionId, Id) service command
     *
     * @param sessionId     unique handle of the end-user for the current RI session
     * @param Id            unique identifier of a file
     * @return              the filestruct bearing the Id
     * @throws RIException
     */
    public Filestruct retrieveDataFileByAreaFileId(String sessionId, URI Id) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {"retrieveDataFileByAreaFileId", sessionId, Id+"", "retrieveDataFileByAreaFileId"};       
        // Unlike its neighbours this lookup expects a single Filestruct, so the response goes
        // through the single-struct branch of parseSoapResponse.
        String message = this.createBodyMessage("soapBODY", "retrieveFilestruct", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:retrieveDataFileByAreaFileId", message);
        // parse and return response
        return (Filestruct) this.parseSoapResponse(is);
    }
    
    /**
     * the retrieveAreaFilesByAreaId(sessionId, Id) service command
     *
     * @param sessionId     unique handle of the end-user for the current RI session
     * @param Id            unique identifier of a file
     * @return              the filestructs found
     * @throws RIException
     */
    public Filestruct[] retrieveAreaFilesByAreaId(String sessionId, URI Id) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {"retrieveAreaFilesByAreaId", sessionId, Id+"", "retrieveAreaFilesByAreaId"};       
        // Shared template with the operation name repeated at both ends; the response must be an
        // array of Filestruct.
        String message = this.createBodyMessage("soapBODY", "retrieveFilestruct", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:retrieveAreaFilesByAreaId", message);
        // parse and return response
        return (Filestruct[]) this.parseSoapResponse(is);
    }
    
    
    /**
     * the retrieveAreaFilesByDataId(sessionId, Id) service command
     *
     * @param sessionId     unique handle of the end-user for the current RI session
     * @param Id            unique identifier of a file
     * @return              the filestructs found
     * @throws RIException
     */
    public Filestruct[] retrieveAreaFilesByDataId(String sessionId, URI Id) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {"retrieveAreaFilesByDataId", sessionId, Id+"", "retrieveAreaFilesByDataId"};       
        // Same pattern as retrieveAreaFilesByAreaId, keyed by a data file's URI instead of an
        // area's.
        String message = this.createBodyMessage("soapBODY", "retrieveFilestruct", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:retrieveAreaFilesByDataId", message);
        // parse and return response
        return (Filestruct[]) this.parseSoapResponse(is);
    }
    
    
    
    /**
     * the retrieveFilesByStatus() service command
     *
     * @param sessionId           unique handle of the end-user for the current SDS session
     * @param fs                  the file status to look for
     * @param userId              optional unique identifier of the end-user
     * @throws RIException 
     */
    public Filestruct[] retrieveFilesByStatus( String sessionId, Filestruct.Filestatus fs, URI... userId) throws RIException {
        // The user argument is optional, and an absent user is sent as an empty string rather than
        // left out, so the template always gets three arguments.
        String user="";
        // Only the first URI is used and any others are ignored. A null array and an empty array
        // both leave user as "".
        if(userId!=null) if(userId.length>0)  user = userId[0]+""; 
        // prepare the soap request
        String[] stringArgs = new String[] {sessionId, fs.ordinal() + "", user};       
        // The status is sent as the enum's ordinal, so reordering or inserting
        // Filestruct.Filestatus constants changes the number the service receives. For example,
        // the third constant is always sent as "2".
        String message = this.createBodyMessage("soapBODY", "retrieveFilesByStatus",stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:retrieveFilesByStatus", message);
        // parse and return response
        return (Filestruct[]) this.parseSoapResponse(is);
    }    
    

    /**
     * the updateData() service command
     *
     * @param sessionId           unique handle of the end-user for the current RI session
     * @param fstruct             structure carrying the fileId and the attributes to update
     * @throws RIException
     */
    public void updateData( String sessionId, Filestruct fstruct ) throws RIException {
        // Builds an XML fragment holding only the attributes that are set, so the service sees
        // which fields to change.
        String str = "";
        // A fileId is required to name the target, so a null one fails with rcerr069 before any
        // request is built or sent.
        if (fstruct.getfileId() == null) {
            throw new RIException(RIError.rcerr069);
        } else  str += "<xsd:fileId>" + escapeXml(String.valueOf(fstruct.getfileId())) + "</xsd:fileId>\n";
        // Each string-valued field is included only when non-null and is XML-escaped, so a
        // filename such as a&b is sent as a&amp;b.
        if (fstruct.getlocation() != null)      str += "<xsd:location>" + escapeXml(String.valueOf(fstruct.getlocation())) + "</xsd:location>\n";
        if (fstruct.gethost() != null)          str += "<xsd:host>" + escapeXml(String.valueOf(fstruct.gethost())) + "</xsd:host>\n";
        if (fstruct.getsource() != null)        str += "<xsd:source>" + escapeXml(String.valueOf(fstruct.getsource())) + "</xsd:source>\n";
        if (fstruct.getfilename() != null)      str += "<xsd:filename>" + escapeXml(String.valueOf(fstruct.getfilename())) + "</xsd:filename>\n";
        if (fstruct.getmimetypeuri() != null)   str += "<xsd:mimetypeuri>" + escapeXml(String.valueOf(fstruct.getmimetypeuri())) + "</xsd:mimetypeuri>\n";
        // Numeric fields have no null, so zero is treated as unset. For example, a struct with
        // fileId set, size 1024 and every other field empty or zero yields just a fileId element
        // and a size element of 1024.
        if(fstruct.getchecksum()>0)             str += "<xsd:checksum>" + fstruct.getchecksum() + "</xsd:checksum>\n";
        if(fstruct.getsize()>0)                 str += "<xsd:size>" + fstruct.getsize() + "</xsd:size>\n";
        // A filestatus of 0 is omitted like the other numeric fields, so this method cannot set a
        // file's status to 0.
        if (fstruct.getfilestatus()>0)          str += "<xsd:filestatus>" + fstruct.getfilestatus() + "</xsd:filestatus>\n";
        // prepare the soap request
        String[] stringArgs = new String[] {sessionId,  str};       
        // Logs the built fragment at DEBUG level before it is wrapped in the template.
        RILogger.logText("str========"+str, "DEBUG");
        // The fragment is one template argument after the session id. The response is not passed
        // to parseSoapResponse, so only transport failures surface as exceptions here.
        String message = this.createBodyMessage("soapBODY", "updateData", stringArgs);
        // send request; the response is not parsed, only closed
        this.sendSoapRequestUnparsed("urn:", message);
    }        
    
    /**
     * the URIsInUseInOR() service command
     *
     * @param sessionId    unique handle of the end-user for the current RI session
     * @param Id           the URI to check
     * @throws RIException
     */
    public boolean URIsInUseInOR( String sessionId, URI Id) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {sessionId, Id+""};             
        // The service answers with a string result. Boolean.parseBoolean yields true only for
        // "true" in any letter case; anything else, including null, gives false.
        String message = this.createBodyMessage("soapBODY", "URIsInUseInOR", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:URIsInUseInOR", message);
        // parse and return response
        return Boolean.parseBoolean((String) this.parseSoapResponse(is));
    }

    /**
     * the touchSession() service command
     *
     * @param sessionId           unique handle of the end-user for the current RI session
     * @throws RIException
     */
    public void touchSession(String sessionId) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[] {sessionId};     
        // The returned stream is not parsed, so a failure outcome reported by the service does not
        // raise an exception here; only connection or HTTP errors do.
        String message = this.createBodyMessage("soapBODY", "touchSession", stringArgs);
        // send request and close the response
        this.sendSoapRequestUnparsed("urn:touchSession", message);
        
    }
    

    /**
     * starts a new user transaction 
     *
     * @param sessionId         unique handle for the end-user
     * @param transactionName   optional name
     * @return          the identifier of the new transaction
     * @throws RIException
     */
    public URI startUserTransaction(String sessionId, String transactionName) throws RIException {
        // prepare the soap request
        String[] stringArgs = null;
        // A null name and an empty name both send "" so the service applies its default name. A
        // supplied name is escaped because it is free text.
        if (transactionName != null && transactionName.length() > 0)        // custom user-specific name
            stringArgs = new String[]{sessionId, escapeXml(transactionName)};
        else        // default name
            stringArgs = new String[]{sessionId, ""};
        String message = this.createBodyMessage("soapBODY", "startUserTransaction", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:startUserTransaction", message);
        // parse and return response
        return (URI) this.parseSoapResponse(is);
    }

    /**
     * Sets an already started transaction object to be the current one for a user
     *
     * @param sessionId         unique handle of the end-user for the current RI session
     * @param transactionId     unique transaction identifier
     * @throws RIException
     */
    public void setCurrentUserTransaction(String sessionId, URI transactionId) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[]{sessionId, transactionId+""};
        // No response parsing follows, so, as with touchSession, only transport errors are
        // reported to the caller.
        String message = this.createBodyMessage("soapBODY", "setCurrentUserTransaction", stringArgs);
        // send request and close the response
        this.sendSoapRequestUnparsed("urn:setCurrentUserTransaction", message);
    }


    /**
     * returns the transaction that has been set as the current one for this user
     *
     * @param sessionId         unique handle of the end-user for the current RI session
     * @return          the transaction object
     * @throws RIException
     */
    public Transactionstruct getCurrentUserTransaction(String sessionId) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[]{sessionId};
        // When the service returns an empty result, the Transactionstruct branch leaves the value
        // null, and this method returns null rather than throwing.
        String message = this.createBodyMessage("soapBODY", "getCurrentUserTransaction", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:getCurrentUserTransaction", message);
        // parse and return response
        return (Transactionstruct) this.parseSoapResponse(is);
    }

    

    /**
     * retrieves the user's open transactions
     *
     * @param sessionId         unique handle of the end-user for the current RI session
     * @return          the user's open transactions
     * @throws RIException
     */
    public Transactionstruct[] retrieveUserOpenTransactions(String sessionId) throws RIException {
        // prepare the soap request
        String[] stringArgs = new String[]{sessionId};
        // The answer goes through the Transactionstruct[] branch, whose length comes from counting
        // the returned xsd:Transactionstruct elements.
        String message = this.createBodyMessage("soapBODY", "retrieveUserOpenTransactions", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:retrieveUserOpenTransactions", message);
        // parse and return response
        return (Transactionstruct[]) this.parseSoapResponse(is);
    }


    /**
     * commits the changes that have been made in a transaction to RI
     *
     * @param sessionId         unique handle of the end-user for the current RI session
     * @param transactionId     unique transaction identifier
     * @throws RIException
     */
    public void commitUserTransaction(String sessionId,  URI transactionId) throws RIException {
        // Commit and rollback share the "endUserTransaction" template; the operation name is
        // passed first and last to tell them apart, alongside the SoapAction header.
        String[] stringArgs = new String[]{"commitUserTransaction", sessionId, transactionId+"", "commitUserTransaction"};
        // prepare the soap request
        String message = this.createBodyMessage("soapBODY", "endUserTransaction", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:commitUserTransaction", message);
        // parse and return response
        this.parseSoapResponse(is);
    }


    /**
     * aborts the changes done in a transaction
     *
     * @param sessionId         unique handle of the end-user for the current RI session
     * @param transactionId     unique transaction identifier
     * @throws RIException
     */
    public void rollbackUserTransaction(String sessionId, URI transactionId) throws RIException {
        // Identical to the commit call except for the operation name and SoapAction, so both must
        // change together if one is renamed.
        String[] stringArgs = new String[]{"rollbackUserTransaction", sessionId, transactionId+"", "rollbackUserTransaction"};
        // prepare the soap request
        String message = this.createBodyMessage("soapBODY", "endUserTransaction", stringArgs);
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:rollbackUserTransaction", message);
        // parse and return response
        this.parseSoapResponse(is);
    }


    /**
     * the logout() service command
     *
     * @param sessionId         unique handle of end-user for the current RI session
     * @throws RIException
     */
    public void logout(String sessionId) throws RIException {
        // prepare the soap request
        String message = this.createBodyMessage("soapBODY", "logout", new String[] {sessionId});
        // send request and retrieve response
        InputStream is = this.sendSoapRequest("urn:logout", message);
        // parse and return response
        this.parseSoapResponse(is);
    }


    /**
     * sends a SOAP request whose response is not parsed; the response is closed, and a failure to
     * close it is logged
     */
    private void sendSoapRequestUnparsed(String soapAction, String message) throws RIException {
        try {
            this.sendSoapRequest(soapAction, message).close();
        } catch (IOException e) {
            RILogger.logException(e);
        }
    }

    /**
     * sends a SOAP request to RI service and returns the resulting
     * response from the service in SOAP+XML format
     *
     * @param soapAction    the SOAP action
     * @param message       the SOAP request
     * @throws RIException
     */
    public InputStream sendSoapRequest(String soapAction, String message) throws RIException {
        // Returns the raw response stream; the caller owns it and normally hands it straight to
        // parseSoapResponse.
        InputStream retval = null;
        try {
            // Casting to HttpURLConnection assumes an http or https URL. With another scheme the
            // cast fails inside the try and is reported as rcerr051 like any other send failure.
            HttpURLConnection conn = (HttpURLConnection) this.riURL.openConnection();
            conn.setRequestProperty("Content-Length", String.valueOf(message.length()));
            // The service receives the request as plain XML text under this content type.
            conn.setRequestProperty("Content-Type", "text/xml");
            // Asks for the connection to be closed after this single exchange; every command opens
            // a fresh connection through openConnection.
            conn.setRequestProperty("Connection", "Close");
            // The action header carries the operation name, for example "urn:logout", in addition
            // to the body template.
            conn.setRequestProperty("SoapAction", soapAction);
            // Enabling output makes HttpURLConnection send the request as a POST, which carries
            // the envelope as the request body.
            conn.setDoOutput(true);

            // append SOAP envelope
            String soapMessage = createSoapMessage(message);
            // the login request carries the password, so it is not logged
            if (!"urn:setupConnections".equals(soapAction)) {
                // Every envelope except the login one is logged in full at DEBUG level.
                RILogger.logText("final soapMessage======\n"+soapMessage, "DEBUG");
            }
            // write request message
            PrintWriter pw = new PrintWriter(conn.getOutputStream());
            // PrintWriter buffers the text and encodes it with the platform default charset.
            pw.write(soapMessage);
            // The flush must come before getInputStream, otherwise buffered envelope text would
            // not be sent.
            pw.flush();

            // read response message
            retval = conn.getInputStream();
        } catch (Exception e) {
            // Every failure here is reported as rcerr051 with the cause kept: bad scheme, connect
            // error, write error or HTTP error status.
            throw new RIException(RIError.rcerr051, e);
        }

        // Never null on normal return, since any failure to obtain the stream throws instead.
        return retval;
    }


    /**
     * parses SOAP+XML response from the service
     *
     * @param is    InputStream derived from sending request to RI service
     * @return      parsed response
     * @throws RIException
     */
    public Object parseSoapResponse(InputStream is) throws RIException {
        // Starts as null, so a response whose type matches none of the branches below returns
        // null.
        Object retval = null;
        // Zero means success. It stays zero when no branch runs, so an unrecognised response type
        // is not treated as a failure.
        int code = 0;
        // The default message is never used for an exception, because an exception requires a
        // positive code, which every branch reads together with its message.
        String msg = "OK";

        XMLReader r = null;
        try {
            // A stream that cannot be parsed as XML is reported as rierr324.
            r = new XMLReader(is);
        } catch (Exception e) {
            throw new RIException(RIError.rierr324, e);
        }

        // The type attribute of the return element selects how the rest of the document is read,
        // using endsWith so any prefix or namespace before the type name is accepted.
        String responseType = r.getADocNodeTextByXPath("//return/@type");

        // These three wrapper types carry the result as plain text and nest code and message under
        // serviceOutcome. An int or boolean result is returned as its text, for example "true",
        // which callers convert themselves.
        if (responseType.endsWith("ServiceOutcomeAndString") || responseType.endsWith("ServiceOutcomeAndBoolean") || responseType.endsWith("ServiceOutcomeAndInt")) {
            String result = r.getADocNodeTextByXPath("//return/result");
            // The outcome code is read as decimal text, so "0" means success and, for example, "3"
            // leads to the exception at the end.
            code = Integer.parseInt(r.getADocNodeTextByXPath("//return/serviceOutcome/code"));
            msg = r.getADocNodeTextByXPath("//return/serviceOutcome/message");
            retval = result;
        } else if (responseType.endsWith("ServiceOutcome")) {
            
            String result = null;
            // The child elements of result, used by the single-struct branches to rebuild a flat
            // XML string.
            NodeList resultFields = r.getADocNodeListByXPath("//return/result/*");
            String resultType = r.getADocNodeTextByXPath("//return/resultType");
            // resultType is compared with Java class names. For a single struct that is the plain
            // name, for example forth.ri.datatypes.Filestruct; for arrays, Java's getName gives
            // the form starting with "[L" and ending with ";", so the service must send exactly
            // these strings.
            if (resultType.equals(Filestruct.class.getName())) {
                // Starting result as "" only when there are children keeps it null for an empty
                // result element.
                int n = resultFields.getLength();
                if (n > 0) {
                    result = "";
                }
                // XPath positions start at 1 while NodeList indexes start at 0, so child i of the
                // XPath is item i - 1.
                for (int i = 1; i <= n; i++) {
                    String tag = resultFields.item(i - 1).getNodeName();
                    // Each child is copied as its tag name and text. Children fileId and size, for
                    // example, become "<fileId>…</fileId>\n<size>…</size>\n".
                    result += "<" + tag + ">" + r.getADocNodeTextByXPath("//return/result/*[" + i + "]") + "</" + tag + ">\n";
                }
                // The rebuilt fragment is wrapped in a Filestruct root so that
                // Filestruct.xml2struct can read it.
                retval = Filestruct.xml2struct("<Filestruct>\n" + result + "\n</Filestruct>");
            } else if (resultType.equals(Filestruct[].class.getName())) {
                // For arrays, the content of result is wrapped in a single result root and parsed
                // as a second document, so each struct can be addressed by position.
                result = "<result>" + r.getADocNodeTextByXPath("//return/result") + "</result>";
                XMLReader r2 = null;
                try {
                    // A second parse failure is reported with the same rierr324 code as the first.
                    r2 = new XMLReader(result);
                } catch (Exception e) {
                    throw new RIException(RIError.rierr324, e);
                }
                // The array length comes from the prefixed element name, while the lookups below
                // address the structs as Filestruct by XPath position.
                int n = r2.getElementsByTagName("xsd:Filestruct").getLength();
                Filestruct[] filestructArray = new Filestruct[n];
                for (int i = 1; i <= n; i++) {
                    result = "";
                    // Lists the fields of the i-th struct. Its length sets how many fields are
                    // copied.
                    NodeList structFields = r2.getADocNodeListByXPath("//result/Filestruct[" + i + "]/*");
                    int m = structFields.getLength();
                    for (int j = 1; j <= m; j++) {
                        String tag = structFields.item(j - 1).getNodeName();
                        // For example, i = 2 and j = 1 selects the first field of the second
                        // Filestruct.
                        result += "<" + tag + ">" + r2.getADocNodeTextByXPath("//Filestruct[" + i + "]/*[" + j + "]") + "</" + tag + ">\n";
                    }
                    // result is reset for each struct, so every array entry is built only from its
                    // own fields.
                    filestructArray[i - 1] = Filestruct.xml2struct("<Filestruct>" + result + "</Filestruct>");
                }
                retval = filestructArray;
            } else if (resultType.equals(Metadatastruct[].class.getName())) {
                // Same two-document approach as the Filestruct array, applied to metadata version
                // records.
                result = "<result>" + r.getADocNodeTextByXPath("//return/result") + "</result>";
                XMLReader r2 = null;
                try {
                    r2 = new XMLReader(result);
                } catch (Exception e) {
                    throw new RIException(RIError.rierr324, e);
                }
                // The array length is the number of xsd:Metadatastruct elements, so zero matches
                // gives an empty array, not null.
                int n = r2.getElementsByTagName("xsd:Metadatastruct").getLength();
                Metadatastruct[] metadatastructArray = new Metadatastruct[n];
                for (int i = 1; i <= n; i++) {
                    result = "";
                    NodeList structFields = r2.getADocNodeListByXPath("//result/Metadatastruct[" + i + "]/*");
                    int m = structFields.getLength();
                    for (int j = 1; j <= m; j++) {
                        String tag = structFields.item(j - 1).getNodeName();
                        // Copies the j-th field of the i-th record as tag plus text, in document
                        // order.
                        result += "<" + tag + ">" + r2.getADocNodeTextByXPath("//Metadatastruct[" + i + "]/*[" + j + "]") + "</" + tag + ">\n";
                    }
                    // Each record is read on its own by Metadatastruct.xml2struct.
                    metadatastructArray[i - 1] = Metadatastruct.xml2struct("<Metadatastruct>" + result + "</Metadatastruct>");
                }
                retval = metadatastructArray;
            } else if (resultType.equals(Transactionstruct.class.getName())) {
                // A single transaction is rebuilt from the children of result, the same way as a
                // single Filestruct.
                int n = resultFields.getLength();
                if (n > 0) {
                    result = "";
                }
                for (int i = 1; i <= n; i++) {
                    String tag = resultFields.item(i - 1).getNodeName();
                    result += "<" + tag + ">" + r.getADocNodeTextByXPath("//return/result/*[" + i + "]") + "</" + tag + ">\n";
                }
                // Unlike the Filestruct branch, an empty result leaves retval null instead of
                // calling xml2struct with no fields.
                if (result != null && result.length() > 0) {
                    retval = Transactionstruct.xml2struct("<Transactionstruct>\n" + result + "\n</Transactionstruct>");
                }
            } else if (resultType.equals(Transactionstruct[].class.getName())) {
                // Multiple transactions are read by re-parsing the content of result, like the
                // other array branches.
                result = "<result>" + r.getADocNodeTextByXPath("//return/result") + "</result>";
                XMLReader r2 = null;
                try {
                    r2 = new XMLReader(result);
                } catch (Exception e) {
                    throw new RIException(RIError.rierr324, e);
                }
                // The array size comes from the count of the prefixed xsd:Transactionstruct tag.
                int n = r2.getElementsByTagName("xsd:Transactionstruct").getLength();
                Transactionstruct[] transtructArray = new Transactionstruct[n];
                for (int i = 1; i <= n; i++) {
                    result = "";
                    NodeList structFields = r2.getADocNodeListByXPath("//result/Transactionstruct[" + i + "]/*");
                    int m = structFields.getLength();
                    for (int j = 1; j <= m; j++) {
                        String tag = structFields.item(j - 1).getNodeName();
                        // Field j of transaction i is copied as tag and text into that
                        // transaction's own fragment.
                        result += "<" + tag + ">" + r2.getADocNodeTextByXPath("//Transactionstruct[" + i + "]/*[" + j + "]") + "</" + tag + ">\n";
                    }
                    // result was reset at the start of this iteration, so fields never leak from
                    // one transaction into the next.
                    transtructArray[i - 1] = Transactionstruct.xml2struct("<Transactionstruct>" + result + "</Transactionstruct>");
                }
                retval = transtructArray;
            } else if (resultType.equals(Userstruct.class.getName())) {
                // A single user is rebuilt field by field from the children of result.
                int n = resultFields.getLength();
                if (n > 0) {
                    result = "";
                }
                for (int i = 1; i <= n; i++) {
                    String tag = resultFields.item(i - 1).getNodeName();
                    result += "<" + tag + ">" + r.getADocNodeTextByXPath("//return/result/*[" + i + "]") + "</" + tag + ">\n";
                }
                // An empty result leaves the value null, so getUserBySession returns null rather
                // than an empty Userstruct.
                if (result != null && result.length() > 0) {
                    retval = Userstruct.xml2struct("<Userstruct>\n" + result + "\n</Userstruct>");
                }
            } else if (resultType.equals(Userstruct[].class.getName())) {
                // Several users are read by wrapping the content of result and parsing it again.
                result = "<result>" + r.getADocNodeTextByXPath("//return/result") + "</result>";
                XMLReader r2 = null;
                try {
                    r2 = new XMLReader(result);
                } catch (Exception e) {
                    throw new RIException(RIError.rierr324, e);
                }
                // Counts xsd:Userstruct elements to size the array; findUsersByString gets an
                // empty array when none match.
                int n = r2.getElementsByTagName("xsd:Userstruct").getLength();
                Userstruct[] userArray = new Userstruct[n];
                for (int i = 1; i <= n; i++) {
                    result = "";
                    NodeList structFields = r2.getADocNodeListByXPath("//result/Userstruct[" + i + "]/*");
                    int m = structFields.getLength();
                    for (int j = 1; j <= m; j++) {
                        String tag = structFields.item(j - 1).getNodeName();
                        // Each field of user i is rebuilt as tag and text.
                        result += "<" + tag + ">" + r2.getADocNodeTextByXPath("//Userstruct[" + i + "]/*[" + j + "]") + "</" + tag + ">\n";
                    }
                    // Each user fragment is converted separately by Userstruct.xml2struct.
                    userArray[i - 1] = Userstruct.xml2struct("<Userstruct>" + result + "</Userstruct>");
                }
                retval = userArray;
            } else if (resultType.equals(URI.class.getName())) {
                // retrieve URI as returned
                result = r.getADocNodeTextByXPath("//return/result/scheme");
                // The URI is rebuilt from two parts joined by a colon. For example, scheme "urn"
                // and part "a:b" give "urn:a:b", so any fragment sent separately is not included.
                result += ":" + r.getADocNodeTextByXPath("//return/result/schemeSpecificPart");
                try {
                    // The joined text must form a valid URI; otherwise rierr322 is thrown.
                    retval = new URI(result);
                } catch (URISyntaxException e) {
                    throw new RIException(RIError.rierr322);
                }
            } else {
                // retrieve the body of the response
                result = r.getADocNodeTextByXPath("//return/result");
                // Any other resultType is returned as the plain text of result, for example the
                // string answers of setupConnections.
                retval = result;
            }
            // retrieve the code of the outcome
            code = Integer.parseInt(r.getADocNodeTextByXPath("//return/code"));
            // retrieve the message of the outcome
            msg = r.getADocNodeTextByXPath("//return/message");
        } else if (responseType.endsWith("Graph")) {
            // Each quads element of the graph becomes one quad element in the returned string.
            int n = r.getADocNodeListByXPath("//return/quads").getLength();
            String result = null;
            if (n > 0) {
                result = "";
            }
            for (int i = 1; i <= n; i++) {
                // The three parts are written in object, predicate, subject order, each wrapped in
                // its own element.
                String object = "<object>" + r.getADocNodeTextByXPath("//return/quads[" + i + "]/object") + "</object>";
                String predicate = "<predicate>" + r.getADocNodeTextByXPath("//return/quads[" + i + "]/predicate") + "</predicate>";
                String subject = "<subject>" + r.getADocNodeTextByXPath("//return/quads[" + i + "]/subject") + "</subject>";
                // Every quad ends with an empty context element, so all quads share the same
                // four-child layout.
                result += "<quad>\n" + object + "\n" + predicate + "\n" + subject +
                        "\n" + "<context/>\n" + "</quad>\n";
            }
            // The graph is returned as an XML string, not parsed further.
            retval = "<quads>\n" + result + "\n</quads>";
            // Graph responses keep their outcome under serviceOutcome, like the String, Boolean
            // and Int wrapper types.
            code = Integer.parseInt(r.getADocNodeTextByXPath("//return/serviceOutcome/code"));
            msg = r.getADocNodeTextByXPath("//return/serviceOutcome/message");
        }

        // Only positive codes count as failures; zero and negative codes return the parsed value.
        if (code > 0) { // there is service failure
            // The service's own message becomes the exception text, and the value already built is
            // dropped.
            throw new RIException(msg);
        }

        // The caller casts this to the type it expects, so the resultType the service sends must
        // match that cast.
        return retval;
    }






    /**
     * Wraps a filled body in the envelope; it runs once per request inside sendSoapRequest, so
     * header and footer are looked up each time.
     */
    private String createSoapMessage(String bodymessage) {
        String header = this.tf.retrieveTemplateItem("soapHEADER", "soapStandards", null,  null, null);
        String footer = this.tf.retrieveTemplateItem("soapFOOTER", "soapStandards", null,  null, null);
        // Plain concatenation: the body sits between header and footer with nothing added.
        return (header + bodymessage + footer);
    }

    /**
     * args fill the template's placeholders in order; the two trailing nulls are passed the same
     * way for every command.
     */
    private String createBodyMessage(String templateInternalTag, String templateTitle,  String[] args) {
        String body  = this.tf.retrieveTemplateItem(templateInternalTag, templateTitle, args, null,  null);
        return body;
    }

    /**
     * Escapes the five XML special characters so free text can sit inside an element. For example,
     * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; null gives null.
     */
    private String escapeXml(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        // Characters other than these five are copied unchanged, so the result is never shorter
        // than the input.
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }



        /**
     * encodes the UTF-8 bytes of the incoming string based on the Base64 encoding scheme
     *
     * @param str input string
     * @return the base64 encoded string
     */
    private String encodeStringToBase64Binary(String str) throws RIException {
        // Used for RDF and area file content so arbitrary text travels as ASCII inside the XML
        // body.
        String encodedString = null;
        try {
            // Encodes the characters as UTF-8 first, so the service must decode the bytes as
            // UTF-8.
            byte[] bytes = str.getBytes("utf-8");
            // Base64 of the bytes without line breaks; for example, "RDF" becomes "UkRG".
            byte[] encoded = Base64.encodeBase64(bytes);
            // Base64 output is plain ASCII, so decoding it with the default charset gives the same
            // text.
            encodedString = new String(encoded);
        } catch (UnsupportedEncodingException e) {
            // A missing UTF-8 charset would be reported as rierr320; every Java platform is
            // required to provide it.
            throw new RIException(RIError.rierr320, e);
        }
        return encodedString;
    }




        /**
         * Reads the whole stream line by line, closes it and prints it to standard output. The
         * stream is consumed, so it can no longer be passed to parseSoapResponse.
         */
        private void debugInputStream(InputStream is) {

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader in = new BufferedReader(isr);           
            String inputLine;
            String response = "";
            try {
                while ((inputLine = in.readLine()) != null) {
                    // Every line ends with "\n" regardless of the original line endings.
                    response += inputLine + "\n";
                }
                in.close();
            } catch (IOException e) {
                // A read failure prints its stack trace and still prints whatever was read up to
                // then.
                e.printStackTrace();
            }


            System.out.println(response);



        }


}
