/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Receives Address events. */
public interface AddressListener {

    /** No more events will be sent to this listener. */
    void addressListenerEnded(AddressEvent event);
}
