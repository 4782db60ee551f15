/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An event about a Call. */
public interface CallEvent extends Event {

    /** Returns the Call. */
    Call getCall();
}
