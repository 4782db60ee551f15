package com.galrara.javax.telephony;

public final class EpocSingleCallMetaEvent extends EpocEvent implements javax.telephony.SingleCallMetaEvent
{
	/**
	 * Create an instance of SingleCallMetaEvent
	 * @param aSource The source call
	 * @param aEventId The event id
	 * @param aCause The event cause
	 */
	public EpocSingleCallMetaEvent(javax.telephony.Call aSource,int aEventId, int aCause)
	{
		super(aSource,aEventId,aCause);
	}

	/**
	 * Get the source call for this event
	 * @return The call
	 */
	public javax.telephony.Call getCall()
	{
		// The cast holds because the only constructor takes a Call as the source.
		return((javax.telephony.Call)iSource);
	}
}
