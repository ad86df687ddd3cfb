package com.belranex.t11;

import javax.microedition.midlet.MIDlet;

/**
 * Pays as NcdMessage does: one charge SMS per message fee through SMSChargeProxy, with the
 * command and destination that the game side gives.
 */
public abstract class QQCMSMessage extends NcdMessage {

	/** The running MIDlet. */
	public abstract MIDlet ce();
}
