/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Observes a Call. */
public interface CallObserver {
}
