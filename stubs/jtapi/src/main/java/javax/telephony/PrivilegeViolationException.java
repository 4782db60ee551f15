/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** The application lacks the privilege for the request. */
public class PrivilegeViolationException extends TelephonyException {
}
