/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Receives Call events. */
public interface CallListener {

    /** The Call became ACTIVE. */
    void callActive(CallEvent event);

    /** The Call became INVALID. */
    void callInvalid(CallEvent event);

    /** No more events will be sent to this listener. */
    void callEventTransmissionEnded(CallEvent event);
}
