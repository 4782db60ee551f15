/*
 * Mobile radio event that carries the radio as its source and an event id, always with the normal
 * cause. getMobileRadio casts the stored source back.
 */
package com.galrara.javax.telephony.mobile;

import com.galrara.javax.telephony.EpocEvent;

import javax.telephony.mobile.MobileRadio;
import javax.telephony.mobile.MobileRadioEvent;

class EpocMobileRadioEvent extends EpocEvent implements MobileRadioEvent
{	
	public EpocMobileRadioEvent(MobileRadio radio, int id)
	{
		super(radio, id, CAUSE_NORMAL);
	}
	
	public MobileRadio getMobileRadio()
	{
		return (MobileRadio)iSource;
	}
}
