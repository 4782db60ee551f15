/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** A meta event about one Call. */
public interface SingleCallMetaEvent extends MetaEvent {

    /** Returns the Call. */
    Call getCall();
}
