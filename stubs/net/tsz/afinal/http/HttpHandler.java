// Stand-in for afinal's HttpHandler (net.tsz.afinal), which no registry reached here serves:
// one download over URLConnection, so the JVM's proxy settings apply.
package net.tsz.afinal.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler implements Runnable {

	private final String url;
	private final File target;
	private final boolean isResume;
	private final AjaxCallBack<File> callBack;
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile boolean stopped;

	public HttpHandler(String url, File target, boolean isResume, AjaxCallBack<File> callBack) {
		this.url = url;
		this.target = target;
		this.isResume = isResume;
		this.callBack = callBack;
	}

	/**
	 * Unlike afinal, this never calls onStart before the transfer.
	 */
	@Override
	public void run() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			long have = isResume ? target.length() : 0;
			if (have > 0) {
				c.setRequestProperty("Range", "bytes=" + have + "-");
			}
			// Only a 206 answer holds the rest; any other body is the whole file.
			boolean append = c.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
			long current = append ? have : 0;
			long count = current + c.getContentLengthLong();
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target, append)) {
				byte[] buffer = new byte[8192];
				for (int n; !stopped && (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					final long done = current += n;
					main.post(() -> callBack.onLoading(count, done));
				}
			}
			if (!stopped) {
				main.post(() -> callBack.onSuccess(target));
			}
		} catch (IOException e) {
			// A failure is only logged here; afinal passes it to the callback's onFailure.
			Log.e("HttpHandler", "download failed: " + url, e);
		}
	}

	/** Ends a transfer under way; nothing more is reported. */
	public void stop() {
		stopped = true;
	}
}
