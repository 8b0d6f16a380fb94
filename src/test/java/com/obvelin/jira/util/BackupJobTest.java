/*
 * Starts an SFTP server on a free local port that accepts a single account over a temporary root,
 * and an SMTP server accepting the mail account the job uses. Each test starts the scheduler from
 * its shipped configuration, repoints source, target, SFTP host and password, fires the job once
 * and waits for it. It then checks the dated local copy, the upload under backup/<date> on the
 * SFTP root, the pruning of old dated folders and the mail sent to the admin.
 */
package com.obvelin.jira.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs the shipped backup job through Quartz against an SFTP server and an SMTP server on this
 * machine. EmailHelper sets only the host of mail.properties, so mail goes to port 25.
 */
public class BackupJobTest {
	/**
	 * Gives each test fresh source, target and SFTP folders, removed after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The job writes into a folder named by today's date in this pattern, for example 2024-06-03.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	private File source, target, remoteRoot;
	private SshServer sshd;
	private GreenMail mail;

	@Before
	public void setUp() throws Exception {
		source = tmp.newFolder("data");
		FileUtils.write(new File(source, "jira_server.json"), "[]", StandardCharsets.UTF_8);
		FileUtils.write(new File(source, "sub/settings.json"), "{}", StandardCharsets.UTF_8);
		target = tmp.newFolder("backup");
		// A dated folder from long ago is removed by the job; "keep-me" does not have a date name
		// and stays.
		new File(target, "2000-01-01").mkdir();
		new File(target, "keep-me").mkdir();
		remoteRoot = tmp.newFolder("sftp");

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, read back later with getPort for the job's host
		// entry.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "gantt".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Every SFTP session is rooted at remoteRoot, so an upload to backup/<date> lands under
		// that folder.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(remoteRoot.toPath()));
		sshd.start();

		// EmailHelper always logs in, with the account of mail.properties.
		Properties props = new Properties();
		// The sender, login and password come from the same resource EmailHelper reads, so
		// GreenMail accepts its login.
		props.load(EmailHelper.class.getResourceAsStream("mail.properties"));
		mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.setUser(props.getProperty("mail.from"), props.getProperty("mail.username"), props.getProperty("mail.password"));
		mail.start();
	}

	@After
	public void tearDown() throws Exception {
		mail.stop();
		sshd.stop(true);
	}

	/** Loads quartz.properties and quartz_data.xml as shipped, repoints the job data and fires the job once. */
	private void runShippedJob(String sourcePath, String sftpPassword) throws Exception {
		Scheduler scheduler = new StdSchedulerFactory("quartz.properties").getScheduler();
		try {
			scheduler.start();
			JobKey key = new JobKey("backup", "backup");
			JobDetail shipped = scheduler.getJobDetail(key);
			// Eight data entries and one trigger confirm the shipped job was loaded before any
			// entry is overridden.
			assertEquals(8, shipped.getJobDataMap().size());
			assertEquals(1, scheduler.getTriggersOfJob(key).size());
			// Only four entries are replaced; the rest, such as the SFTP user and the admin
			// address, stay as shipped.
			JobDetail job = shipped.getJobBuilder()
					.usingJobData("backup source folder", sourcePath)
					.usingJobData("backup target folder", target.getPath())
					.usingJobData("sftp hostname", "127.0.0.1:" + sshd.getPort())
					.usingJobData("sftp password", sftpPassword)
					.build();
			// Replacing the stored job keeps its key, so triggering that key runs the repointed
			// data.
			scheduler.addJob(job, true, true);
			// triggerJob returns at once; the listener counts down after the run, whether it
			// finished or threw.
			CountDownLatch done = new CountDownLatch(1);
			scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
				public String getName() {
					return "test";
				}

				public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
					done.countDown();
				}
			});
			scheduler.triggerJob(key);
			assertTrue(done.await(60, TimeUnit.SECONDS));
		} finally {
			// Shutting down and waiting for running jobs keeps scheduler threads out of the next
			// test.
			scheduler.shutdown(true);
		}
	}

	@Test
	public void copiesUploadsAndCleansUp() throws Exception {
		runShippedJob(source.getPath(), "secret");
		assertTrue(new File(target, today + "/sub/settings.json").isFile());
		assertTrue(new File(remoteRoot, "backup/" + today + "/jira_server.json").isFile());
		assertTrue(new File(remoteRoot, "backup/" + today + "/sub/settings.json").isFile());
		assertFalse(new File(target, "2000-01-01").exists());
		assertTrue(new File(target, "keep-me").exists());
		// A successful run sends no mail.
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void mailsAdminWhenSftpLoginFails() throws Exception {
		runShippedJob(source.getPath(), "wrong");
		// The local copy is still made when the SFTP login fails; only the upload is missing.
		assertTrue(new File(target, today + "/jira_server.json").isFile());
		assertFalse(new File(remoteRoot, "backup").exists());
		assertMailed("sftp uploading");
	}

	@Test
	public void mailsAdminWhenSourceIsMissing() throws Exception {
		runShippedJob(new File(tmp.getRoot(), "missing").getPath(), "secret");
		// With no source folder no dated folder is made, and the admin is told.
		assertFalse(new File(target, today).exists());
		assertMailed("source folder");
	}

	private void assertMailed(String text) throws Exception {
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		// Exactly one message, sent to admin@localhost only, carrying the given text in its body.
		assertEquals("admin@localhost", GreenMailUtil.getAddressList(received[0].getAllRecipients()));
		assertTrue(GreenMailUtil.getBody(received[0]).contains(text));
	}
}
