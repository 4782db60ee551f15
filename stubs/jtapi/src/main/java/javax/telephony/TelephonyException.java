/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Base of the checked exceptions of this API. */
public class TelephonyException extends Exception {

    /** Creates the exception without a message. */
    public TelephonyException() {
    }

    /** Creates the exception with a message. */
    public TelephonyException(String message) {
        super(message);
    }
}
