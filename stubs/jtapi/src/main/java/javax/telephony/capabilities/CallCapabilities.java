/* Stand-in for the JTAPI API (javax.telephony.capabilities): only what this project calls. */
package javax.telephony.capabilities;

/** What a Call can do. */
public interface CallCapabilities {

    /** Returns true if the Call can be connected. */
    boolean canConnect();

    /** Returns true if the Call can be listened to. */
    boolean isObservable();
}
