/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Receives Provider events. */
public interface ProviderListener {

    /** The Provider went in service. */
    void providerInService(ProviderEvent event);

    /** No more events will be sent to this listener. */
    void providerEventTransmissionEnded(ProviderEvent event);

    /** The Provider went out of service. */
    void providerOutOfService(ProviderEvent event);

    /** The Provider was shut down. */
    void providerShutdown(ProviderEvent event);
}
