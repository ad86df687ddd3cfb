package com.belranex.t11;

/**
 * Stand-in for the phone's charge-SMS service (outside code that cannot be had). It sends no
 * message and answers unpaid. Only test code may set {@link #paid} to make it answer paid.
 */
public class SMSChargeProxy {

	/** Set by test code only. */
	public static volatile boolean paid = false;

	/**
	 * Would send one charge SMS (command text to number, with the tracking values) and block until
	 * it is sent. Returns true only when it was sent and charged.
	 */
	public static boolean send(String command, String number, String gid, String cid, String pid, int version,
			int tid, Object extra)
	{
		return paid;
	}
}
