/* Stand-in for the JTAPI API (javax.telephony.mobile): only what this project calls. */
package javax.telephony.mobile;

/** A mobile network. */
public interface MobileNetwork {

    /** Returns the network code. */
    String getCode();

    /** Returns the names of the network. */
    String[] getNames();

    /** Returns true if the network is available. */
    boolean isAvailable();

    /** Returns true if this is the current network. */
    boolean isCurrent();

    /** Returns true if the network is restricted. */
    boolean isRestricted();
}
