/*
 * Starts share flows through an Android chooser for four things: the installed APK copied to
 * external storage, plain text, text written to a file in the external cache, and a store link to
 * the app. Recipients and subject set through the setters are applied only by shareText and
 * shareFile. shareApk and shareAppLink always use the app name as the subject. Chooser titles for
 * the APK and link shares come from StringTranslator keys, while shareText and shareFile use their
 * subject argument.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.List;

import org.renvaren.app.android.common.ActivityHelper;
import org.renvaren.app.android.common.util.FileUtils;
import org.renvaren.app.lib.common.AppInfo;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.common.util.StringUtils;

public class ShareHelper {
	private Context context;
	private AppInfo appInfo;
	private String recipients;
	private String subject;
	private ActivityHelper activityHelper = null;

	public ShareHelper(Context context, AppInfo appInfo) {
		this.context = context;
		this.appInfo = appInfo;
	}

	private void addRecipients(Intent intent) {
		if (hasRecipients()) {
			// The stored string is split on commas, and EXTRA_EMAIL is added only when the split
			// yields at least one entry.
			List<String> values = StringUtils.split(recipients, ',');
			if (!values.isEmpty()) {
				intent.putExtra(Intent.EXTRA_EMAIL, values.toArray(new String[0]));
			}
		}		
	}
	
	private void applySubject(Intent intent) {
		// A null or empty subject falls back to the app name.
		String subj = hasSubject() ? subject : appInfo.getName();
		intent.putExtra(Intent.EXTRA_SUBJECT, subj);
	}
	
	private String translate(String value) {
		return StringTranslator.INSTANCE.translate(value);
	}
	
	private boolean hasRecipients() {
		return StringUtils.isNotEmpty(this.recipients);
	}
	
	private boolean hasSubject() {
		return StringUtils.isNotEmpty(this.subject);
	}

	public void shareApk() {
		// Path of the installed APK; when it is empty, nothing happens.
		String apkPath = context.getApplicationInfo().publicSourceDir;
		
		if (StringUtils.isNotEmpty(apkPath)) {
			// The copy goes to the root of external storage under the file name from AppInfo.
			String target = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appInfo.getApkFilename();
			
			Log.i("Sharing", "From: " + apkPath);
			Log.i("Sharing", "To:   " + target);
			
			File src = new File(apkPath);
			File dst = new File(target);
			// An existing file is deleted first, so the copy starts from nothing.
			if (dst.exists() && dst.isFile()) {
				dst.delete();
				dst = new File(target);
			}
			
			FileUtils.copyFile(src, dst);

			// Check to see if the file was copied correctly
			if (FileUtils.exists(target)) {
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
		
		        // Always add the subject
				share.putExtra(Intent.EXTRA_SUBJECT, appInfo.getName());
		
		        // From API 19 the APK MIME type is used; earlier versions use any type.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        	share.setType("application/vnd.android.package-archive");
		        } else {
		        	share.setType("*/*");
		        }
		
		        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dst));
		        Intent chooser = Intent.createChooser(share, translate("Share_Apk_File_Via"));
		    	context.startActivity(chooser);
			} else {
				Log.e("Sharing", "File not found: " + target);
			}
		}
	}

	public void setRecipients(String value) {
		this.recipients = value;
	}

	public void shareText(String subject, String content) {
        Intent share = new Intent();

        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, content);
        addRecipients(share);
        applySubject(share);
        // The chooser title is the subject argument, separate from EXTRA_SUBJECT, which comes from
        // setSubject or the app name.
        Intent chooser = Intent.createChooser(share, subject);
    	context.startActivity(chooser);
	}

	public void shareFile(String subject, String content, String fileName) {
		File cacheDir = context.getExternalCacheDir();
        
		String targetFile = FileUtils.combine(cacheDir.getAbsolutePath(), fileName);
		// If the write leaves no file, nothing is shared and nothing is logged.
		FileUtils.writeTextFile(content, targetFile);
		
		if (FileUtils.exists(targetFile)) {
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.setType("text/plain");
			addRecipients(share);
			applySubject(share);
	        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(targetFile)));
	        Intent chooser = Intent.createChooser(share, subject);
	    	context.startActivity(chooser);
		}
	}

	public void shareAppLink() {
		try {
			Intent sharingIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBodyText = "\n"
					+ translate("Share_App_Link_Recommend")
					+ "\n\n"
					+ "https://play.google.com/store/apps/details?id="
					+ appInfo.getPackageName() + " \n\n";
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					appInfo.getName());
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					shareBodyText);
			Intent chooser = Intent.createChooser(sharingIntent, translate("Share_App_Link_Via"));
	    	context.startActivity(chooser);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
