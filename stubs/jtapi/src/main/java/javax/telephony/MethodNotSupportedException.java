/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** The method is not supported by the implementation. */
public class MethodNotSupportedException extends TelephonyException {

    /** Creates the exception. */
    public MethodNotSupportedException() {
    }
}
