/*
 * Provider event that keeps the provider as its source together with the cause passed in by the
 * provider. getCause always answers CAUSE_NORMAL, and getMobileStateCause returns the stored
 * cause.
 */
package com.galrara.javax.telephony.mobile;

import com.galrara.javax.telephony.EpocEvent;

import javax.telephony.MetaEvent;
import javax.telephony.Provider;
import javax.telephony.mobile.MobileProvider;
import javax.telephony.mobile.MobileProviderEvent;

public class EpocGsmMobileProviderEvent extends EpocEvent implements MobileProviderEvent {

	/**
	 * The two-argument form records CAUSE_UNKNOWN as the mobile state cause.
	 */
	public  EpocGsmMobileProviderEvent (EpocGsmMobileProvider provider, int eventId) {
		super (provider, eventId, CAUSE_UNKNOWN);
	}

	public  EpocGsmMobileProviderEvent (EpocGsmMobileProvider provider, int id, int cause) {
		super (provider, id, cause);
	}

	public EpocGsmMobileProviderEvent (EpocGsmMobileProvider provider, int id, int cause, MetaEvent metaEvent) {
		super (provider, id, cause, metaEvent);
	}

	public int getCause() {
		return CAUSE_NORMAL;
	}
	public int getMobileStateCause() {
		return iCause;
	}
	public MobileProvider getMobileProvider() {
		// The cast holds because every constructor accepts only an EpocGsmMobileProvider as the
		// source.
		return (EpocGsmMobileProvider)iSource;
	}
	public Provider getProvider() {
		return (Provider)iSource;
	}
}
