package com.belranex.t11;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The DJ channel pays over HTTP (X6NetMessage): one paid request settles the whole price.
 */
public abstract class DJMessage extends X6NetMessage {

	/**
	 * The device's user agent, URL-encoded, since it is appended to the download query.
	 */
	@Override
	public String getUaString()
	{
		String ua = System.getProperty("http.agent");
		try {
			return URLEncoder.encode(ua == null ? "" : ua, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * The channel is usable when the game side gives both channel codes.
	 */
	@Override
	public boolean isChannelValid()
	{
		return cb() != null && cb().length() > 0 && cc() != null && cc().length() > 0;
	}

	@Override
	public int getFeePerMessage(int id)
	{
		return prices[id];
	}

	/** Charge code. */
	public abstract String cb();

	/** Code label. */
	public abstract String cc();
}
