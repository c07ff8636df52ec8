// Stand-in for afinal's FinalHttp (net.tsz.afinal), which no registry reached here serves:
// only the download that UpdateManager calls.
package net.tsz.afinal;

import java.io.File;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class FinalHttp {

	public HttpHandler download(String url, String target, boolean isResume, AjaxCallBack<File> callBack) {
		HttpHandler handler = new HttpHandler(url, new File(target), isResume, callBack);
		new Thread(handler).start();
		return handler;
	}
}
