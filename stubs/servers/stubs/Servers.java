/*
 * Launcher of the stand-in servers, for the tests and for trying the library by hand; not part of
 * the library. It starts on loopback an Apache FtpServer (one user with write permission, its root
 * folder under target/), the MR stand-in (stubs.MRServer) and the RI stand-in (stubs.RIServer)
 * wired to both.
 *
 * Arguments, all optional: RI port (8080), MR port (8081), FTP port (2121), FTP root folder
 * (target/ftp-root).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class Servers {

	public static final String MR_PWD = "mrsecret";
	public static final String FTP_USER = "riftp";
	public static final String FTP_PWD = "ftpsecret";

	public final File ftpRoot;
	public final int ftpPort;
	public final MRServer mr;
	public final RIServer ri;
	public final FtpServer ftp;

	private Servers(File ftpRoot, int ftpPort, FtpServer ftp, MRServer mr, RIServer ri) {
		this.ftpRoot = ftpRoot;
		this.ftpPort = ftpPort;
		this.ftp = ftp;
		this.mr = mr;
		this.ri = ri;
	}

	/** Starts the three servers; port 0 takes a free port. */
	public static Servers start(int riPort, int mrPort, int ftpPort, File ftpRoot) throws IOException, FtpException {
		ftpRoot.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(ftpPort);
		Listener listener = lf.createListener();
		factory.addListener("default", listener);
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(FTP_USER);
		user.setPassword(FTP_PWD);
		user.setHomeDirectory(ftpRoot.getAbsolutePath());
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		factory.setFtplets(new HashMap<>(Map.of("renameOverwrites", new DefaultFtplet() {
			// a rename replaces an existing file, as on a Unix FTP server (RI's uploads rename onto the stored name)
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				if (request.getCommand().equals("RNTO")) {
					FtpFile target = session.getFileSystemView().getFile(request.getArgument());
					if (target.isFile())
						target.delete();
				}
				return FtpletResult.DEFAULT;
			}
		})));
		FtpServer ftp = factory.createServer();
		ftp.start();
		MRServer mr = MRServer.start(mrPort, MR_PWD);
		RIServer ri = RIServer.start(riPort, mr.getURL(), MR_PWD, "127.0.0.1", listener.getPort(), FTP_USER, FTP_PWD, ftpRoot);
		return new Servers(ftpRoot, listener.getPort(), ftp, mr, ri);
	}

	public String getRIURL() {
		return ri.getURL();
	}

	public void stop() {
		ri.stop();
		mr.stop();
		ftp.stop();
	}

	public static void main(String[] args) throws Exception {
		int riPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int mrPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		int ftpPort = args.length > 2 ? Integer.parseInt(args[2]) : 2121;
		File root = new File(args.length > 3 ? args[3] : "target/ftp-root");
		Servers s = start(riPort, mrPort, ftpPort, root);
		System.out.println("RI  " + s.getRIURL());
		System.out.println("MR  " + s.mr.getURL());
		System.out.println("FTP ftp://127.0.0.1:" + s.ftpPort + " user " + FTP_USER + ", root " + root.getAbsolutePath());
		System.out.println("users (id, password):");
		for (String[] u : s.ri.users())
			System.out.println("  " + u[0] + " " + u[1]);
		System.out.println("Ctrl-C stops them.");
	}
}
