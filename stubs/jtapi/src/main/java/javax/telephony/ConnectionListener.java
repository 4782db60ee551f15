/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Receives Connection events as well as Call events. */
public interface ConnectionListener extends CallListener {

    /** The Connection became ALERTING. */
    void connectionAlerting(ConnectionEvent event);

    /** The Connection became CONNECTED. */
    void connectionConnected(ConnectionEvent event);

    /** The Connection was created. */
    void connectionCreated(ConnectionEvent event);

    /** The Connection became DISCONNECTED. */
    void connectionDisconnected(ConnectionEvent event);

    /** The Connection became FAILED. */
    void connectionFailed(ConnectionEvent event);

    /** The Connection became INPROGRESS. */
    void connectionInProgress(ConnectionEvent event);

    /** The Connection became UNKNOWN. */
    void connectionUnknown(ConnectionEvent event);
}
