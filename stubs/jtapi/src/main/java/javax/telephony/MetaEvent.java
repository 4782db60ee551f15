/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An event that groups other events. */
public interface MetaEvent extends Event {
}
