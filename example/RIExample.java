/*
 * One short example of the RI library doing a caller's part: sign in, ingest a data file with its
 * metadata (RDF) file, look the stored file up and download it again, then log out.
 *
 * Arguments: RI URL, user id, password, local data file, local metadata file, download folder.
 */
import forth.ri.client.RI;
import forth.ri.datatypes.Filestruct;
import forth.ri.datatypes.Metadatastruct;

import java.net.URI;
import java.util.UUID;

public class RIExample {

	public static void main(String[] args) throws Exception {
		RI ri = new RI(args[0], new URI(args[1]), args[2], 30);

		URI dataMimetype = ri.getMimetypeByExtension(args[3].substring(args[3].lastIndexOf('.') + 1));
		URI metadataMimetype = ri.getMimetypeByExtension(args[4].substring(args[4].lastIndexOf('.') + 1));
		Filestruct df = ri.createBasicFilestruct(new URI("urn:uuid:" + UUID.randomUUID()), ri.localpath2URL(args[3]), dataMimetype);
		Filestruct mdf = ri.createBasicFilestruct(new URI("urn:uuid:" + UUID.randomUUID()), ri.localpath2URL(args[4]), metadataMimetype);
		ri.ingestData(df, mdf, true);

		System.out.println(ri.retrieveFilestructById(df.getfileId()).struct2xml());
		System.out.println("URL: " + ri.getFileURL(df.getfileId()));
		for (Metadatastruct version : ri.retrieveLastMetadataVersions(df.getfileId(), 10))
			System.out.println(version.struct2xml());

		ri.downloadFile(df.getfileId(), args[5], null, true);
		System.out.println("downloaded into " + args[5]);
		ri.logout();
	}
}
