/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An implementation of the API that hands out Providers. */
public interface JtapiPeer {

    /** Returns the name of this peer. */
    String getName();

    /** Returns the names of the services this peer offers. */
    String[] getServices();

    /** Returns a Provider for the named service, or the default one for null. */
    Provider getProvider(String providerString) throws ProviderUnavailableException;
}
