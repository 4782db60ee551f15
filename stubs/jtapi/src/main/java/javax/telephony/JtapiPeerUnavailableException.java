/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** The requested JtapiPeer is not available. */
public class JtapiPeerUnavailableException extends TelephonyException {

    /** Creates the exception with a message. */
    public JtapiPeerUnavailableException(String message) {
        super(message);
    }
}
