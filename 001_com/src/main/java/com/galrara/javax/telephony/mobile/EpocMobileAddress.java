package com.galrara.javax.telephony.mobile;

import com.galrara.epoc.etel.EtelException;
import com.galrara.epoc.etel.EtelGsmPhone;
import com.galrara.javax.telephony.EpocAddress;

import javax.telephony.MethodNotSupportedException;
import javax.telephony.mobile.MobileAddress;

/**
 * Mobile address whose call-waiting setting and subscription id are read from the provider's
 * phone.
 */
public class EpocMobileAddress extends EpocAddress implements MobileAddress {

public EpocMobileAddress(EpocGsmMobileProvider prov) {
	super(prov);
}

public EpocMobileAddress(EpocGsmMobileProvider prov, String name) {
	super(prov, name);
}

public EpocMobileAddress(EpocGsmMobileProvider prov, 
                         String name, 
                         EpocGsmMobileTerminal[] terms) {
   super(prov, name, terms);
}

    /**
     * Any phone error is reported as MethodNotSupportedException.
     */
    public boolean getCallWaiting() throws MethodNotSupportedException
    {
		int mode = EtelGsmPhone.CW_MODE_UNKNOWN;
	    try 
	    {
			mode = iProvider.getPhone().getCallWaitingMode(EtelGsmPhone.CW_LOCATION_CACHE_PREFERRED);
	    } 
	    
	    catch (EtelException e) 
	    {
			// -5 is KErrNotSupported; any other error is reported the same way
			throw new MethodNotSupportedException();
	    }
	    
		// mode 0 means call waiting is on
		return (mode == EtelGsmPhone.CW_MODE_ACTIVE) ? true : false ;
    }
    
    /**
     * Any phone error is reported as MethodNotSupportedException.
     */
    public void setCallWaiting(boolean enable) throws MethodNotSupportedException
    {
   	    try 
	    {
			iProvider.getPhone().setCallWaitingMode(enable);
	    } 
	    
	    catch (EtelException e) 
	    {
			// -5 is KErrNotSupported; any other error is reported the same way
			throw new MethodNotSupportedException();
	    }
    }

    /**
     * Returns null when the phone cannot supply the id.
     */
    public String getSubscriptionId() 
    {
		try 
		{
		    return iProvider.getPhone().getSubscriptionId();
		} 
		catch (EtelException e) 
		{
		    return null;
		}
    }
}
