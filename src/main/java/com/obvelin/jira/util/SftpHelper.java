package com.obvelin.jira.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

/**
 * SFTP upload over JSch with password login. The host may carry a port as "host:port" (22 when
 * absent). The server's host key is not checked against a known_hosts file.
 */
public class SftpHelper {
	private Session session;
	private ChannelSftp sftp;

	/**
	 * Connects and logs in; a refused connection or a wrong password throws IOException.
	 */
	public SftpHelper(String host, String user, String password) throws IOException {
		int port = 22;
		int colon = host.lastIndexOf(':');
		if (colon > 0) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		try {
			session = new JSch().getSession(user, host, port);
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect();
			sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect();
		} catch (JSchException e) {
			close();
			throw new IOException("Cannot open sftp session to " + host + ":" + port + " : " + e.getMessage(), e);
		}
	}

	/**
	 * Copies the local folder's content into remoteDir, creating remoteDir and its parents as
	 * needed. A file that fails is added to errors as "[path : message]" and the rest go on.
	 */
	public void uploadDir(String localDir, String remoteDir, List<String> errors) throws IOException {
		try {
			makeDirs(remoteDir);
		} catch (SftpException e) {
			throw new IOException("Cannot create remote folder " + remoteDir + " : " + e.getMessage(), e);
		}
		File[] files = new File(localDir).listFiles();
		if (files == null) {
			throw new IOException("Cannot read local folder " + localDir);
		}
		for (File f : files) {
			String remote = remoteDir + "/" + f.getName();
			try {
				if (f.isDirectory()) {
					uploadDir(f.getPath(), remote, errors);
				} else {
					sftp.put(f.getPath(), remote);
				}
			} catch (Exception e) {
				errors.add("[" + f.getPath() + " : " + e.getMessage() + "] ");
			}
		}
	}

	/**
	 * Creates each missing folder of the path in turn; an absolute path starts from "/".
	 */
	private void makeDirs(String remoteDir) throws SftpException {
		String path = remoteDir.startsWith("/") ? "/" : "";
		for (String part : remoteDir.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			path += part;
			try {
				sftp.stat(path);
			} catch (SftpException e) {
				sftp.mkdir(path);
			}
			path += "/";
		}
	}

	/**
	 * Safe to call on a half-open helper.
	 */
	public void close() {
		if (sftp != null) {
			sftp.disconnect();
		}
		if (session != null) {
			session.disconnect();
		}
	}
}
