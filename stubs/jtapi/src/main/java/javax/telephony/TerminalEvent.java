/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An event about a Terminal. */
public interface TerminalEvent extends Event {

    /** Returns the Terminal. */
    Terminal getTerminal();
}
