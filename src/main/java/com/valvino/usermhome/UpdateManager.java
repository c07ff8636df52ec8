/*
 * Checks a version endpoint for a newer build of this app and, if the user agrees, downloads and
 * installs it. checkUpdate sends a Volley JSON request, and its response is passed to
 * mGetVersionHandler, which stores the server's version fields and compares them with the
 * installed version code. Accepting the notice dialog opens a progress dialog and starts the
 * download. Progress and completion reach mUpdateProgressHandler as DOWNLOADING and
 * DOWNLOAD_FINISH messages. Installation starts only when the downloaded archive has this app's
 * package name and the same signatures as the installed copy.
 */
package com.valvino.usermhome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.Arrays;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

	/**
	 * These are the msg.what codes that DownloadHandler switches on.
	 */
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final String PATH = "http://updates.example/api/version?type=android";
	private Context mContext;

	private String mVersion_Code;// 服务器端版本号
	private String mVersion_Name;// 服务器端版本名称
	private String mVersion_path;

	private int mProgress;
	private Dialog mDownloadDialog;

	private HttpHandler loadHandler;

	/**
	 * Set by the download dialog's cancel button. It is read only in onSuccess, where it makes the
	 * finished file go uninstalled.
	 */
	private boolean mIsCancel = false;

	private ProgressBar mProgressBar;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 检查软件是否有更新版本
	 */
	public void checkUpdate() {
		// 将访问地址封装为一个请求
		RequestQueue q = Volley.newRequestQueue(mContext);
		// A null request body makes this a GET request.
		Request<JSONObject> requestJson = new JsonObjectRequest(PATH,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The queue is built for this single request, so it is stopped in both the
						// success and the error path.
						q.stop();
						// 发送消息并处理
						Message msg = Message.obtain();
						msg.obj = response;
						mGetVersionHandler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						q.stop();
						System.out.println(error.toString());
					}
				});
		q.add(requestJson);

	}

	/**
	 * Reads data.versionCode, data.versionName and data.path from the response. Any missing key
	 * raises JSONException, which is caught, so no dialog is shown.
	 */
	private Handler mGetVersionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 这里写视图效果，因为已经封装为一个消息msg

			JSONObject response = (JSONObject) msg.obj;
			System.out.println(response.toString());
			try {
				JSONObject data = response.getJSONObject("data");
				mVersion_Code = data.getString("versionCode");
				mVersion_Name = data.getString("versionName");
				mVersion_path = data.getString("path");

				if (isUpdate()) {
					showNoticeDialog();
					Log.i("showNoticeDialog",
							"----------------------------------------------显示更新对话框-----------------------------------------------");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
	};

	/**
	 * 检查软件是否有更新版本
	 * @return boolean    服务器版本号大于本地版本号时返回 true
	 */
	protected boolean isUpdate() {
		// versionCode must be a decimal integer string. For example, a server value of "12"
		// against an installed code of 11 returns true.
		int new_code = Integer.parseInt(mVersion_Code);
		// If the package lookup fails, old_code stays 0, so any server code above 0 counts as
		// newer.
		int old_code = 0;
		try {
			old_code = mContext.getPackageManager().getPackageInfo("com.valvino.usermhome", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return new_code > old_code;
	}

	/**
	 * 显示提示更新对话框
	 */
	protected void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("软件有新的更新，要下载更新吗？");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * 下载版本进度条对话框
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("下载中");
		builder.setMessage("数据加载中，请稍后...");

		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.dialog_progress, null);
		// Stored so that DownloadHandler can update the bar on each DOWNLOADING message.
		mProgressBar = v.findViewById(R.id.id_progress);
		builder.setView(v);

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mIsCancel = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();

		// The download starts only after the dialog is shown, so mProgressBar is already set when
		// the first progress message arrives.
		downloadAPK();
	}

	/**
	 * 下载版本文件
	 */
	private void downloadAPK() {
		FinalHttp fh = new FinalHttp();
		String homeDir = Environment.getExternalStorageDirectory().getPath() + "/mhome";

		File dir = new File(homeDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Every download writes to the same fixed path under the mhome folder.
		String target = homeDir + "/mhome.apk";
		loadHandler = fh.download(mVersion_path, target, true,
				new AjaxCallBack<File>() {
					@Override
					public void onLoading(long count, long current) {
						// Percentage of bytes received so far. For example, current 500000 of
						// count 2000000 gives 0.25 * 100 = 25.
						mProgress = (int) (((float) current / count) * 100);
						mUpdateProgressHandler.sendEmptyMessage(DOWNLOADING);
						Log.i("Count", count + "");
						Log.i("current", current + "");
					}

					@Override
					public void onSuccess(File file) {
						Log.i("onSuccess", file.getName());
						loadHandler.stop();
						// 用户已取消下载时不再安装
						if (mIsCancel) {
							return;
						}
						// Replaces the placeholder handler with one that holds the downloaded
						// file, so DOWNLOAD_FINISH has a file to install.
						mUpdateProgressHandler=new DownloadHandler(file);
						mUpdateProgressHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					}
				});
	}

	
	/**
	 * Handles both message kinds: progress messages update the bar, and the finish message closes
	 * the dialog and installs the file held in f.
	 */
	class DownloadHandler extends Handler{
		File f;
		
		public DownloadHandler(File file){
			f = file;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOADING:
				mProgressBar.setProgress(mProgress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installAPK(f);
				break;
			}
		}
	}
	
	
	/**
	 * Starts with an empty file, which is enough for DOWNLOADING messages because only
	 * DOWNLOAD_FINISH reads f.
	 */
	private Handler mUpdateProgressHandler = new DownloadHandler(new File(""));

	/**
	 * 安装应用
	 * 
	 * @param f 下载完成的安装包
	 */
	private void installAPK(File f) {
		// The install intent is sent only for an archive that passes the package-name and
		// signature check.
		if (!hasSameSignature(f)) {
			Log.w("installAPK", "package signature does not match: " + f.getName());
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://" + f.toString());
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * 安装包须与当前应用包名相同且签名一致
	 */
	private boolean hasSameSignature(File apk) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		// Rejects the archive if it can't be parsed, has no signatures or declares a different
		// package name.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !"com.valvino.usermhome".equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo("com.valvino.usermhome", PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element in order, so they
			// match only when they have the same length and the signatures are equal at each
			// position.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

}
