/*
 * Serves firmware files from the app's assets over HTTP so a device on the same network can
 * download them. Files come from the asset folder named by BuildConfig.Company through AssertUtil.
 * HEAD returns only the headers, and GET streams the file with a fixed length. Unknown files and
 * other methods fall back to the NanoHTTPD default.
 */
package org.telteto.tools;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

import org.torvalio.telteto.BuildConfig;

public class AndroidHttpServer extends NanoHTTPD {

	private static final String TAG = "AndroidHttpServer";

	private Context context = null;
	private String path = "";

	public AndroidHttpServer(Context context, String address, int port) {
		super(address, port);
		this.context = context;
		path = BuildConfig.Company;
		Log.d(TAG, address + " - " + port);
	}

	private InputStream inputStream = null;
	private Response response = null;

	@Override
	public Response serve(IHTTPSession session) {
		// 获取请求的uri和method
		String uri = session.getUri();
		Method method = session.getMethod();
		Log.d(TAG, "uri :" + uri);
		if (!uri.equals("/")) {
			uri = "/" + uri;
		}
		// Drops the first character. For any URI other than "/", the prefix added above means one
		// leading slash remains in fileName, and that same name is echoed in Content-Disposition.
		String fileName = uri.substring(1, uri.length());
		// A missing or empty asset, whose reported length is zero or less, gets the base class
		// response for every method.
		if (AssertUtil.getInstance(context).getFileLengthFromAssets(path,fileName) <= 0) return super.serve(session);




		// 这里是HEAD请求能进入的代码块
		if (Method.HEAD.equals(method)) {
			// The body is empty, and the real size goes only into the Content-Length header, so a
			// client can learn it without downloading the file.
			response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", "");
			// 设置Content-Disposition
			response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
			// 添加Content—length字段
			String length = "0";
			if (AssertUtil.getInstance(context).getFileLengthFromAssets(path,fileName) > 0) {
				length = String.valueOf(AssertUtil.getInstance(context).getFileLengthFromAssets(path,fileName));
			}
			response.addHeader("Content-Length", length);

			return response;
		}

		// 这里是get请求能进入的代码块
		if (Method.GET.equals(method)) {
			long length_l = -1;
			// 传入文件名称，返回一个inputStream
			if (AssertUtil.getInstance(context).getFileLengthFromAssets(path,fileName) > 0) {
				inputStream = AssertUtil.getInstance(context).getFileFromAssets(path,fileName);
				length_l = AssertUtil.getInstance(context).getFileLengthFromAssets(path,fileName);
			}



			// Sends exactly length_l bytes from the asset stream. The length check above already
			// rejected empty assets, so both the stream and the length are set by this point.
			response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", inputStream, length_l);
			// 添加Content-Disposition和Content—length字段
			response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
			response.addHeader("Content-Length",String.valueOf(length_l));

			return response;
		}

		// 否则交给父类处理
		return super.serve(session);
	}

}
