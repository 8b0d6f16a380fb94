/*
 * Quartz job that copies a source folder into a dated subfolder of a target folder, uploads that
 * subfolder over SFTP, and removes old dated subfolders. execute reads every setting from the job
 * data map, checks both folders, then runs doBackup, sftpUpload and cleanupBackupFiles in that
 * order. Failures are logged and mailed to the admin address rather than thrown. The errorFiles
 * and successFiles lists are instance state: backupFiles fills them and each doBackup clears them.
 */
package com.obvelin.jira.util;

import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class BackupJob implements Job {
	/**
	 * These are keys into the JobDataMap that hold the job's settings.
	 */
	private static final String KEEP_FILE_DAYS = "keep file days";
	private static final String BACKUP_TARGET_FOLDER = "backup target folder";
	private static final String BACKUP_SOURCE_FOLDER = "backup source folder";
	private static final String BACKUP_ADMIN_EMAIL = "backup admin email";
	
	//SFTP
	private static final String SFTP_HOSTNAME = "sftp hostname";
	private static final String SFTP_USERNAME = "sftp username";
	private static final String SFTP_PASSWORD = "sftp password";
	private static final String SFTP_REMOTE_DIR = "sftp remoteDir";

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own copy. The yyyy-MM-dd
	 * pattern names the daily folders, and getBackupDate parses those names back with it.
	 */
	private static final ThreadLocal<SimpleDateFormat> DAILY_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	/**
	 * Holds relative paths. Because the list is cleared at the start of each doBackup, it
	 * describes only the latest run.
	 */
	private List<String> errorFiles = Lists.newArrayList(); 
	private List<String> successFiles = Lists.newArrayList();
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		String jobName = context.getJobDetail().getKey().getName();
		JobDataMap map = context.getJobDetail().getJobDataMap();
		
		String mailTo = map.getString(BACKUP_ADMIN_EMAIL);
		String source = map.getString(BACKUP_SOURCE_FOLDER);
		File sourceDir = new File(source);
		// A missing or non-directory source ends the job before any folder is created or any
		// upload happens.
		if(!sourceDir.exists() || !sourceDir.isDirectory()){
			TraceLogUtil.logBackupError("Backup source folder is not correct, please check {}", source);
			sendMailAlert(mailTo, "Backup source folder is not correct, please check " + source);
			return;
		} 
		String target = map.getString(BACKUP_TARGET_FOLDER);
		File targetDir = new File(target);
		if(!targetDir.exists() || !targetDir.isDirectory()){
			TraceLogUtil.logBackupError("Backup target folder is not correct, please check {}", target);
			sendMailAlert(mailTo, "Backup target folder is not correct, please check " + target);
			return;
		} 
		

		// The value stays -1 when the setting is missing or unparsable, which skips cleanup
		// because only positive values trigger it.
		int keepDays = -1;
		try {
			keepDays = map.getIntFromString(KEEP_FILE_DAYS);
		} catch (Exception e) {
			TraceLogUtil.logBackupError("Error for backup keep file days : {}", e.getMessage());
		}
		
		//Local Backup. 
		File localBackupDir = doBackup(jobName, sourceDir, targetDir, mailTo);

		//Sftp backup. 
		sftpUpload(map, mailTo, localBackupDir);
		
		//delete backup files. 
		if(keepDays > 0){
			cleanupBackupFiles(targetDir, keepDays, mailTo);
		}
	}


	private void sftpUpload(JobDataMap map, String mailTo, File localBackupDir) {
		String sftpHost = map.getString(SFTP_HOSTNAME);
		String sftpUser = map.getString(SFTP_USERNAME);
		String sftpPass = map.getString(SFTP_PASSWORD);
		String sftpRemoteDir = map.getString(SFTP_REMOTE_DIR);
		
		SftpHelper sftp = null;
		try {
			sftp = new SftpHelper(sftpHost, sftpUser, sftpPass);
			// Uploads go under a per-day remote subfolder that has the same yyyy-MM-dd name as the
			// local folder.
			sftpRemoteDir += "/" + DAILY_FORMATTER.get().format(new Date());
			TraceLogUtil.logBackupInfo("Start sftp transfer, from {} to {}:{} at {}", localBackupDir.getPath(), sftpHost, sftpRemoteDir, new Date().toGMTString()); 
			List<String> errors = Lists.newArrayList();
			// Per-file failures are collected into errors and mailed once after the transfer ends.
			sftp.uploadDir(localBackupDir.getPath(), sftpRemoteDir, errors);
			TraceLogUtil.logBackupInfo("End sftp transfer, from {} to {}:{} at {}", localBackupDir.getPath(), sftpHost, sftpRemoteDir, new Date().toGMTString());
			if(!errors.isEmpty()){
				String detail = Joiner.on("\n").skipNulls().join(errors);
				TraceLogUtil.logBackupError("Error found when sftp uploading at {} : [{}]", new Date().toGMTString(), detail);
				sendMailAlert(mailTo, "Error found when sftp uploading at " + new Date().toGMTString() + ", details as follows: \n\n"+detail);
			}
		} catch (IOException e) {
			TraceLogUtil.logException("Error found when sftp uploading", e);
			sendMailAlert(mailTo, "Error found when sftp uploading at " + new Date().toGMTString() + ", details as follows: \n\n"+e.getMessage());
		} finally {
			// The connection is closed whether the upload succeeded or threw.
			if(sftp != null){
				sftp.close();
			}
		}
	}


	/**
	 * Only direct subdirectories of the target root are considered. Each is dated by its name and
	 * deleted recursively when it is more than keepDays whole days old. For example, with keepDays
	 * 7, a folder dated 8 days ago is deleted and one dated 7 days ago is kept.
	 */
	protected void cleanupBackupFiles(File targetDir, int keepDays, String email) {
		List<String> deleted = Lists.newArrayList();
		List<String> errors = Lists.newArrayList();
		Date now = new Date();
		
		File[] files = targetDir.listFiles();
		for(File f : files){
			if(f.isDirectory()){
				// A name that is not a yyyy-MM-dd date parses to now, which gives 0 days, so such
				// a folder is never deleted.
				Date d = getBackupDate(f);
				int days = daysBetween(d, now);
				if(days > keepDays){
					try {
						FileUtils.deleteDirectory(f);
						deleted.add(f.getPath());
					} catch (IOException e) {
						// Failures are collected so that one undeletable folder does not stop the
						// others from being removed.
						errors.add("[" + f.getPath() + " : " + e.getMessage() + "] ");
					}
				}
			}
		}
		
		if(!errors.isEmpty()){
			String detail = Joiner.on(",").skipNulls().join(errors);
			TraceLogUtil.logBackupError("Error found when deleting backup folders : [{}]", detail);
			sendMailAlert(email, "Error found when deleting backup folder at " + new Date().toGMTString() + ", details as follows: \n\n" + detail);
		}
		
		if(!deleted.isEmpty()){
			TraceLogUtil.logBackupInfo("Success to delete folders : [{}]", Joiner.on(",").skipNulls().join(deleted));
		}
	}


	/**
	 * Counts whole days with Joda-Time, so two times 23 hours apart give 0.
	 */
	protected int daysBetween(Date from, Date to) {
		return Days.daysBetween(new DateTime(from), new DateTime(to)).getDays();
	}


	protected Date getBackupDate(File f) {
		try {
			return DAILY_FORMATTER.get().parse(f.getName());
		} catch (ParseException e) {
			TraceLogUtil.logBackupError("Cannot get the backup date for folder {}", f.getPath());
			return new Date();
		}
	}


	/**
	 * The targetDir parameter is replaced by today's subfolder. That subfolder is returned so that
	 * sftpUpload sends exactly what was just written.
	 */
	protected File doBackup(String jobName, File sourceDir, File targetDir, String email) {
		errorFiles.clear();
		successFiles.clear();
		targetDir = prepareDailyBackupFolder(targetDir);
		TraceLogUtil.logBackupInfo("Start backup job {}, from {} to {} at {}", jobName, sourceDir.getPath(), targetDir.getPath(), new Date().toGMTString());
		backupFiles(sourceDir, targetDir);
		TraceLogUtil.logBackupInfo("End backup job {}, from {} to {} at {}", jobName, sourceDir.getPath(), targetDir.getPath(), new Date().toGMTString());
		
		if(!errorFiles.isEmpty()){
			String detail = Joiner.on(",").skipNulls().join(errorFiles);
			TraceLogUtil.logBackupError("Backup erorrs with files :{}", detail);
			sendMailAlert(email, "Error found in backuping files at " + new Date().toGMTString() + ", details as follows: \n\n"+detail);
		}		
		
		TraceLogUtil.logBackupInfo("Backup {} files in total", String.valueOf(successFiles.size()));
		return targetDir;
	}

	protected void sendMailAlert(String to, String body) {
		new EmailHelper().setTo(to).setText(body).send();
	}
	
	
	/**
	 * Today's folder is created only if it is missing. A second run on the same day reuses it, and
	 * files with the same names are overwritten.
	 */
	public File prepareDailyBackupFolder(File backupRootDir){
		File dir = new File(backupRootDir, DAILY_FORMATTER.get().format(new Date())); 
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	
	public void backupFiles(File source, File backupParentDir){
		// Pre-order traversal visits each directory before its contents, so target directories
		// exist before files are copied into them.
		FluentIterable<File> itor = Files.fileTreeTraverser().preOrderTraversal(source);
		for(File file : itor){
			// The source path prefix is cut off. For source /data and file /data/a/b.txt, this
			// gives /a/b.txt, which is copied to backupParentDir/a/b.txt. The source root itself
			// maps to the backup folder.
			String relativePath = file.getPath().substring(source.getPath().length());
			try {
				File target = new File(backupParentDir, relativePath);
				if(file.isFile()){
					Files.copy(file, target);
					successFiles.add(relativePath);
				}else if(file.isDirectory()){
					target.mkdirs();
				}
			} catch (Exception e) {
				TraceLogUtil.logException(e);
				errorFiles.add("[" + relativePath + " : "+ e.getMessage() +"] ");
			}
		}
	}
	
	
	/**
	 * Prints today's folder name in the daily format.
	 */
	public static void main(String[] args) {
		System.out.println(DAILY_FORMATTER.get().format(new Date()));
	}
	
}
