/* Stand-in for the JTAPI API (javax.telephony.mobile): only what this project calls. */
package javax.telephony.mobile;

import javax.telephony.ProviderEvent;

/** An event about a MobileProvider. */
public interface MobileProviderEvent extends ProviderEvent {

    /** Returns the cause of the mobile state change. */
    int getMobileStateCause();

    /** Returns the MobileProvider. */
    MobileProvider getMobileProvider();
}
