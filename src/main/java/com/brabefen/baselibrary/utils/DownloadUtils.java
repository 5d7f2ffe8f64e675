/*
 * Downloads a file into a folder and opens it with the app registered for its MIME type. download
 * checks that fileName stays inside savePath and opens a copy that is already present. Otherwise
 * it fetches the file with xUtils behind a progress dialog and opens the result. Every failure is
 * reported by toast.
 */
package com.brabefen.baselibrary.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DownloadUtils {

	private ProgressDialog progressDialog;
	private Context context;

	public DownloadUtils(Context context) {
		this.context = context;
	}

	public void download(final String resPath, final String savePath, String fileName) {
		File file = new File(savePath);
		File targerFile = new File(savePath, fileName);
		// Names that resolve outside savePath, such as ../x.apk, are rejected before any folder is
		// created or any request is sent.
		if (!isInsideDir(file, targerFile)) {
			ToastUtil.showShortMessage(context,"下载文件失败");
			return;
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		// A file already present under this name is opened without contacting the server.
		if (targerFile.exists()) {
			openFile(targerFile);
		} else {
			final ProgressDialog progressDialog = this.progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("文件下载中。。。");
			progressDialog.show();
			RequestParams requestParams = new RequestParams(resPath);
			requestParams.setSaveFilePath(savePath + "/" + fileName);
			// Auto-rename is off so the saved name matches fileName, which the existence check
			// above relies on.
			requestParams.setAutoRename(false);
			x.http().get(requestParams, new Callback.ProgressCallback<File>() {
						@Override
						public void onSuccess(File result) {
							openFile(result);
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							ToastUtil.showShortMessage(context,"下载文件失败");
						}

						@Override
						public void onCancelled(CancelledException cex) {

						}

						@Override
						public void onFinished() {
							// Runs after success or error, so the dialog closes in both cases.
							progressDialog.dismiss();
						}

						@Override
						public void onWaiting() {

						}

						@Override
						public void onStarted() {

						}

						@Override
						public void onLoading(long total, long current, boolean isDownloading) {

						}
					}
			);
		}
	}

	private static boolean isInsideDir(File dir, File target) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/ab from passing a prefix check
			// against /data/a, and canonical paths resolve .. segments.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void openFile(File file) {
		if (!file.exists()) {
			Toast.makeText(context, "文件打开失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		// This flag is needed because context may not be an Activity, and starting an activity
		// from another Context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		/* 设置intent的Action属性 */
		intent.setAction(Intent.ACTION_VIEW);
		/* 获取文件file的MIME类型 */
		String type = FileUtils.getMIMEType( file);
		/* 设置intent的data和Type属性。 */
		intent.setDataAndType(/* uri */Uri.fromFile(file), type);
		/* 跳转 */
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			ToastUtil.showShortMessage(context,"文件不能打开，请下载相关软件！");
			e.printStackTrace();
		}
	}
}
