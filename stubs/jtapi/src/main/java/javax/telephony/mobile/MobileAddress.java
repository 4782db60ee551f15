/* Stand-in for the JTAPI API (javax.telephony.mobile): only what this project calls. */
package javax.telephony.mobile;

import javax.telephony.Address;
import javax.telephony.MethodNotSupportedException;

/** The Address of a mobile subscription. */
public interface MobileAddress extends Address {

    /** Returns true if call waiting is on. */
    boolean getCallWaiting() throws MethodNotSupportedException;

    /** Turns call waiting on or off. */
    void setCallWaiting(boolean enable) throws MethodNotSupportedException;

    /** Returns the subscription id. */
    String getSubscriptionId();
}
