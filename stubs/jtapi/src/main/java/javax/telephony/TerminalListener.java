/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Receives Terminal events. */
public interface TerminalListener {

    /** No more events will be sent to this listener. */
    void terminalListenerEnded(TerminalEvent event);
}
