/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** A resource needed for the request was not available. */
public class ResourceUnavailableException extends TelephonyException {

    /** The reason is not known. */
    public static final int UNKNOWN = 0;

    private final int type;

    /** Creates the exception with a type. */
    public ResourceUnavailableException(int type) {
        this.type = type;
    }

    /** Creates the exception with a type and a message. */
    public ResourceUnavailableException(int type, String message) {
        super(message);
        this.type = type;
    }

    /** Returns the type. */
    public int getType() {
        return type;
    }
}
