/*
 * Opens one session to a server and runs folder, upload, list and download commands on it. connect
 * must come first: it picks SFTP through JSch when the method says so, and FTP or FTPS through
 * commons-net otherwise, setting the sftp or the ftp field. Each command branches on whether sftp
 * is set, and turns a thrown SftpException, or a false return along with the server's reply text,
 * into an IOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

/**
 * A connection to the update server over FTP, FTPS (explicit TLS) or SFTP, optionally through a
 * SOCKS5 or HTTP proxy. FTP and FTPS run over commons-net, SFTP over JSch. A port of -1 means the
 * protocol's default.
 */
public class FtpClient {
	/**
	 * Compared case-insensitively: "SFTP" and "FTPS" pick those protocols, and any other value
	 * picks plain FTP.
	 */
	private String method;
	private String server;
	private int port;
	private boolean passive;
	private String user;
	private String password;
	/**
	 * SOCKS5 or HTTP, compared case-insensitively; for FTP any other non-empty value is used as an
	 * HTTP proxy, while for SFTP it means no proxy.
	 */
	private String proxyType;
	private String proxyServer;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;

	/**
	 * Set by connectFtp; the commands use it only while sftp is null.
	 */
	private FTPClient ftp;
	private ChannelSftp sftp;

	public FtpClient(String method, String server, int port, boolean passive, String user, String password,
			String proxyType, String proxyServer, int proxyPort, String proxyUser, String proxyPassword) {
		this.method = method;
		this.server = server;
		this.port = port;
		this.passive = passive;
		this.user = user;
		this.password = password;
		this.proxyType = proxyType;
		this.proxyServer = proxyServer;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
	}

	public void connect() throws IOException {
		if ("SFTP".equalsIgnoreCase(method))
			connectSftp();
		else
			connectFtp("FTPS".equalsIgnoreCase(method));
	}

	private void connectFtp(boolean secure) throws IOException {
		boolean socks = "SOCKS5".equalsIgnoreCase(proxyType);
		// Plain FTP through an HTTP proxy tunnels through FTPHTTPClient, which also takes the
		// proxy login; FTPS through an HTTP proxy goes to the other branch instead.
		if ("HTTP".equalsIgnoreCase(proxyType) && !secure) {
			ftp = new FTPHTTPClient(proxyServer, orDefault(proxyPort, 8080), proxyUser, proxyPassword);
		} else {
			ftp = secure ? new FTPSClient() : new FTPClient();
			// commons-net hands the proxy to the sockets it opens; they carry no proxy credentials.
			if (!AppUtil.isEmpty(proxyType))
				ftp.setProxy(new Proxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
						new InetSocketAddress(proxyServer, orDefault(proxyPort, socks ? 1080 : 8080))));
		}
		// Port -1 becomes FTP.DEFAULT_PORT, 21, for FTPS as well, so explicit TLS starts on the
		// control port.
		ftp.connect(server, orDefault(port, FTP.DEFAULT_PORT));
		// A negative greeting and a refused login both end in a disconnect and an IOException; the
		// reply is read first, because disconnecting would lose it.
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
			String reply = ftp.getReplyString();
			ftp.disconnect();
			throw new IOException("FTP login to " + server + " failed: " + reply);
		}
		if (secure) {
			((FTPSClient) ftp).execPBSZ(0);
			((FTPSClient) ftp).execPROT("P");
		}
		if (passive)
			ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	private void connectSftp() throws IOException {
		try {
			// Port -1 becomes 22, the SSH port.
			Session session = new JSch().getSession(user, server, orDefault(port, 22));
			session.setPassword(password);
			// The update settings name no known host key, so the server's key is accepted as offered.
			session.setConfig("StrictHostKeyChecking", "no");
			if ("SOCKS5".equalsIgnoreCase(proxyType)) {
				ProxySOCKS5 proxy = new ProxySOCKS5(proxyServer, orDefault(proxyPort, 1080));
				// Unlike the FTP path, the JSch proxies are given the proxy user and password.
				proxy.setUserPasswd(proxyUser, proxyPassword);
				session.setProxy(proxy);
			} else if ("HTTP".equalsIgnoreCase(proxyType)) {
				ProxyHTTP proxy = new ProxyHTTP(proxyServer, orDefault(proxyPort, 8080));
				proxy.setUserPasswd(proxyUser, proxyPassword);
				session.setProxy(proxy);
			}
			// The session must be connected before the sftp channel can be opened on it.
			session.connect();
			sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect();
		} catch (JSchException e) {
			throw new IOException("SFTP connection to " + server + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Throws when the folder does not exist.
	 */
	public void changeDirectory(String dir) throws IOException {
		if (sftp != null) {
			try {
				sftp.cd(dir);
			} catch (SftpException e) {
				throw new IOException("Cannot change to folder " + dir + ": " + e.getMessage(), e);
			}
		} else if (!ftp.changeWorkingDirectory(dir)) {
			throw new IOException("Cannot change to folder " + dir + ": " + ftp.getReplyString());
		}
	}

	public void mkdir(String dir) throws IOException {
		if (sftp != null) {
			try {
				sftp.mkdir(dir);
			} catch (SftpException e) {
				throw new IOException("Cannot make folder " + dir + ": " + e.getMessage(), e);
			}
		} else if (!ftp.makeDirectory(dir)) {
			throw new IOException("Cannot make folder " + dir + ": " + ftp.getReplyString());
		}
	}

	public void upload(byte[] data, String remoteName) throws IOException {
		if (sftp != null) {
			try {
				sftp.put(new ByteArrayInputStream(data), remoteName);
			} catch (SftpException e) {
				throw new IOException("Cannot upload " + remoteName + ": " + e.getMessage(), e);
			}
		} else if (!ftp.storeFile(remoteName, new ByteArrayInputStream(data))) {
			throw new IOException("Cannot upload " + remoteName + ": " + ftp.getReplyString());
		}
	}

	/**
	 * Names of the entries in the current folder.
	 */
	public String[] listFiles() throws IOException {
		if (sftp == null) {
			// listNames gives null when no listing is obtained; that becomes an empty array here
			// rather than an error.
			String[] names = ftp.listNames();
			return names == null ? new String[0] : names;
		}
		List<String> names = new ArrayList<String>();
		try {
			// The . and .. entries are dropped so that both protocols return only real names.
			for (Object entry : sftp.ls(".")) {
				String name = ((ChannelSftp.LsEntry) entry).getFilename();
				if (!name.equals(".") && !name.equals(".."))
					names.add(name);
			}
		} catch (SftpException e) {
			throw new IOException("Cannot list folder: " + e.getMessage(), e);
		}
		return names.toArray(new String[0]);
	}

	public void downloadFile(String localFolder, String localName, String remoteName) throws IOException {
		// The local file is created or truncated before the transfer starts, so a failed download
		// can leave a partial or empty file behind.
		try (OutputStream out = new FileOutputStream(new File(localFolder, localName))) {
			if (sftp != null)
				sftp.get(remoteName, out);
			else if (!ftp.retrieveFile(remoteName, out))
				throw new IOException("Cannot download " + remoteName + ": " + ftp.getReplyString());
		} catch (SftpException e) {
			throw new IOException("Cannot download " + remoteName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * -1 selects the default: orDefault(-1, 22) gives 22, while orDefault(2222, 22) gives 2222.
	 */
	private static int orDefault(int port, int dflt) {
		return port == -1 ? dflt : port;
	}
}
