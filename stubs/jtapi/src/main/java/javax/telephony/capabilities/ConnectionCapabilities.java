/* Stand-in for the JTAPI API (javax.telephony.capabilities): only what this project calls. */
package javax.telephony.capabilities;

/** What a Connection can do. */
public interface ConnectionCapabilities {

    /** Returns true if the Connection can be disconnected. */
    boolean canDisconnect();
}
