package com.belranex.t11;

/**
 * The M3 SMS channel: X6M3Message's slot tables give the command and number of each charge SMS.
 * The game side also gives the channel's own texts below.
 */
public abstract class BeiweiM3Message extends X6M3Message {

	/** The service notice. */
	public abstract String bP();

	/** SMS command prefix. */
	public abstract String bU();

	/** Build tag. */
	public abstract String bV();

	/** SMS destination. */
	public abstract String bW();
}
