/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An event about a Provider. */
public interface ProviderEvent extends Event {

    /** The Provider went in service. */
    int PROVIDER_IN_SERVICE = 111;

    /** No more events will be sent to the listener. */
    int PROVIDER_EVENT_TRANSMISSION_ENDED = 112;

    /** The Provider went out of service. */
    int PROVIDER_OUT_OF_SERVICE = 113;

    /** The Provider was shut down. */
    int PROVIDER_SHUTDOWN = 114;

    /** Returns the Provider. */
    Provider getProvider();
}
