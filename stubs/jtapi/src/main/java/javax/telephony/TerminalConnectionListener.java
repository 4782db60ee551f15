/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Receives TerminalConnection events as well as Connection and Call events. */
public interface TerminalConnectionListener extends ConnectionListener {

    /** The TerminalConnection became ACTIVE. */
    void terminalConnectionActive(TerminalConnectionEvent event);

    /** The TerminalConnection was created. */
    void terminalConnectionCreated(TerminalConnectionEvent event);

    /** The TerminalConnection became DROPPED. */
    void terminalConnectionDropped(TerminalConnectionEvent event);

    /** The TerminalConnection became PASSIVE. */
    void terminalConnectionPassive(TerminalConnectionEvent event);

    /** The TerminalConnection became RINGING. */
    void terminalConnectionRinging(TerminalConnectionEvent event);

    /** The TerminalConnection became UNKNOWN. */
    void terminalConnectionUnknown(TerminalConnectionEvent event);
}
