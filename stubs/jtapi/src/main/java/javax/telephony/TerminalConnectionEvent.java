/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An event about a TerminalConnection. */
public interface TerminalConnectionEvent extends CallEvent {

    /** Returns the TerminalConnection. */
    TerminalConnection getTerminalConnection();
}
