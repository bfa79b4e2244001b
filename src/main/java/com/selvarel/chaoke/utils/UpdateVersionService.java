/*
 * Checks for an update in three stages. CheckTask fetches the version JSON off the main thread
 * and, when its version_code exceeds the installed one, showNoticeDialog asks the user. Confirming
 * opens the download dialog and starts DownloadApk on a plain thread. That thread writes the APK
 * and the shared progress field, and posts message codes to a main-looper handler. Only the
 * handler touches the views, dismisses the dialog and starts the installer. The cancel button sets
 * the volatile cancelUpdate flag, which the download loop checks between chunks.
 */
package com.selvarel.chaoke.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.trainingbox.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新: asks the server for the newest version; when it is newer than the installed one it is
 * offered in a dialog, downloaded with its progress shown and handed to the package installer.
 */
public class UpdateVersionService {
	private static final String VERSION_URL = "http://www.sports-api.example/api/app/version";
	private static final String APK_NAME = "chaoke.apk";
	/**
	 * Message codes the download thread posts to handler.
	 */
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAILED = 3;

	private final String auth_token;
	private final Context context;

	private int versionCode;
	private String versionName;
	private String description;
	private String downloadUrl;

	/**
	 * Percent set by the download thread before each DOWNLOADING message and shown when handler
	 * processes it.
	 */
	private int progress;
	/**
	 * Volatile so that the download thread sees the write made by the cancel button.
	 */
	private volatile boolean cancelUpdate = false;
	private ProgressBar updateProgress;
	private TextView progress_text;
	private Dialog downloadDialog;
	private File apkFile;

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOADING:
				updateProgress.setProgress(progress);
				progress_text.setText(progress + "%");
				break;
			case DOWNLOAD_FINISH:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAILED:
				downloadDialog.dismiss();
				Toast.makeText(context, context.getResources().getString(R.string.main_menu_network_connection_exception),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	public UpdateVersionService(String auth_token, Context context) {
		this.auth_token = auth_token;
		this.context = context;
	}

	/** 检查更新 */
	public void checkUpdate() {
		new CheckTask().execute(VERSION_URL);
	}

	/**
	 * Returns 0 when the package is not found, so any server version_code above 0 is offered.
	 */
	private int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}

	private class CheckTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			ArrayList<BasicNameValuePair> lists = new ArrayList<BasicNameValuePair>();
			lists.add(new BasicNameValuePair("auth_token", auth_token));
			lists.add(new BasicNameValuePair("platform", "android"));
			try {
				// auth_token and platform=android go in the query string. A network failure
				// returns null, which onPostExecute ignores.
				return HttpService.toString(HttpService.getEntity(params[0], lists, HttpService.GET));
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (null == result) {
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				// getString coerces, so success given as the number 1 or as the text "1" both
				// pass. Any missing required field throws, and the catch below drops the answer
				// without showing anything.
				if ("1".equals(json.getString("success"))) {
					JSONObject data = json.getJSONObject("data");
					versionCode = data.getInt("version_code");
					versionName = data.getString("version_name");
					// optString turns a missing description into an empty line in the dialog.
					description = data.optString("description");
					downloadUrl = data.getString("url");
					if (versionCode > getVersionCode()) {
						showNoticeDialog();
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	/** 提示有新版本 */
	private void showNoticeDialog() {
		new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.caution))
				.setMessage(versionName + "\n" + description)
				.setPositiveButton(context.getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton(context.getResources().getString(R.string.cancel), null).create().show();
	}

	/** 下载进度对话框 */
	private void showDownloadDialog() {
		// Inflated in the dialog's theme, so that the text takes its colour on the dialog's panel.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View v = LayoutInflater.from(builder.getContext()).inflate(R.layout.downloaddialog, null);
		updateProgress = (ProgressBar) v.findViewById(R.id.updateProgress);
		progress_text = (TextView) v.findViewById(R.id.progress_text);
		downloadDialog = builder.setView(v)
				.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The loop stops at its next check. No message is sent afterwards, since
						// the dialog is already dismissed here.
						cancelUpdate = true;
					}
				}).create();
		downloadDialog.show();
		// Runs off the main thread because network I/O is not allowed there.
		new Thread(new DownloadApk()).start();
	}

	private class DownloadApk implements Runnable {
		@Override
		public void run() {
			// App-specific external folder, or internal storage when external storage is
			// unavailable.
			File dir = context.getExternalFilesDir(null);
			if (dir == null) {
				dir = context.getFilesDir();
			}
			apkFile = new File(dir, APK_NAME);
			InputStream in = null;
			FileOutputStream out = null;
			try {
				HttpEntity entity = HttpService.getEntity(downloadUrl, null, HttpService.GET);
				long length = entity.getContentLength();
				in = HttpService.getStream(entity);
				out = new FileOutputStream(apkFile);
				long count = 0;
				byte[] buf = new byte[1024];
				for (int n; !cancelUpdate && (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					count += n;
					if (length > 0) {
						// Example: 512000 of 2048000 bytes gives 25. The multiplication is done in
						// long, so large files do not overflow. When the server sends no length
						// (-1), progress is never updated.
						progress = (int) (count * 100 / length);
						handler.sendEmptyMessage(DOWNLOADING);
					}
				}
				// Reached after a full read; a cancelled run posts nothing.
				if (!cancelUpdate) {
					handler.sendEmptyMessage(DOWNLOAD_FINISH);
				}
			} catch (IOException e) {
				// Any I/O error, including a timeout from HttpService, dismisses the dialog and
				// shows the network error toast.
				handler.sendEmptyMessage(DOWNLOAD_FAILED);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/** 安装下载的APK */
	private void installApk() {
		if (!apkFile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK allows starting the installer from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
