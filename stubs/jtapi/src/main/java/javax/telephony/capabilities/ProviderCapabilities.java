/* Stand-in for the JTAPI API (javax.telephony.capabilities): only what this project calls. */
package javax.telephony.capabilities;

/** What a Provider can do. */
public interface ProviderCapabilities {

    /** Returns true if the Provider can be listened to. */
    boolean isObservable();
}
