/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** A party of a call was not valid. */
public class InvalidPartyException extends TelephonyException {
}
