/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An unchecked error of the underlying platform. */
public class PlatformException extends RuntimeException {

    /** Creates the exception without a message. */
    public PlatformException() {
    }

    /** Creates the exception with a message. */
    public PlatformException(String message) {
        super(message);
    }
}
