/* Stand-in for the JTAPI API (javax.telephony.capabilities): only what this project calls. */
package javax.telephony.capabilities;

/** What a Terminal can do. */
public interface TerminalCapabilities {

    /** Returns true if the Terminal can be listened to. */
    boolean isObservable();
}
