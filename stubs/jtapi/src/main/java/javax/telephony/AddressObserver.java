/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Observes an Address. */
public interface AddressObserver {
}
