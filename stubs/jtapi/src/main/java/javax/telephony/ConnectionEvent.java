/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An event about a Connection. */
public interface ConnectionEvent extends CallEvent {

    /** Returns the Connection. */
    Connection getConnection();
}
