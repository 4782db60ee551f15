/*
 * Holds the registered datagram service factories and picks which one handles an address. Factory
 * class names from a configuration property are instantiated and registered at class load.
 * getService, getServerService and doParseAddress walk the factories in registration order and
 * take the first non-null result. A factory signals that it does not handle an address by
 * returning null. All static methods synchronize on the class, so adding or removing a factory
 * waits for a running search.
 */
package javax.net.datagram;

import com.galrara.config.JavaPhoneConfig;

import java.io.IOException;
import java.net.BindException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class DatagramServiceFactory {
    
    /**
     * a vector of services
     */
    private static Vector cFactories = new Vector();

   private static final String FACTORIES_PROPERTY = "javax.net.datagram.datagramservicefactories";
    
    /**
     * register the factories listed in the configuration property
     */
    static {
	    String dgramServices = JavaPhoneConfig.getProperty(FACTORIES_PROPERTY);
        if (dgramServices != null) {
                StringTokenizer st = new StringTokenizer(dgramServices, System.getProperty("path.separator"));
                while (st.hasMoreTokens()) {
                    String fs = st.nextToken();
                    try {
                // Splitting works as in the name-service registry: one class per path-separator
                // token, and a class that is not a factory causes an uncaught ClassCastException.
                addService((DatagramServiceFactory)
                           Class.forName(fs).newInstance());
                    } catch (ClassNotFoundException e) {
                        System.err.println("Failed to load factory: " + e);
                    } catch (IllegalAccessException e) {
                        System.err.println("Failed to access factory: " + e);
                    } catch (InstantiationException e) {
                        System.err.println("Failed to instantiate factory: " + e);
                    }
                }
        }
    }


    protected DatagramServiceFactory() {
    }
    
    public static synchronized void addService(DatagramServiceFactory aDgramServiceFactory) {
        cFactories.addElement(aDgramServiceFactory);
    }
    
    public static synchronized void removeService(DatagramServiceFactory aDgramServiceFactory) {
        cFactories.removeElement(aDgramServiceFactory);
    }
    
    /**
     * An IOException thrown by a factory's open ends the search at once and reaches the caller;
     * only null returns move on. An empty registry also ends in AddressNotSupportedException.
     */
    static synchronized DatagramService getService(Address aAddress) 
    throws IntermittentNetworkException, AddressNotSupportedException, IOException {
        DatagramService service=null;
        for(Enumeration e=cFactories.elements(); e.hasMoreElements(); ) {
            DatagramServiceFactory factory = (DatagramServiceFactory)e.nextElement();
            if((service=factory.open(aAddress))!=null) {
                break;
            }
        }
        if(service==null) {
            throw new AddressNotSupportedException("No registered DatagramServiceFactory could open() "+
            "for address "+aAddress);
        }
        return service;
    }
    
    static synchronized DatagramService getServerService(Address aAddress) 
    throws IntermittentNetworkException, AddressNotSupportedException, BindException, IOException {
        DatagramService service=null;
        for(Enumeration e=cFactories.elements(); e.hasMoreElements(); ) {
            DatagramServiceFactory factory = (DatagramServiceFactory)e.nextElement();
            if((service=factory.openServer(aAddress))!=null) {
                break;
            }
        }
        if(service==null) {
            throw new AddressNotSupportedException("No registered DatagramServiceFactory could openServer() "+
            "for address "+aAddress);
        }
        return service;
    }
    
    /**
     * Unlike the open paths, a MalformedAddressException does not stop the search. Trace with
     * factories A and B: if A throws and B returns null, A's exception is thrown. If both return
     * null, AddressNotSupportedException is thrown. If A throws and B returns an address, the
     * address is returned.
     */
    static synchronized Address doParseAddress(String addr) throws MalformedAddressException,
    AddressNotSupportedException {
        Address a=null;
        MalformedAddressException ex = null; // thrown if none succeed
        for(Enumeration e=cFactories.elements(); e.hasMoreElements(); ) {
            DatagramServiceFactory factory = (DatagramServiceFactory)e.nextElement();
            try {
                if((a=factory.parseAddress(addr))!=null) {
                    break;
                }
            }
            catch(MalformedAddressException ex2) {
                ex = ex2;
            }
        }
        if(a!=null) {
            return a;
        }
        else if(ex!=null) {
            throw ex;
        }
        else {
            throw new AddressNotSupportedException("No registered DatagramServiceFactory could parse address "+addr);
        }
    }
    
    
    /**
     * Return null to decline an address so the next factory is tried.
     */
    protected abstract DatagramService open(Address aAddress) throws IOException;
    
    protected abstract DatagramService openServer(Address aAddress) throws BindException, IOException;

    /**
     * A null return or a MalformedAddressException both pass the string on to the next factory.
     */
    protected abstract Address parseAddress(String anAddr) throws MalformedAddressException;
}
