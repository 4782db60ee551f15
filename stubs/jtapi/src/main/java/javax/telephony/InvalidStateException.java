/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An object was in the wrong state for the request. */
public class InvalidStateException extends TelephonyException {

    /** The object in the wrong state is a Provider. */
    public static final int PROVIDER_OBJECT = 0;

    /** The object in the wrong state is a Call. */
    public static final int CALL_OBJECT = 1;

    /** Creates the exception for an object, its type and its state. */
    public InvalidStateException(Object object, int type, int state) {
        super("Invalid state " + state + " of object type " + type + ": " + object);
    }
}
