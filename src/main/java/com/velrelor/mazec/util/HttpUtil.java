/*
 * Static helpers for blocking HTTP calls with the Apache HttpClient, plus a reader for key=value
 * lines in a text body. get and postJson each build a new client with the given connect and read
 * timeouts and run one request. They return the body only for status 200; any other status, a
 * timeout or any exception yields null. In every case the client's connection manager is shut down
 * afterwards. getListValue scans text for the first line starting with "key=" and returns the rest
 * of that line.
 */
package com.velrelor.mazec.util;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	/**
	 * ＨＴＴＰ（ＧＥＴ）通信する。
	 *
	 * @param urlStr ＵＲＬ文字列
	 * @param connectionTimeout 接続タイムアウト値
	 * @param socketTimeout ソケットタイムアウト値
	 * @param charSet 文字セット名
	 * @return 通信した文字列
	 */
	public static String get(String urlStr, int connectionTimeout,
			int socketTimeout, final String charSet) {
		// Set connection timeout
		HttpParams httpParams = new BasicHttpParams();
		// The timeouts are in milliseconds; 0 means wait indefinitely.
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		// A new client per call means no connections are reused between calls.
		HttpClient client = new DefaultHttpClient(httpParams);

		String ret = null;
		try {
			HttpGet method = new HttpGet(urlStr);

			ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
				public String handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					// Every status other than 200, such as 404 or 500, returns null, the same
					// value a network failure gives.
					switch (response.getStatusLine().getStatusCode()) {
						case HttpStatus.SC_OK: {
							// charSet is used only when the response does not declare its own
							// charset.
							return EntityUtils.toString(response.getEntity(), charSet);
						}
					}

					return null;
				}
			};

			// execute hands the response to the handler and releases its entity afterwards.
			ret = client.execute(method, responseHandler);
		} catch (ConnectTimeoutException e) {
			ret = null;
		} catch (SocketTimeoutException e) {
			ret = null;
		} catch (ClientProtocolException e) {
			ret = null;
		} catch (Exception e) {
			// This also catches IOException and runtime errors such as the
			// IllegalArgumentException that HttpGet throws for a malformed URL.
			ret = null;
		} finally {
			// Shutting down the connection manager closes the client's connections even after
			// success, so the client is never reused.
			client.getConnectionManager().shutdown();
		}

		return ret;
	}

	/**
	 * ＨＴＴＰ（ＰＯＳＴ）通信する。
	 *
	 * @param urlStr ＵＲＬ文字列
	 * @param param 送信するＪＳＯＮ文字列
	 * @param connectionTimeout 接続タイムアウト値
	 * @param socketTimeout ソケットタイムアウト値
	 * @return 通信した文字列
	 */
	public static String postJson(String urlStr, String param, int connectionTimeout,
			int socketTimeout) {
		// Set connection timeout
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		HttpClient client = new DefaultHttpClient(httpParams);

		String ret = null;
		try {
			HttpPost method = new HttpPost(urlStr);

			StringEntity entity = new StringEntity(param);
			// Without chunking, the request is sent with a Content-Length header.
			entity.setChunked(false);
			// The content type is set without a charset parameter.
			entity.setContentType("application/json");
			method.setEntity(entity);

			ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
				public String handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK: {
						// No fallback charset is passed here, so a body with no declared charset
						// is decoded with the library's default.
						return EntityUtils.toString(response.getEntity());
					}
					}

					return null;
				}
			};

			ret = client.execute(method, responseHandler);

		} catch (ConnectTimeoutException e) {
			ret = null;
		} catch (SocketTimeoutException e) {
			ret = null;
		} catch (ClientProtocolException e) {
			ret = null;
		} catch (Exception e) {
			ret = null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return ret;
	}

	/**
	 * 簡易ＰＡＲＳＥ
	 *
	 * @param key キー文字列
	 * @param str パースする文字列
	 * @return パースした値
	 */
	public static String getListValue(String key, String str) {
		// Stays null when no line has the key.
		String ret = null;
		String sep = key + "=";

		// Splitting on runs of CR or LF handles CRLF endings and skips blank lines. With key "b",
		// the text "a=1\r\nb=2" yields "2". "ab=3" would not match, because the line must begin
		// with "b=". The first match wins and the value is not trimmed.
		for (String line : str.split("[\\r\\n]+", -1)) {
			if (line.startsWith(sep)) {
				ret = line.substring(sep.length());
				break;
			}
		}

		return ret;
	}

}
