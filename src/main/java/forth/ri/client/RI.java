/*
 * Client-side facade that signs in to a remote RI web service, obtains a session and service
 * settings, and then routes data, metadata and area-file ingestion, lookups, transactions and
 * SPARQL queries to that service or to an MR query driver. The constructor must succeed first,
 * because every other call uses the session id and the static drivers and FTP settings it fills
 * in. Ingest calls derive a remote path from the file id and the day, record the file as
 * INCOMPLETE or COMPLETE, send its metadata text, and then, when FTP mode is on, upload the bytes
 * to the FTP server synchronously or on a worker thread. After an upload, synchronous or
 * asynchronous, whose remote size matches, the file's status is set to COMPLETE. Image datasets
 * also get four GIF thumbnails, each uploaded by its own thread into a "thumbs" folder beside the
 * file.
 */
package forth.ri.client;

import forth.ri.datatypes.Filestruct;
import forth.ri.datatypes.Metadatastruct;
import forth.ri.datatypes.PendingFile;
import forth.ri.datatypes.Transactionstruct;
import forth.ri.datatypes.URL;
import forth.ri.datatypes.Userstruct;
import forth.ri.filetransfer.ftpClient;
import forth.ri.log4j.RILogger;
import forth.ri.messages.RIError;
import forth.ri.messages.RIException;
import forth.ri.messages.RIInfo;
import forth.ri.mr.MRServiceDriver;
import forth.ri.utils.ImageMaker;
import forth.ri.utils.TemplatesFactory;
import forth.ri.utils.XMLReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * RI Client-facing API
 *
 */
public class RI {

    /**
     * Static, so every RI instance shares one service driver, and constructing a new RI replaces
     * it for all existing instances.
     */
    private static RIServiceDriver ri;
    /**
     * Static MR driver, created from the MRServiceURL the RI service returns at connect time; the
     * query methods and the MR wake-up thread use it.
     */
    private static MRServiceDriver mr;
    /**
     * Static MR password from the connection data; it is sent with every MR query and is left out
     * of connectionInfo.
     */
    private static String MRSrvPwd;
    /**
     * True when the connection data says file bytes go through FTP; when false, ingested files are
     * marked COMPLETE at once and no upload is started.
     */
    private static boolean ftpOperation;
    /**
     * Static FTP host, port and credentials, set by the constructor and read by every static
     * upload and download helper, so all instances use the settings of the latest connection.
     */
    private static String ftpSrvHost;
    private static int ftpPort;
    private static String ftpUser;
    private static String ftpPwd;
    /**
     * Session id from the RI service; every per-user call passes it, so it stays null if the
     * constructor fails.
     */
    private String sessionId;
    /**
     * Base URL joined to a file's stored location to build public file and thumbnail URLs.
     */
    private String fileRepositoryURL;
    /**
     * Day-based remote folder, fixed when the instance is created, under which every file ingested
     * by this instance is placed.
     */
    private String uploadRelativeDestination;

    /**
     * Multi-line summary of the connection settings, built once in the constructor; it holds no
     * passwords.
     */
    private String connectionInfo;

    /**
     * Thumbnail edge sizes; declaration order matters because getThumbnailURL maps size 1 to 4
     * onto values() by index.
     */
    public static enum thumbsize {
        _256, _128, _64, _32;

        public int getDim() {
            // The pixel size is parsed from the constant's own name, e.g. "_128" becomes "128" and
            // then 128.
            int num = Integer.parseInt(this.name().replace("_", ""));
            return num;
        }
    }

    /**
     * Regex character class that removes slash, colon, hash, percent, space and the pipe character
     * (the pipes inside the brackets are literal), e.g. "urn:x/a b#1" becomes "urnxab1"; the
     * result is used as a remote file name.
     */
    private static String forbiddenChars = "[/|:|#|%| ]";

    /**
     *
     * @param riURL: WS URL of the RI service
     * @param userId: User Identifier (getUserBySession may be needed to retrieve correct user)
     * @param pwd: PASSWORD of the User
     * @param timeout: The user session timeout in minutes
     * @throws RIException
     */
    public RI(String riURL, URI userId, String pwd, int timeout) throws RIException {
        // Prints the location the class was loaded from, which shows which copy of the client is
        // running.
        System.out.println("*********************");
        System.out.println("RI CLIENT APPLICATION: " + this.getClass().getClassLoader().getResource("forth/ri/client/RI.class"));
        System.out.println("*********************");

        // Setup errors (driver creation) and connect errors (session and settings) are reported
        // with different codes.
        RIError rierrorSetup = RIError.rcerr050;
        RIError rierrorConnect = RIError.rcerr049;

        //Wake-up the MR service
        class wakeupMR extends Thread {

            @Override
            public void run() {
                //ASK Query
                String askQ = "ASK{<rdfs:Class> ?x ?y}";
                // Sends a cheap ASK query on a separate thread so the constructor does not wait
                // for it; any failure is ignored.
                try {
                    // Reads the static mr field at the moment the thread runs.
                    RI.mr.queryAsk(MRSrvPwd, askQ);
                } catch (Exception e) {
                }
            }
        }

        //Wake-up the FTP Server
        class wakeupFTPServer extends Thread {

            @Override
            public void run() {
                // Opens and closes an FTP connection on its own thread; the outcome is ignored and
                // does not affect the constructor.
                try {
                    ftpClient ftpC = new ftpClient(ftpSrvHost, ftpPort, ftpUser, ftpPwd);
                    ftpC.connect();
                    ftpC.setCurrentDir("/");
                    ftpC.disconnect();
                } catch (Exception e) {
                }
            }
        }


        // Any RIException passes through unchanged; every other failure in this block, such as an
        // unparsable port, becomes a connect error.
        try {

            //Connect to the RI Service
            try {
                // The driver is created first because setupConnections below needs it; a failure
                // here is reported as a setup error, not a connect error.
                ri = new RIServiceDriver(riURL);
            } catch (Exception e) {
                throw new RIException(rierrorSetup, e);
            }
            //Create sessionId
            String connectionData = ri.setupConnections(userId + "", pwd, timeout);

            //Parse connectionData returned from the RI Service
            Properties props = new Properties();
            // The reply is read as Java properties text, one key=value pair per line, so a missing
            // key yields null rather than an error.
            props.load(new StringReader(connectionData));
            //Initialize MR driver
            mr = new MRServiceDriver(props.getProperty("MRServiceURL"));
            MRSrvPwd = props.getProperty("MRSrvPwd");
            //Get ftp credentials (if needed)
            // Boolean.parseBoolean gives false for a missing ftpOperation, so FTP mode stays off unless
            // the service sends "true".
            ftpOperation = Boolean.parseBoolean(props.getProperty("ftpOperation"));
            ftpSrvHost = props.getProperty("ftpSrvHost");
            // A missing or non-numeric ftpPort raises NumberFormatException, which the outer catch
            // turns into a connect error.
            ftpPort = Integer.parseInt(props.getProperty("ftpPort"));
            ftpUser = props.getProperty("ftpUser");
            ftpPwd = props.getProperty("ftpPwd");
            //start the wake-up threads, now that the MR driver and the FTP settings are set
            new wakeupMR().start();
            new wakeupFTPServer().start();

            // Stored per instance, unlike the drivers, so two RI objects can hold different
            // sessions while sharing the static drivers.
            sessionId = props.getProperty("sessionId");

            fileRepositoryURL = props.getProperty("fileRepositoryURL");
            // For example, a connection made on day 5 of month 3 gives "repository/<year>/03/05".
            uploadRelativeDestination = "repository/" + getToday();


            // Starts with an empty string and each entry adds a leading newline, so the summary
            // begins with a blank line.
            connectionInfo = "";
            connectionInfo += "\nMRServiceURL=" + props.getProperty("MRServiceURL");
            connectionInfo += "\nftpOperation=" + ftpOperation;
            connectionInfo += "\nftpSrvHost=" + ftpSrvHost;
            connectionInfo += "\nsessionId=" + sessionId;
            connectionInfo += "\nfileRepositoryURL=" + fileRepositoryURL;
            connectionInfo += "\nuploadRelativeDestination=" + uploadRelativeDestination;

        } catch (RIException rie) {
            // Rethrown as-is so a setup error from the inner catch is not wrapped a second time as
            // a connect error.
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierrorConnect, e);
        }


    }

    /**
     * Returns the summary built by the constructor; it stays null if construction failed.
     */
    public String connectionInfo() {
        return connectionInfo;
    }

    /**
     * Inserts a Dataset and its associated Metadata File in the RI
     * <p/>
     * Within the RI process is hidden: create filenames to upload them to, and upload files (optional)
     *
     * @param dfstruct: File structure of Dataset, Filesource type can be URL or local dir
     * @param mdfstruct: File structure of Metadata File, Filesource type can be URL or local dir
     * @param sync: Execute method synchronically
     * @throws RIException
     */
    public void ingestData(Filestruct dfstruct, Filestruct mdfstruct, boolean... sync) throws RIException {
        // Sets paths and status on both structs, sends the metadata text with them to the RI
        // service, then uploads the files if FTP mode is on; non-RI failures are wrapped as
        // rcerr055.
        RIError rierror = RIError.rcerr055;
        try {
            //Prepare filenames
            String dfFilename = dfstruct.getfileId() + "";
            // Both file ids are cleaned with the same regex, so the remote names match what
            // getThumbnailURL and reUpload later rebuild from the id.
            dfFilename = dfFilename.replaceAll(forbiddenChars, "");
            String mdFilename = mdfstruct.getfileId() + "";
            mdFilename = mdFilename.replaceAll(forbiddenChars, "");

            //Set locations on Filestructs
            dfstruct.setlocation(uploadRelativeDestination + "/" + dfFilename);
            // Locations must be set before autoThumbnailCreation below, because the thumbnail
            // folder is derived from the data file's location.
            mdfstruct.setlocation(uploadRelativeDestination + "/" + mdFilename);

            //file status setting
            if (ftpOperation) {
                // In FTP mode the files start INCOMPLETE; the sync upload path switches them to
                // COMPLETE only after the remote size matches.
                dfstruct.setfilestatus(Filestruct.Filestatus.INCOMPLETE.ordinal());
                mdfstruct.setfilestatus(Filestruct.Filestatus.INCOMPLETE.ordinal());

                //Create thumbnails
                autoThumbnailCreation(dfstruct);
            } //supposed that the client to provide fully-uploaded files, so set them to COMPLETE
            else {
                // Without FTP the client is expected to have placed the files already, so they are
                // recorded COMPLETE and no upload follows.
                dfstruct.setfilestatus(Filestruct.Filestatus.COMPLETE.ordinal());
                mdfstruct.setfilestatus(Filestruct.Filestatus.COMPLETE.ordinal());
            }

            //Read source data from external repository
            String rdf = readSource(mdfstruct.getsource());

            //Insert data and metadata
            ri.ingestData(sessionId, dfstruct, mdfstruct, rdf);

            // Nothing more to do without FTP; records and metadata are already stored.
            if (!ftpOperation) {
                return;
            }

            //Async/Sync file upload
            if (sync.length > 0 && sync[0]) {
                // Only the first varargs flag counts; with no flag or false, both uploads run on
                // background threads.
                uploadFilestructSync(dfstruct, uploadRelativeDestination, dfFilename, false);
                uploadFilestructSync(mdfstruct, uploadRelativeDestination, mdFilename, false);
            } else {
                // Each async upload gets its own thread; their failures are logged by the thread
                // and never reach this caller.
                uploadFilestructAsync(dfstruct, uploadRelativeDestination, dfFilename, false);
                uploadFilestructAsync(mdfstruct, uploadRelativeDestination, mdFilename, false);
            }
        } catch (RIException rie) {
            // Keeps the specific code of an RIException instead of rewrapping it as rcerr055.
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     * Inserts a Metadata File in the RI
     *
     * @param mdfstruct: File structure of Metadata File, Filesource type can be URL or localdir (both optional)
     * @param sync: Execute method synchronically
     * @throws RIException
     */
    public void ingestMetadata(Filestruct mdfstruct, boolean... sync) throws RIException {
        // Same flow as ingestData for a metadata file alone: clean the id into a name, place it
        // under today's folder, set status, send the text, then upload in FTP mode.
        RIError rierror = RIError.rcerr056;
        try {
            //Prepare filename
            String mdFilename = mdfstruct.getfileId() + "";
            mdFilename = mdFilename.replaceAll(forbiddenChars, "");

            //Set location on Filestruct
            mdfstruct.setlocation(uploadRelativeDestination + "/" + mdFilename);

            //file status setting
            if (ftpOperation) {
                mdfstruct.setfilestatus(Filestruct.Filestatus.INCOMPLETE.ordinal());
            } //supposed that the client to provide fully-uploaded files, so set it to COMPLETE
            else {
                mdfstruct.setfilestatus(Filestruct.Filestatus.COMPLETE.ordinal());
            }

            //Read source data from external repository
            String rdf = readSource(mdfstruct.getsource());

            //Insert data and metadata
            ri.ingestMetadata(sessionId, mdfstruct, rdf);

            // Without FTP the metadata is recorded COMPLETE and nothing is uploaded.
            if (!ftpOperation) {
                return;
            }


            //Async/Sync file upload
            if (sync.length > 0 && sync[0]) {
                uploadFilestructSync(mdfstruct, uploadRelativeDestination, mdFilename, false);
            } else {
                uploadFilestructAsync(mdfstruct, uploadRelativeDestination, mdFilename, false);
            }
        } catch (RIException rie) {
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     *
     * @param mdfstructOLD
     * @param mdfstructNEW
     * @throws RIException
     */
    public void updateMetadata(Filestruct mdfstructOLD, Filestruct mdfstructNEW, boolean... sync) throws RIException {
        // The new struct gets a fresh location and status and is uploaded; the old struct is only
        // passed on to the RI service as-is.
        RIError rierror = RIError.rcerr057;
        try {
            //Prepare filename
            String mdFilename = mdfstructNEW.getfileId() + "";
            mdFilename = mdFilename.replaceAll(forbiddenChars, "");

            //Set location on Filestruct
            mdfstructNEW.setlocation(uploadRelativeDestination + "/" + mdFilename);

            //file status setting
            if (ftpOperation) {
                mdfstructNEW.setfilestatus(Filestruct.Filestatus.INCOMPLETE.ordinal());
            } //supposed that the client to provide fully-uploaded files, so set it to COMPLETE
            else {
                mdfstructNEW.setfilestatus(Filestruct.Filestatus.COMPLETE.ordinal());
            }

            //Read source data from external repository
            String rdf = readSource(mdfstructNEW.getsource());

            //Update data and metadata
            ri.updateMetadata(sessionId, mdfstructOLD, mdfstructNEW, rdf);

            // Without FTP no upload is started for the new version.
            if (!ftpOperation) {
                return;
            }


            //Async/Sync file upload
            if (sync.length > 0 && sync[0]) {
                uploadFilestructSync(mdfstructNEW, uploadRelativeDestination, mdFilename, false);
            } else {
                uploadFilestructAsync(mdfstructNEW, uploadRelativeDestination, mdFilename, false);
            }
        } catch (RIException rie) {
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     * Inserts an Area File providing information about a specific Area (e.g. map, image)
     * Within the method process is hidden: create filenames to upload them to, and upload files (optional)
     *
     * @param afstruct
     * @param dfileId
     * @param sync
     * @throws RIException
     */
    public void ingestAreaFile(Filestruct afstruct, URI dfileId, boolean... sync) throws RIException {
        // Same flow as ingestMetadata, but the content read from the area file's source is sent
        // together with the id of the dataset it belongs to.
        RIError rierror = RIError.rcerr064;
        try {
            //Prepare filename
            String aFilename = afstruct.getfileId() + "";
            aFilename = aFilename.replaceAll(forbiddenChars, "");

            //Set location on Filestruct
            afstruct.setlocation(uploadRelativeDestination + "/" + aFilename);

            //file status setting
            if (ftpOperation) {
                afstruct.setfilestatus(Filestruct.Filestatus.INCOMPLETE.ordinal());
            } //supposed that the client to provide fully-uploaded files, so set it to COMPLETE
            else {
                afstruct.setfilestatus(Filestruct.Filestatus.COMPLETE.ordinal());
            }

            //Read source data from external repository
            String content = readSource(afstruct.getsource());

            //Insert data and metadata
            ri.ingestAreaFile(sessionId, afstruct, dfileId, content);

            // Without FTP the area file is recorded COMPLETE and nothing is uploaded.
            if (!ftpOperation) {
                return;
            }


            //Async/Sync file upload
            if (sync.length > 0 && sync[0]) {
                uploadFilestructSync(afstruct, uploadRelativeDestination, aFilename, false);
            } else {
                uploadFilestructAsync(afstruct, uploadRelativeDestination, aFilename, false);
            }
        } catch (RIException rie) {
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     * Deletes an Area File
     *
     * @param fileId
     * @throws RIException
     */
    public void deleteAreaFile(URI fileId) throws RIException {
        // Builds an isArea ASK query from the QueryTemplates.xml template, with the file id
        // wrapped in angle brackets.
        RIError rierror = RIError.rcerr065;

        //Run the isArea query before deleting (its result is not used)
        TemplatesFactory tf = new TemplatesFactory("forth/ri/templates/QueryTemplates.xml");
        String sparql = tf.retrieveTemplateItem("query", "isArea"
                , new String[]{"<" + fileId + ">"}, null, null);

        // Called outside the try, so an RIException from this query stops the method before the
        // delete is attempted.
        queryAsk(sparql);

        try {
            // Only non-RI failures are wrapped as rcerr065; RI errors keep their own code.
            ri.deleteAreaFile(sessionId, fileId);
        } catch (RIException rie) {
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     * Download file to local repository
     *
     * @param fileId - file identifier to download
     * @param localDirectory - where to put the downloaded file
     * @param customFilename - if exists, the downloaded file will has a given custom name, otherwise it has a default name
     * @param sync
     */
    public void downloadFile(URI fileId, String localDirectory, String customFilename, boolean... sync) throws RIException {
        // Looks up the stored location first; that remote path is what gets fetched.
        Filestruct fstruct = ri.retrieveFilestructById(sessionId, fileId);
        String remotefile = fstruct.getlocation() + "";
        String localfile = localDirectory;
        //Forced download of file to some of the client's drive
        if (customFilename != null && customFilename.length() > 0) {
            // A custom name is used as-is and is not cleaned of forbidden characters.
            localfile += "/" + customFilename;
        } //Default filename for local save
        else {
            String defaultFilename = fileId + "";
            // Default name is the cleaned id, e.g. "urn:uuid:42" is saved as
            // "<localDirectory>/urnuuid42".
            defaultFilename = defaultFilename.replaceAll(forbiddenChars, "");
            localfile += "/" + defaultFilename;
        }
        //Async/Sync file download
        if (sync.length > 0 && sync[0]) {
            // The sync path runs on the calling thread and throws on failure; the async path only
            // logs failures.
            downloadFile(fstruct, remotefile, localfile);
        } else {
            downloadFileAsync(fstruct, remotefile, localfile);
        }
    }

    /**
     * Retrieves user by sessionId
     *
     * @return
     * @throws RIException
     */
    public Userstruct getUserBySession() throws RIException {
        Userstruct usrstruct = ri.getUserBySession(sessionId);
        return usrstruct;
    }

    /**
     * Find users by string
     *
     * @param str - String to search for among users
     * @return
     * @throws RIException
     */
    public Userstruct[] findUsersByString(String str) throws RIException {
        Userstruct[] usrstruct = ri.findUsersByString(sessionId, str);
        return usrstruct;
    }    

    /**
     * Retrieves file by file identifier
     *
     * @param fileId
     * @return
     */
    public Filestruct retrieveFilestructById(URI fileId) throws RIException {
        Filestruct fstruct = ri.retrieveFilestructById(sessionId, fileId);
        return fstruct;
    }

    /**
     * Retrieves the dataFile of a metadata file
     *
     * @param mdfileId
     * @return
     */
    public Filestruct retrieveDataFileByMetadataFileId(URI mdfileId) throws RIException {
        Filestruct fstruct = ri.retrieveDataFileByMetadataFileId(sessionId, mdfileId);
        return fstruct;
    }

    /**
     * Retrieves the Metadata file of a dataset
     *
     * @param dfileId
     * @return
     */
    public Filestruct retrieveMetadataFileByDataFileId(URI dfileId) throws RIException, URISyntaxException, IOException {
        Filestruct fstruct = ri.retrieveMetadataFileByDataFileId(sessionId, dfileId);
        return fstruct;
    }

    /**
     * Retrieves all the submitted metadata versions of a metadata file
     *
     * @param fileId: The identifier of a data or metadata file
     * @param limit
     * @return
     * @throws RIException
     * @throws URISyntaxException
     * @throws IOException
     */
    public Metadatastruct[] retrieveLastMetadataVersions(URI fileId, int limit) throws RIException, URISyntaxException, IOException {
        // Passes the limit through to the RI service, which decides how many versions come back.
        Metadatastruct[] mdstructs = ri.retrieveLastMetadataVersions(sessionId, fileId, limit);
        return mdstructs;
    }

    /**
     * Retrieves all user's files by status
     *
     * @param filestatus
     * @return
     * @throws RIException
     */
    public Filestruct[] retrieveFilesByStatus(Filestruct.Filestatus filestatus, URI... userId) throws RIException {
        // For any status other than INCOMPLETE the service result is returned as-is; for
        // INCOMPLETE each file is checked against the FTP server first.
        Filestruct[] fstructs = ri.retrieveFilesByStatus(sessionId, filestatus, userId);

        //Check whether file transactions of incomplete files are still alive
        if (filestatus == Filestruct.Filestatus.INCOMPLETE) {
            // One FTP connection, opened at the root, serves every file check in the loop below.
            ftpClient ftpC = new ftpClient(ftpSrvHost, ftpPort, ftpUser, ftpPwd);
            try {
                ftpC.connect();
                ftpC.setCurrentDir("/");
            } catch (Exception e) {
                // Failing to reach the FTP server aborts the whole call, since no incomplete file
                // could be checked.
                disconnect(ftpC);
                throw new RIException(RIError.rcerr067);
            }
            ArrayList<Filestruct> fstructList = new ArrayList<Filestruct>();
            for (Filestruct f : fstructs) {
                try {
                    //Check for existing remote filename
                    String fLocation = f.getlocation();
                    RILogger.logText("fLocation=" + fLocation, "DEBUG");
                    // A file with no remote copy yet stays in the result as incomplete.
                    if (ftpC.getRemotefile(fLocation) == null) {
                        fstructList.add(f);
                    } else {
                        //Check for file size
                        long recordedSize = f.getsize();
                        long remoteSize = ftpC.getFilesize(fLocation);

                        RILogger.logText("filesize1=" + recordedSize, "DEBUG");
                        RILogger.logText("filesize2=" + remoteSize, "DEBUG");
                        // Sizes that differ mean the transfer is unfinished; the modification time
                        // decides whether it is stalled or still running.
                        if (recordedSize != remoteSize) {
                            //Check for file modified time

                            long nowDt = new Date().getTime();
                            long modDt = ftpC.getFileModifiedDate(fLocation);
                            long timePassed = Math.abs(nowDt - modDt);
                            // A transfer is treated as stalled after twice the ftpClient retry
                            // budget, e.g. attempsMax 3 and threadWait 2000 give a limit of 12000;
                            // a differing file changed more recently is dropped from the result as
                            // still in progress.
                            long timeLimit = ftpClient.attempsMax * ftpClient.threadWait * 2;
                            if (timePassed > timeLimit) {
                                fstructList.add(f);
                            }
                        } else {
                            // A remote copy whose size matches is marked COMPLETE in the database
                            // and left out of the result.
                            updateFilestatus(f.getfileId(), Filestruct.Filestatus.COMPLETE);
                        }
                    }
                } catch (Exception e) {
                    // A failure on one file is logged at DEBUG and that file is dropped from the
                    // result; the loop goes on with the next file.
                    String sMsg = RIError.rcerr066.getDescription(f.getfileId() + "");
                    RILogger.logText(sMsg, "DEBUG");
                }

            }
            disconnect(ftpC);

            // Returns only files still missing or stalled; entries fixed or in progress are
            // removed.
            return fstructList.toArray(new Filestruct[fstructList.size()]);
        }

        // Non-INCOMPLETE statuses skip all FTP checks.
        return fstructs;
    }

    /**
     * Get list of Datasets belonging to an Area
     *
     * @param areaId the URI of the area of interest.
     * @return
     */
    public Filestruct[] retrieveDataFilesByAreaId(URI areaId) throws RIException {
        Filestruct[] fstruct = ri.retrieveDataFilesByAreaId(sessionId, areaId);
        return fstruct;
    }

    /**
     * Get the Dataset that corresponds to an AreaFile identifier
     *
     * @param afileId the URI of the Area File of interest.
     * @return
     */
    public Filestruct retrieveDataFileByAreaFileId(URI afileId) throws RIException {
        Filestruct fstruct = ri.retrieveDataFileByAreaFileId(sessionId, afileId);
        return fstruct;
    }

    /**
     * Get a list of AreaFiles belonging to an Area identifier
     *
     * @param areaId: the URI of the area of interest.
     * @return
     * @throws RIException
     */
    public Filestruct[] retrieveAreaFilesByAreaId(URI areaId) throws RIException {
        Filestruct[] fstruct = ri.retrieveAreaFilesByAreaId(sessionId, areaId);
        return fstruct;
    }

    /**
     * Get a list of AreaFiles related to the Dataset with identifier dfileId
     *
     * @param dfileId
     * @return
     * @throws RIException
     */
    public Filestruct[] retrieveAreaFilesByDataId(URI dfileId) throws RIException {
        Filestruct[] fstruct = ri.retrieveAreaFilesByDataId(sessionId, dfileId);
        return fstruct;
    }

    /**
     * Retrieves pending files for upload/download
     *
     * @return information about pendings files for upload
     */
    public static HashMap<URI, PendingFile> retrievePendingFiles() {
        // Static and shared: the pending map comes from ftpClient, not from this instance, so it
        // covers transfers started by every RI object.
        return ftpClient.getPendingFiles();
    }

    /**
     * Retrieve pending files content
     *
     * @return
     */
    public static PendingFile[] retrievePendingFilesArray() {
        HashMap<URI, PendingFile> pfHM = RI.retrievePendingFiles();
        // The array's order follows the HashMap's iteration order, which is not defined.
        return pfHM.values().toArray(new PendingFile[pfHM.size()]);
    }

    /**
     * Retrieve mimetype by extension
     *
     * @param extension
     */
    public URI getMimetypeByExtension(String extension) throws RIException {
        // Runs a templated SELECT on the MR and returns the first result as a URI, or null when
        // there is no result.
        RIError rierror = RIError.rcerr058;
        TemplatesFactory tf = new TemplatesFactory("forth/ri/templates/QueryTemplates.xml");

        extension = extension.trim();
        // Trims and then removes one leading dot and lowercases, so " .PNG " becomes "png" before
        // it is put into the template.
        extension = extension.replaceFirst("^\\.", "");
        try {
            String sparql = tf.retrieveTemplateItem("query", "getMimetypeByExtension"
                    , new String[]{extension.toLowerCase()}, null, null);

            String sparqlResult = mr.querySelect(MRSrvPwd, sparql, 0);
            XMLReader r = new XMLReader(sparqlResult);

            // An empty result set gives null rather than an exception.
            if (r.getADocNodeByXPath("//results/result[1]") == null) {
                return null;
            }

            String result = r.getADocNodeByXPath("//results/result[1]").getTextContent();
            result = result.trim();
            RILogger.logText("result=" + result, "DEBUG");

            // An unparsable result is caught below and wrapped as rcerr058.
            return new URI(result);
        } catch (Exception e) {
            if (e instanceof RIException) {
                throw (RIException) e;
            } else {
                throw new RIException(rierror, e);
            }
        }
    }

    private String queryRISelect(String mixedsparql, int resultFormat, int queryStart, int queryCount) throws RIException {
        RIError rierror = RIError.rcerr059;
        try {
            return mr.queryRISelect(MRSrvPwd, mixedsparql, resultFormat, queryStart, queryCount);
        } catch (RIException rie) {
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     * Allows for an Administrator to execute a Select Query to the MR repositories
     *
     * @param sparql: SELECT query string
     * @param resultFormat: The format in which sparqlresults will be returned
     * @return
     * @throws RIException
     */
    public String querySelect(String sparql, int resultFormat) throws RIException {
        RIError rierror = RIError.rcerr059;
        try {
            // The -1 start and count are passed to the MR driver for a query without paging.
            return mr.queryRISelect(MRSrvPwd, sparql, resultFormat, -1, -1);
        } catch (RIException rie) {
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     * Allows for an Administrator to execute an Ask Query to the MR repositories
     *
     * @param sparql: ASK query string
     * @return
     * @throws RIException
     */
    public boolean queryAsk(String sparql) throws RIException {
        RIError rierror = RIError.rcerr059;
        try {
            // Shares the error code rcerr059 with the other query methods, so a wrapped failure
            // does not show which query type failed.
            return mr.queryAsk(MRSrvPwd, sparql);
        } catch (RIException rie) {
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     * Allows for an Administrator to execute an Graph Query to the MR repositories
     *
     * @param sparql: GRAPH query string
     * @return
     * @throws RIException
     */
    public String queryGraph(String sparql) throws RIException {
        RIError rierror = RIError.rcerr059;
        try {
            return mr.queryGraph(MRSrvPwd, sparql);
        } catch (RIException rie) {
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     * Starts a new user Transaction
     *
     * @return
     */
    public URI startUserTransaction(String... transactionName) throws RIException {
        // Only the first name is used; with none, null is passed and the RI service handles the
        // unnamed case.
        if (transactionName.length > 0) {
            return ri.startUserTransaction(sessionId, transactionName[0]);
        } else {
            return ri.startUserTransaction(sessionId, null);
        }
    }

    /**
     * Sets a Transaction as current
     *
     * @param transactionId
     * @throws RIException
     */
    public void setCurrentTransaction(URI transactionId) throws RIException {
        ri.setCurrentUserTransaction(sessionId, transactionId);
    }

    /**
     * Gets current active transaction
     *
     * @return
     * @throws RIException
     */
    public Transactionstruct getCurrentUserTransaction() throws RIException {
        return ri.getCurrentUserTransaction(sessionId);
    }

    /**
     * Get list of users transactions
     *
     * @return
     * @throws RIException
     */
    public Transactionstruct[] retrieveUserOpenTransactions() throws RIException {
        return ri.retrieveUserOpenTransactions(sessionId);
    }

    /**
     * Commits a transaction (operations are performed)
     *
     * @param transactionId
     * @throws RIException
     */
    public void commitUserTransaction(URI transactionId) throws RIException {
        ri.commitUserTransaction(sessionId, transactionId);
    }

    /**
     * Rollbacks a transaction (operations are not performed)
     *
     * @param transactionId
     * @throws RIException
     */
    public void rollbackUserTransaction(URI transactionId) throws RIException {
        ri.rollbackUserTransaction(sessionId, transactionId);
    }

    /**
     * Returns the transferred size of a pending file, or -1 if the file is not pending
     *
     * @param fileId
     * @return
     */
    public long getUploadedSize(URI fileId) {
        HashMap<URI, PendingFile> pendingFiles = retrievePendingFiles();
        // The map is looked up twice; a file not in the pending map, or a null map, gives -1.
        if (pendingFiles != null && pendingFiles.get(fileId) != null) {
            return pendingFiles.get(fileId).gettransferredsize();
        } else {
            return -1;
        }
    }

    ////URLFacade//////////  \\\\\\\\\\\\

    /**
     * Helper function to convert source string to URL type
     *
     * @param localpath
     * @return
     * @throws java.net.MalformedURLException
     */
    public URL localpath2URL(String localpath) throws MalformedURLException {
        // Wraps the string in the library's URL type; no check that the path exists is made here.
        return new URL(localpath);
    }

    /**
     * Creates a basic filestruct with filesource point to a file's URL on disk (filerepository-free)
     *
     * @param fileId: Identifier of the File
     * @param source: Source of the File (URL or alias to a directory on disk
     * @param mimetypeuri: MimeType URI
     * @return
     */
    public Filestruct createBasicFilestruct(URI fileId, URL source, URI mimetypeuri) throws RIException {
        // All three arguments are required; any null fails with rcerr082 before anything is built.
        if (fileId == null || source == null || mimetypeuri == null) {
            throw new RIException(RIError.rcerr082);
        }
        Filestruct fstruct = new Filestruct();

        try {

            fstruct.setfileId(fileId);
            fstruct.setsource(source);
            // The host is InetAddress's string form of the local host; reUpload later compares
            // this exact string to detect a change of machine.
            fstruct.sethost(InetAddress.getLocalHost() + "");
            fstruct.setfilename(extractFilename(source + ""));
            fstruct.setmimetypeuri(mimetypeuri);
            fstruct.setsize(extractFilesize(source));
            // The creator field is filled with a fixed placeholder URI.
            fstruct.setcreator(new URI("uuid:creator"));
            fstruct.setchecksum(-1L);
        } catch (Exception e) {
            throw new RIException(RIError.rcerr081, e);
        }
        return fstruct;
    }

    /**
     * Set thumbnail to a dataset already loaded to RI
     *
     * @param dfileId
     * @param sourcefile
     */
    public void setThumbnail(URI dfileId, String sourcefile) throws RIException {
        RIError rierror = RIError.rcerr071;
        try {
            // Any RIException, including a failed lookup, is wrapped again as rcerr071.
            Filestruct fstruct = retrieveFilestructById(dfileId);
            setThumbnail(fstruct, sourcefile);
        } catch (RIException e) {
            RIException wrapped = new RIException(rierror, e);
            throw wrapped;
        }
    }

    /**
     * @param dfileId
     * @param size: 1,2,3,4 --> desired thumbnail size 256,128,64,32 dim
     * @return
     * @throws RIException
     */
    public URL getThumbnailURL(URI dfileId, int size) throws RIException {
        RIError rierror = RIError.rcerr072;
        try {
            Filestruct fstruct = retrieveFilestructById(dfileId);

            String savefilename = fstruct.getfileId() + "";
            savefilename = savefilename.replaceAll(forbiddenChars, "");
            String remoteDatafileDestination = fstruct.getlocation();
            // The thumbnail folder replaces the first match of the cleaned id in the location,
            // e.g. "repository/<y>/03/05/urnx1" becomes "repository/<y>/03/05/thumbs"; the id is
            // matched literally.
            String remoteThumbDestination = remoteDatafileDestination.replaceFirst(Pattern.quote(savefilename), "thumbs");
            RILogger.logText("remoteThumbDestination=" + remoteThumbDestination, "DEBUG");

            // Size 1 gives 256, 2 gives 128, 3 gives 64 and 4 gives 32; any other value raises an
            // index error, wrapped below as rcerr072.
            int dim = thumbsize.values()[size - 1].getDim();
            RILogger.logText("dim=" + dim + "  size=" + size, "DEBUG");

            URL thumbURL = null;
            // Matches the layout the thumbnail threads upload to: "<repo URL>/<thumbs
            // folder>/<dim>/<cleaned id>".
            String thumbURLStr = this.fileRepositoryURL + "/" + remoteThumbDestination + "/" + dim + "/" + savefilename;
            RILogger.logText("thumbURLStr=" + thumbURLStr, "DEBUG");
            try {
                thumbURL = new URL(thumbURLStr);
            } catch (MalformedURLException e) {
                // This rierr323 is caught by the outer handler and wrapped again as rcerr072.
                throw new RIException(RIError.rierr323, thumbURLStr);
            }
            return thumbURL;
        } catch (Exception e) {
            // Catches every exception, RIException included, so callers always see rcerr072 at the
            // top level.
            throw new RIException(rierror, e);
        }
    }

    /**
     * @param fileId: The identifier of a file for which the source location is requested
     * @return URL for the specific file
     * @throws RIException
     */
    public URL getFileURL(URI fileId) throws RIException {
        RIError rierror = RIError.rcerr073;
        try {
            Filestruct fstruct = retrieveFilestructById(fileId);

            String remoteFileDestination = fstruct.getlocation() + "";

            URL fileURL = null;
            // The location is joined to the repository URL with one slash, e.g. "<repo
            // URL>/repository/<y>/03/05/urnx1".
            String fileURLStr = this.fileRepositoryURL + "/" + remoteFileDestination;
            try {
                fileURL = new URL(fileURLStr);
            } catch (MalformedURLException e) {
                throw new RIException(RIError.rierr323, fileURLStr);
            }
            return fileURL;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     * Query the MR and OR repositories to check if a URi is still being used
     *
     * @param uri: The URI to look up
     * @return
     * @throws RIException
     */
    public boolean URIsInUse(URI uri) throws RIException {
        RIError rierror = RIError.rcerr070;
        try {

            boolean inUseInMR;
            boolean inUseInOR = false;

            //Look up for file use in MR
            String askQ = "ASK{ "
                    + "{<uri> ?x ?y} union"
                    + "{?z ?k <uri>} union "
                    + "{?m <uri> ?n} union "
                    + "{graph <uri> {?a ?b ?c}} "
                    + "}";
            // Each <uri> placeholder is replaced, so the ASK matches the URI as subject, object,
            // predicate or named graph.
            askQ = askQ.replace("<uri>", "<" + uri + ">");
            inUseInMR = mr.queryAsk(MRSrvPwd, askQ);


            // The OR check runs only when the MR finds nothing, so a URI found in the MR costs one
            // remote call.
            if (!inUseInMR) {
                inUseInOR = ri.URIsInUseInOR(sessionId, uri);
            }

            if (!inUseInMR && !inUseInOR) {
                return false;
            } else {
                return true;
            }
        } catch (RIException rie) {
            throw rie;
        } catch (Exception e) {
            throw new RIException(rierror, e);
        }
    }

    /**
     * When a previous FTP has failed or when new source to upload exists
     *
     * @param fstruct
     * @param newFilesource
     * @param resume
     */
    public void reUpload(Filestruct fstruct, boolean sync, URL newFilesource, boolean changeHost, boolean resume) throws RIException {
        RIError rierror = RIError.rcerr060;

        //Check whether host of fstruct matches the client's one
        String previousHost = fstruct.gethost();
        String currentHost = "";
        try {
            try {
                currentHost = InetAddress.getLocalHost() + "";
            } catch (UnknownHostException e) {
                throw new RIException(RIError.rcerr068);
            }

            // A null previous host passes, as does any host when changeHost is true; only a known,
            // different host without changeHost is rejected.
            if (!changeHost && previousHost != null && !previousHost.equals(currentHost)) {
                //previousHost is null does not have value - ingestdata with no filesource
                throw new RIException(RIError.rcerr063, previousHost);
            }


            URI fileId = fstruct.getfileId();
            String newHost = null;
            //Set local host name to filestruct object
            if (changeHost) {
                // newHost stays null unless the host changes, which together with newFilesource
                // decides whether the database is updated below.
                newHost = currentHost;
                fstruct.sethost(currentHost);
            }

            //Update database info
            if (newFilesource != null) {
                //replace old with new url source
                fstruct.setsource(newFilesource);
                fstruct.setfilename(extractFilename(newFilesource + ""));
            }
            // Updates the stored record only when the host or the source actually changed.
            if (!(newHost == null && newFilesource == null)) {
                updateFilesource(fileId, newHost, newFilesource);
            }


            String savefilename = fstruct.getfileId() + "";
            savefilename = savefilename.replaceAll(forbiddenChars, "");
            String remoteDestination = fstruct.getlocation(); //remote filepath
            // Removes every match of the cleaned id to get the folder, e.g.
            // "repository/<y>/03/05/urnx1" becomes "repository/<y>/03/05/", which keeps a trailing
            // slash.
            remoteDestination = remoteDestination.replace(savefilename, ""); //remove filename

            //Upload file
            if (sync) {
                uploadFilestructSync(fstruct, remoteDestination, savefilename, resume);
            } else {
                uploadFilestructAsync(fstruct, remoteDestination, savefilename, resume);
            }
        } catch (RIException e) {
            // Only RIExceptions are caught; they are wrapped as rcerr060 with the file name
            // attached.
            throw new RIException(rierror, e, fstruct.getfilename() + "");
        }
    }

    /**
     * Touches the user session to keep it active
     *
     * @throws RIException
     */
    public void touchSession() throws RIException {
        // Keeps the server-side session alive; the timeout given to the constructor applies
        // between touches.
        ri.touchSession(sessionId);
    }

    /**
     * Removes the session of the user
     *
     * @throws RIException
     */
    public void logout() throws RIException {
        ri.logout(sessionId);
    }

    
    ////PRIVATE FUNCTIONS SECTION//////////  \\\\\\\\\\\\

    private void autoThumbnailCreation(Filestruct fstruct) throws RIException {
        //Set thumbail if mimetype is an image
        if ((fstruct.getmimetypeuri() + "").indexOf("image") > -1) {
            // The image test is a substring search for "image" anywhere in the mimetype URI; the
            // thumbnails are made from the file's source, not the uploaded copy.
            setThumbnail(fstruct, fstruct.getsource() + "");
        }
    }

    private void setThumbnail(Filestruct fstruct, String sourcefile) throws RIException {
        String savefilename = fstruct.getfileId() + "";
        savefilename = savefilename.replaceAll(forbiddenChars, "");
        String remoteDatafileDestination = fstruct.getlocation();
        // Same folder rule as getThumbnailURL, so thumbnails land where that method later points.
        String remoteThumbDestination = remoteDatafileDestination.replaceFirst(Pattern.quote(savefilename), "thumbs");
        RILogger.logText("setThumbnail>" + savefilename + "-" + remoteDatafileDestination + "-" + remoteThumbDestination, "DEBUG");


        // Four threads start at once, one per size, each writing into its own "<thumbs>/<dim>"
        // folder; this method does not wait for them.
        new generateThumb(sourcefile, remoteThumbDestination, savefilename, thumbsize._256.getDim()).init();
        new generateThumb(sourcefile, remoteThumbDestination, savefilename, thumbsize._128.getDim()).init();
        new generateThumb(sourcefile, remoteThumbDestination, savefilename, thumbsize._64.getDim()).init();
        new generateThumb(sourcefile, remoteThumbDestination, savefilename, thumbsize._32.getDim()).init();
    }

    private void uploadFilestructAsync(Filestruct fstruct, String remoteDestination, String savefilename, boolean resume) throws RIException {
        // Returns as soon as the thread starts; upload, validation and status update happen later
        // on that thread.
        asyncUpload upload = new asyncUpload(fstruct, remoteDestination, savefilename, resume);
        upload.init();
    }

    private void uploadFilestructSync(Filestruct fstruct, String remoteDestination, String savefilename, boolean resume) throws RIException {
        //Upload file
        uploadFilestruct(fstruct, remoteDestination, savefilename, resume);

        //Validate file status
        if (!validateFilestatus(fstruct, remoteDestination, savefilename)) {
            // On a size mismatch the file stays INCOMPLETE and no error is raised;
            // retrieveFilesByStatus can later pick it up.
            return;
        }

        //Set file as complete in DB
        updateFilestatus(fstruct.getfileId(), Filestruct.Filestatus.COMPLETE);
    }

    /**
     * Static so the worker threads can call it; it relies only on the static FTP settings.
     */
    private static void uploadFilestruct(Filestruct fstruct, String remoteDestination, String savefilename, boolean resume) throws RIException {
        URL source = fstruct.getsource();
        String oldfilename = fstruct.getfilename();

        //Detect filesource type - check if filesource is a readable local file
        File f = readableFileFromURL(source + "");
        // A readable local file goes through the file path with its temp-folder steps; any other
        // source is streamed from its URL.
        if (f != null) {
            //If filesource is a local file then upload file
            uploadFile(f, remoteDestination, oldfilename, savefilename, fstruct, resume);
        } //Else upload stream provided by the source URL
        else {
            try {
                // Any failure to open the URL is reported as rcerr052, the same code as a failed
                // transfer.
                java.net.URL jURL = new java.net.URL(source + "");
                InputStream is = jURL.openStream();
                try {
                    uploadStream(fstruct, is, remoteDestination, savefilename, resume);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                throw new RIException(RIError.rcerr052, e);
            }
        }
    }

    private boolean validateFilestatus(Filestruct fstruct, String remoteDestination, String savefilename) throws RIException {
        //Validate file status
        ftpClient ftpC = new ftpClient(ftpSrvHost, ftpPort, ftpUser, ftpPwd);
        // The remote file is looked up at "<folder>/<name>" and its size compared with the size
        // recorded in the struct.
        try {
            ftpC.connect();
            long fsize = ftpC.getFilesize(remoteDestination + "/" + savefilename);
            // The return in try still runs the finally below, so the connection is closed on every
            // path.
            if (fsize != fstruct.getsize()) {
                return false;
            }
            RILogger.logText("FTP VALIDATED!", "DEBUG");
        } catch (Exception e) {
            throw new RIException(RIError.fterr102, e);
        } finally {
            // A disconnect failure is printed and does not change the result.
            disconnect(ftpC);
        }
        return true;
    }

    /**
     * Closes a connection of the upload, download, validation and status-check paths; a
     * disconnect failure is printed and does not change the result.
     */
    private static void disconnect(ftpClient ftpC) {
        try {
            ftpC.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFilestatus(URI fileId, Filestruct.Filestatus status) throws RIException {
        // The struct sent holds only the id and the new status as its ordinal.
        Filestruct fstruct = new Filestruct();
        //Set filestatus
        fstruct.setfileId(fileId);
        fstruct.setfilestatus(status.ordinal());
        ri.updateData(sessionId, fstruct);
    }

    private void updateFilesource(URI fileId, String newHost, URL newSource) throws RIException {
        // Only changed fields are set; a new source also refreshes the stored file name and size
        // from that source.
        Filestruct updtfstruct = new Filestruct();
        try {
            updtfstruct.setfileId(fileId);
            if (newHost != null) {
                updtfstruct.sethost(newHost);
            }
            if (newSource != null) {
                updtfstruct.setsource(newSource);
                updtfstruct.setfilename(extractFilename(newSource + ""));
                updtfstruct.setsize(extractFilesize(newSource));
            }
        } catch (Exception e) {
            throw new RIException(RIError.rcerr081, e);
        }
        ri.updateData(sessionId, updtfstruct);
    }

    private static void uploadStream(Filestruct fstruct, InputStream is, String remoteDestination, String newfilename, boolean resume) throws RIException {
        // Logged in finally, so success or failure is always recorded, and a failure is also
        // thrown as rcerr052 with the path.
        boolean funcstatus = false;
        String msgArg = remoteDestination + "/" + newfilename + ", fileId:" + fstruct.getfileId();
        ftpClient ftpC = new ftpClient(ftpSrvHost, ftpPort, ftpUser, ftpPwd);
        try {
            ftpC.connect();
            //Reset the FTP current dir to root
            ftpC.setCurrentDir("/");

            RILogger.logText("ftpC.pathExistsInCurrentDir(" + remoteDestination + ")=" + ftpC.pathExistsInCurrentDir(remoteDestination), "DEBUG");
            // The folder is created from the root if missing, then entered; the multi-level path
            // is passed to createDir in one call.
            if (!ftpC.pathExistsInCurrentDir(remoteDestination)) {
                ftpC.createDir(remoteDestination);
                RILogger.logText("Directory is created:" + remoteDestination, "DEBUG");
            }
            // Changes directory only if not already there, since getCurrentDir may already match.
            if (!ftpC.getCurrentDir().equals(remoteDestination)) {
                ftpC.setCurrentDir(remoteDestination);
            }

            //Resume from the size already uploaded
            long restart = 0;
            // With resume, the upload restarts at the size already on the server; a size of zero
            // or less starts from the beginning.
            if (resume) {
                long fsize = ftpC.getFilesize(newfilename);
                if (fsize > 0) {
                    restart = fsize;
                }
            }
            // The same restart offset is passed twice to the ftpClient upload.
            ftpC.uploadStream(fstruct, newfilename, is, restart, restart);
            funcstatus = true;
        } catch (Exception e) {
            throw new RIException(RIError.rcerr052, e, msgArg);
        } finally {
            disconnect(ftpC);
            if (funcstatus) {
                RILogger.logInfo(RIInfo.riinf105);
            } else {
                RILogger.logError(RIError.rcerr052, msgArg);
            }
        }
    }

    /**
     * Like uploadStream but with no Filestruct or resume; thumbnails are always written from
     * offset zero.
     */
    private static void uploadThumbStream(InputStream is, String remoteDestination, String newfilename) throws RIException {
        boolean funcstatus = false;
        String msgArg = remoteDestination + "/" + newfilename;
        ftpClient ftpC = new ftpClient(ftpSrvHost, ftpPort, ftpUser, ftpPwd);
        try {
            ftpC.connect();
            //Reset the FTP current dir to root
            ftpC.setCurrentDir("/");

            //Store files into FTP server
            if (!ftpC.pathExistsInCurrentDir(remoteDestination)) {
                ftpC.createDir(remoteDestination);
            }
            if (!ftpC.getCurrentDir().equals(remoteDestination)) {
                //Change current dir to the destination dir
                ftpC.setCurrentDir(remoteDestination);
            }

            // Overwrite from the start, so regenerating a thumbnail replaces the old one.
            ftpC.uploadStream(newfilename, is, 0, 0);
            funcstatus = true;
        } catch (Exception e) {
            throw new RIException(RIError.rcerr052, e, msgArg);
        } finally {
            disconnect(ftpC);
            if (funcstatus) {
                RILogger.logInfo(RIInfo.riinf105);
            } else {
                RILogger.logError(RIError.rcerr052, msgArg);
            }
        }
    }

    /**
     * Local-file upload; unlike uploadStream it wraps the transfer with before and after steps
     * around a temp folder.
     */
    private static void uploadFile(File f, String remoteDestination, String oldfilename, String newfilename, Filestruct fstruct, boolean resume) throws RIException {
        boolean funcstatus = false;
        String msgArg = remoteDestination + newfilename + ", fileId:" + fstruct.getfileId();
        ftpClient ftpC = new ftpClient(ftpSrvHost, ftpPort, ftpUser, ftpPwd);
        try {
            ftpC.connect();
            //Reset the FTP current dir to root
            ftpC.setCurrentDir("/");

            //Store files into FTP server
            if (!ftpC.pathExistsInCurrentDir(remoteDestination)) {
                ftpC.createDir(remoteDestination);
            }
            if (!ftpC.getCurrentDir().equals(remoteDestination)) {
                //Change current dir to the destination dir
                ftpC.setCurrentDir(remoteDestination);
            }

            // The temp folder is named after the target file, e.g. "urnx1_temp", and the same name
            // is given to the after step.
            String tempDir = newfilename + "_temp";
            ftpC.doBeforeFileUpload(tempDir);

            //Resume from the size already uploaded
            long restart = 0;
            if (resume) {
                // Resume size is read under the source file's original name, not the cleaned
                // target name.
                long fsize = ftpC.getFilesize(oldfilename);
                if (fsize > 0) {
                    restart = fsize;
                }
            }
            // Transfers under the old name and then lets doAfterFileUpload move it into place
            // under the new name.
            ftpC.uploadfile(fstruct, f, oldfilename, newfilename, restart);
            ftpC.doAfterFileUpload(tempDir, oldfilename, newfilename);
            funcstatus = true;

        } catch (Exception e) {
            throw new RIException(RIError.rcerr052, e, msgArg);
        } finally {
            disconnect(ftpC);
            if (funcstatus) {
                RILogger.logInfo(RIInfo.riinf105);
            } else {
                RILogger.logError(RIError.rcerr052, msgArg);
            }
        }
    }

    private void downloadFileAsync(Filestruct fstruct, String remotefile, String localfile) throws RIException {
        asyncDownload download = new asyncDownload(fstruct, remotefile, localfile);
        download.init();
    }

    /**
     * Static so asyncDownload can call it; it works from the FTP root with the location path
     * given.
     */
    private static void downloadFile(Filestruct fstruct, String remotefile, String localfile) throws RIException {
        boolean funcstatus = false;
        String msgArg = remotefile;
        ftpClient ftpC = new ftpClient(ftpSrvHost, ftpPort, ftpUser, ftpPwd);
        try {
            ftpC.connect();
            //Reset the FTP current dir to root
            ftpC.setCurrentDir("/");

            //Download from the start
            long restart = 0;

            // Always downloads from offset zero; there is no resume on this path.
            ftpC.downloadfile(fstruct, remotefile, localfile, restart);
            funcstatus = true;
        } catch (Exception e) {
            throw new RIException(RIError.rcerr053, e, msgArg);
        } finally {
            disconnect(ftpC);
            if (funcstatus) {
                RILogger.logInfo(RIInfo.riinf106);
            } else {
                RILogger.logError(RIError.rcerr053, msgArg);
            }
        }
    }

    private String extractFilename(String filesource) {
        String path = filesource.replace("\\", "/");
        String filename = "";

        int lastSlashPos = path.lastIndexOf("/");
        if (lastSlashPos > -1) {
            // A string with no slash gives an empty name, not the whole input.
            filename = path.substring(lastSlashPos);
        }
        if (filename.startsWith("/")) {
            filename = filename.substring(1);
        }
        return filename;
    }

    /**
     * A local file gives its length; anything else opens a connection and uses the reported
     * content length.
     */
    public long extractFilesize(URL filesource) throws IOException, URISyntaxException {
        //Detect filesource type - check if filesource is a local file
        long filesize = 0;

        String furl = filesource.geturl() + "";

        File f = fileExistsAtURL(furl);
        if (f != null) {
            //If filesource is a local file then return its length
            return f.length();
        } else {
            java.net.URL url = new java.net.URL(furl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            // URLConnection gives -1 when the length is unknown or larger than an int, and that
            // value is returned as the size.
            filesize = urlConnection.getContentLength();
        }
        return filesize;
    }

    /**
     * Reads the whole source as UTF-8 text into memory; used for metadata and area-file content
     * sent to the RI service.
     */
    private static String readSource(URL source) throws IOException, URISyntaxException {

        InputStreamReader isr;
        String content = "";

        //Detect filesource type - check if filesource is a readable local file
        File f = readableFileFromURL(source + "");
        if (f != null) {
            //If filesource is a local file then read the file
            isr
                    = new InputStreamReader(
                            new FileInputStream(f), "utf-8");
        } else {
            java.net.URL jURL = new java.net.URL(source + "");
            isr = new InputStreamReader(jURL.openStream(), "utf-8");
        }
        try {
            int c;
            StringBuilder sb = new StringBuilder();
            // Reads one char at a time; the reader is closed in finally even if reading fails.
            while ((c = isr.read()) != -1) {
                sb.append((char) c);
            }
            content = sb.toString();
        } finally {
            isr.close();
        }
        // The full content is logged at TRACE level.
        RILogger.logText(content, "TRACE");
        return content;
    }

    /**
     * Tries three ways to turn the string into a readable local file and returns null when none
     * works, which makes callers treat it as a remote URL.
     */
    private static File readableFileFromURL(String fURL) {
        // 1. Check for URL file
        File plainFile = new File(fURL);
        // A plain path such as "/data/a.txt" is accepted as-is when readable.
        if (plainFile.canRead()) {
            return plainFile;
        }

        // 2. Check for transformed URL file
        File axisFile = null;
        try {
            // Axis2's URL parser extracts the file part, covering forms the plain path test
            // misses; any error skips this step.
            org.apache.axis2.util.URL axisURL = new org.apache.axis2.util.URL(fURL);
            axisFile = new File(axisURL.getFileName());
            if (axisFile.canRead()) {
                return axisFile;
            }
        } catch (Exception e) {
        }

        // 3. Check whether URL is a URI
        File uriFile = null;
        try {
            // A "file:" URI is turned into a File; an http URL throws IllegalArgumentException
            // here and yields null.
            uriFile = new File(new URI(fURL));
            if (!uriFile.canRead()) {
                // unreachable source
                return null;
            }
            return uriFile;
        } catch (URISyntaxException e) {
            // fURL was not syntax-compliant to URI standard
            RILogger.logText("Problem with URI syntax:" + fURL, "ERROR");
            return null;
        } catch (IllegalArgumentException e) {
            // fURL is not an absolute file URI (e.g. an http URL)
            return null;
        }
    }

    /**
     * Same three steps as readableFileFromURL but tests existence instead of readability.
     */
    private static File fileExistsAtURL(String fURL) {
        // 1. Check for URL file
        File plainFile = new File(fURL);
        if (plainFile.exists()) {
            return plainFile;
        }

        // 2. Check for transformed URL file
        try {
            org.apache.axis2.util.URL axisURL = new org.apache.axis2.util.URL(fURL);
            // Uses the file part from Axis2's parser, as in readableFileFromURL; any error skips this step.
            File axisFile = new File(axisURL.getFileName());
            if (axisFile.exists()) {
                return axisFile;
            }
        } catch (Exception e) {
        }


        // 3. Check whether URL is a URI
        File uriFile = null;
        try {
            uriFile = new File(new URI(fURL));
            if (!uriFile.exists()) {
                // unreachable source
                return null;
            }
            return uriFile;
        } catch (URISyntaxException e) {
            // fURL was not syntax-compliant to URI standard
            RILogger.logText("Problem with URI syntax:" + fURL, "ERROR");
            return null;
        } catch (IllegalArgumentException e) {
            // fURL is not an absolute file URI (e.g. an http URL)
            return null;
        }
    }

    /**
     * Builds the thumbnail in memory and encodes it as GIF, passing the same size for width and
     * height.
     */
    private static InputStream generateThumbnail(String source, int size) throws IOException {
        BufferedImage thumb = ImageMaker.generateThumb(source, size, size);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The format is GIF regardless of the source image type, though the stored name has no
        // extension.
        ImageIO.write(thumb, "gif", os);
        InputStream is = new ByteArrayInputStream(os.toByteArray());
        return is;
    }

    /**
     * Uses the default time zone; the month is stored 0-based so one is added, e.g. month index 2
     * and day 5 give "<year>/03/05".
     */
    private String getToday() {
        Calendar rightNow = Calendar.getInstance();
        return rightNow.get(Calendar.YEAR) + "/" + String.format("%02d", rightNow.get(Calendar.MONTH) + 1) + "/" + String.format("%02d", rightNow.get(Calendar.DAY_OF_MONTH));
    }

    private boolean isComplexQuery(String sparql) {
        String spaceReqPat = "[\\s\\t\\r\\n]+";
        String spaceOptPat = "[\\s\\t\\r\\n]*";
        //Patterns combining {spaces} `GRAPH` {spaces} {[$|?]MR|OR} {spaces}
        String mrPat = "GRAPH" + spaceReqPat + "[\\$\\?]MR" + spaceOptPat;
        String orPat = "GRAPH" + spaceReqPat + "[\\$\\?](OR)" + spaceOptPat;

        return true;
    }

    /**
     * Runs upload, validation and status update on its own thread; errors are only logged, never
     * thrown to the caller.
     */
    private class asyncUpload implements Runnable {

        Thread t;
        Filestruct fstruct;
        String remoteFilename;
        String remoteDestination;
        boolean resume;

        public asyncUpload(Filestruct fstruct, String remoteDestination, String remoteFilename, boolean resume) {
            this.fstruct = fstruct;
            this.remoteFilename = remoteFilename;
            this.remoteDestination = remoteDestination;
            this.resume = resume;
        }

        /**
         * init must be called for the work to start; the constructor only stores the arguments.
         */
        public void init() {
            t = new Thread(this);
            t.start();
        }

        @Override
        public void run() {
            // Order matters: the status is set after the upload has returned, and an RIException
            // at any step stops the later ones.
            try {
                //Upload file
                uploadFilestruct(fstruct, remoteDestination, remoteFilename, resume);

                //Validate file status: on a size mismatch the file stays INCOMPLETE, as after a sync upload
                if (validateFilestatus(fstruct, remoteDestination, remoteFilename))
                    //Set file as complete in DB
                    updateFilestatus(fstruct.getfileId(), Filestruct.Filestatus.COMPLETE);
            } catch (RIException e) {
                //print log message
                RILogger.logException(e, fstruct.getfileId() + "", fstruct.getfilename(), remoteDestination, remoteFilename);
            }
        }
    }

    /**
     * Runs downloadFile on its own thread; a failure is logged with the remote and local paths.
     */
    private class asyncDownload implements Runnable {

        Thread t;
        Filestruct fstruct;
        String remotefile;
        String localfile;

        public asyncDownload(Filestruct fstruct, String remotefile, String localfile) {
            this.fstruct = fstruct;
            this.remotefile = remotefile;
            this.localfile = localfile;
        }

        public void init() {
            t = new Thread(this);
            t.start();
        }

        @Override
        public void run() {
            try {
                //Download file
                downloadFile(fstruct, remotefile, localfile);
            } catch (RIException e) {
                //print log message
                RILogger.logException(e, remotefile + "", localfile);
            }
        }
    }

    /**
     * One thread per thumbnail size; failures are silently dropped, so a missing thumbnail raises
     * no error.
     */
    private class generateThumb implements Runnable {

        Thread t;
        String sourcefile;
        String remoteDestination;
        String savefilename;
        int size;

        generateThumb(String sourcefile, String remoteDestination, String savefilename, int size) {
            this.sourcefile = sourcefile;
            // The size is added as a subfolder, e.g. "<thumbs>/128", matching the URL built by
            // getThumbnailURL.
            this.remoteDestination = remoteDestination + "/" + size;
            this.savefilename = savefilename;
            this.size = size;
        }

        public void init() {
            t = new Thread(this);
            t.start();
        }

        @Override
        public void run() {
            // Generation and upload run inside one try, so a failed image read also skips the
            // upload.
            try {
                //Generate and upload the thumbnail of this size
                InputStream is = generateThumbnail(sourcefile, size);
                uploadThumbStream(is, remoteDestination, savefilename);
            } catch (Exception e) {
            }
        }
    }
}
