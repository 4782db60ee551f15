/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An argument was not valid. */
public class InvalidArgumentException extends TelephonyException {

    /** Creates the exception without a message. */
    public InvalidArgumentException() {
    }

    /** Creates the exception with a message. */
    public InvalidArgumentException(String message) {
        super(message);
    }
}
