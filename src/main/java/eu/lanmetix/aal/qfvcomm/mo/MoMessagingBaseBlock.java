package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

/**
 * The base Messaging MO Block of QFV Messages
 */
class MoMessagingBaseBlock
{

	/**
	 * Messaging blocks inherit this to satisfy IMoBlock, so every one of them reports the
	 * messaging application id.
	 */
	public QfvCommConstants.ApplicationId getApplicationId()
	{
		return QfvCommConstants.ApplicationId.MESSAGING;
	}

}
