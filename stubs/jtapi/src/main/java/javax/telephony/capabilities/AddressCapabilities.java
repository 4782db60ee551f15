/* Stand-in for the JTAPI API (javax.telephony.capabilities): only what this project calls. */
package javax.telephony.capabilities;

/** What an Address can do. */
public interface AddressCapabilities {

    /** Returns true if the Address can be listened to. */
    boolean isObservable();
}
