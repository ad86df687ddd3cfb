package com.belranex.t11.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request at a time, run on its own thread. The caller sets it up (init, then the
 * setters), sets state 1 and starts the thread; run ends in state 3 (data ready) or 4 (failure).
 * The caller sets state 2 when it stops waiting, and a late answer is then dropped.
 * <p>
 * The system property xnet.host (host:port) sends every request to that address over plain HTTP
 * instead of the named host, so that runs and tests talk to a local stand-in.
 */
public class XNetWork implements Runnable {

	/** HTTP status of the last answered request; 0 until it is answered. */
	public static int responseCode;

	private String host;
	private String path;
	private boolean ssl;
	private String method = "GET";
	private byte[] postData;
	private byte[] data;
	private int state;
	/** Counts init calls, so that a thread of an earlier request leaves this one alone. */
	private int request;

	/**
	 * Starts a new request: drops the post body, the data and the response code.
	 */
	public synchronized void init()
	{
		request++;
		postData = null;
		data = null;
		responseCode = 0;
	}

	public synchronized void setHost(String host)
	{
		this.host = host;
	}

	/** The path, without the leading '/', with its query. */
	public synchronized void setPath(String path)
	{
		this.path = path;
	}

	/** true: https. */
	public synchronized void setSsl(boolean ssl)
	{
		this.ssl = ssl;
	}

	public synchronized void setMethod(String method)
	{
		this.method = method;
	}

	public synchronized void setPostData(byte[] postData)
	{
		this.postData = postData;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized byte[] getData()
	{
		return data;
	}

	public void run()
	{
		int id;
		String url;
		String m;
		byte[] body;
		synchronized (this) {
			id = request;
			String target = System.getProperty("xnet.host");
			if (target != null && target.length() > 0) {
				url = "http://" + target + "/" + path;
			} else {
				url = (ssl ? "https://" : "http://") + host + "/" + path;
			}
			m = method;
			body = postData;
		}
		int code = 0;
		byte[] result = null;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(m);
			if (body != null) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(body);
				}
			}
			code = con.getResponseCode();
			if (code >= 200 && code < 300) {
				try (InputStream in = con.getInputStream()) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					for (int n; (n = in.read(buf)) != -1;) {
						bytes.write(buf, 0, n);
					}
					result = bytes.toByteArray();
				}
			}
			con.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			if (id != request || state != 1) {
				return;
			}
			responseCode = code;
			data = result;
			state = result != null ? 3 : 4;
		}
	}
}
