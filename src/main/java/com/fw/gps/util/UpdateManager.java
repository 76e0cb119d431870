/*
 * Downloads a file on a worker thread while a horizontal progress dialog shows the percentage
 * done, then opens the package installer on it. The worker counts bytes as they pass through a
 * wrapping stream and posts message 0 after each read. When it ends, it posts message 1 carrying
 * the saved File, or null after an IOException, and the handler on the main thread dismisses the
 * dialog and then either installs the file or shows an error toast.
 */
package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.yw.mk.rsgps.R;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version with a progress dialog and hands it to the package installer.
 */
public class UpdateManager {
	private Context mContext;
	private ProgressDialog progressDialog;
	/**
	 * Content length from the server; it is -1 when unknown, and the handler then shows 0 percent.
	 */
	private int total;
	private int count;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// Progress in percent, while the size is known.
				progressDialog.setProgress(total > 0 ? (int) (count * 100L / total) : 0);
			} else {
				progressDialog.dismiss();
				if (msg.obj != null) {
					installApk((File) msg.obj);
				} else {
					Toast.makeText(mContext, R.string.waring_internet_error, 3000).show();
				}
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * The user has already agreed to update: download url at once.
	 */
	public void showNoticeDialog(final String url) {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(mContext.getResources().getString(R.string.loading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					total = conn.getContentLength();
					InputStream in = new FilterInputStream(conn.getInputStream()) {
						@Override
						public int read(byte[] b, int off, int len) throws IOException {
							int n = super.read(b, off, len);
							if (n > 0) {
								count += n;
								mHandler.sendEmptyMessage(0);
							}
							return n;
						}
					};
					file = new FileUtils().write2SDFromInput("update/", "rsgps.apk", in);
					in.close();
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					file = null;
				}
				// Posted after success and after an IOException alike, so the dialog, which cannot
				// be cancelled, is dismissed in both cases.
				mHandler.obtainMessage(1, file).sendToTarget();
			}
		}).start();
	}

	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
