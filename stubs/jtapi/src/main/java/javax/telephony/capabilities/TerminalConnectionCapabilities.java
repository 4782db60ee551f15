/* Stand-in for the JTAPI API (javax.telephony.capabilities): only what this project calls. */
package javax.telephony.capabilities;

/** What a TerminalConnection can do. */
public interface TerminalConnectionCapabilities {

    /** Returns true if the TerminalConnection can be answered. */
    boolean canAnswer();
}
