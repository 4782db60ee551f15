/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Finds JtapiPeer implementations by class name. */
public class JtapiPeerFactory {

    /** Returns a new instance of the named JtapiPeer class; null or "" means "DefaultJtapiPeer". */
    public static JtapiPeer getJtapiPeer(String jtapiPeerName) throws JtapiPeerUnavailableException {
        String name = (jtapiPeerName == null || jtapiPeerName.isEmpty()) ? "DefaultJtapiPeer" : jtapiPeerName;
        try {
            return (JtapiPeer) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            JtapiPeerUnavailableException ex = new JtapiPeerUnavailableException("JtapiPeer not available: " + name);
            ex.initCause(e);
            throw ex;
        }
    }
}
