/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** The requested Provider is not available. */
public class ProviderUnavailableException extends PlatformException {

    /** Creates the exception without a message. */
    public ProviderUnavailableException() {
    }

    /** Creates the exception with a message. */
    public ProviderUnavailableException(String message) {
        super(message);
    }
}
