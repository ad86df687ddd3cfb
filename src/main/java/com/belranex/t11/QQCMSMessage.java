package com.belranex.t11;

import javax.microedition.midlet.MIDlet;

/**
 * Pays by one charge SMS per message fee, sent through SMSChargeProxy with the command and
 * destination that the game side gives.
 */
public abstract class QQCMSMessage extends XMessage {

	@Override
	public boolean pay(int u)
	{
		return SMSChargeProxy.send(getSmsCommand(), getSmsNumber(), getGid(), getCid(), getPid(), getVersion(), tids[u], null);
	}

	@Override
	public String getSmsCommand()
	{
		return bU();
	}

	@Override
	public String getSmsNumber()
	{
		return bW();
	}

	/** SMS command prefix. */
	public abstract String bU();

	/** Build tag. */
	public abstract String bV();

	/** SMS destination. */
	public abstract String bW();

	/** The running MIDlet. */
	public abstract MIDlet ce();
}
