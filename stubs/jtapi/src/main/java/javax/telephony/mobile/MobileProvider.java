/* Stand-in for the JTAPI API (javax.telephony.mobile): only what this project calls. */
package javax.telephony.mobile;

import java.util.Date;
import java.util.TimeZone;

import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.Provider;
import javax.telephony.ResourceUnavailableException;

/** A Provider for a mobile network. */
public interface MobileProvider extends Provider {

    /** Returns the mobile state, which may be finer than getState(). */
    int getMobileState();

    /** Returns the home network. */
    MobileNetwork getHomeNetwork() throws MethodNotSupportedException, ResourceUnavailableException;

    /** Returns the current network, or null. */
    MobileNetwork getCurrentNetwork();

    /** Selects a network. */
    void setNetwork(MobileNetwork network)
            throws MethodNotSupportedException, InvalidStateException, ResourceUnavailableException;

    /** Cancels a pending getAvailableNetworks request. */
    void cancelAvailableNetworkRequest() throws MethodNotSupportedException, InvalidStateException;

    /** Returns the networks found, scanning again if rescan is true. */
    MobileNetwork[] getAvailableNetworks(boolean rescan)
            throws MethodNotSupportedException, InvalidStateException, ResourceUnavailableException;

    /** Returns the time reported by the network. */
    Date getNetworkTime() throws MethodNotSupportedException;

    /** Returns the time zone reported by the network. */
    TimeZone getNetworkTimeZone() throws MethodNotSupportedException;

    /** Returns the network type, such as "GSM". */
    String getType();

    /** Returns true if registered on a network other than the home network. */
    boolean isRoaming() throws MethodNotSupportedException, InvalidStateException;
}
