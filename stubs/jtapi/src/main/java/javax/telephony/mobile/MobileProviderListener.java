/* Stand-in for the JTAPI API (javax.telephony.mobile): only what this project calls. */
package javax.telephony.mobile;

import javax.telephony.ProviderListener;

/** Receives MobileProvider events as well as Provider events. */
public interface MobileProviderListener extends ProviderListener {

    /** The network changed. */
    void networkChanged(MobileProviderEvent event);

    /** Service became restricted. */
    void serviceRestricted(MobileProviderEvent event);
}
