/*
 * Keeps a registry of name services that turn a name and a service string into datagram addresses.
 * On class load, class names from a configuration property are instantiated and registered in the
 * listed order. lookup asks each service in turn and returns the first non-null answer, while
 * lookupAll queries every service and merges the results. Either method throws a remembered
 * failure only when nothing was found. All static methods synchronize on the class, so
 * registration cannot change the list during a lookup.
 */
package javax.net.datagram;

import com.galrara.config.JavaPhoneConfig;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class DatagramNameService {
    
    
    /**
     * a vector of datagramNameServices
     */
    private static Vector sNameServices = new Vector();

   private static final String FACTORIES_PROPERTY = "javax.net.datagram.datagramnameservices";
    
    /**
     * register the name services listed in the configuration property
     */
    static {
	    String dgramNameServices = JavaPhoneConfig.getProperty(FACTORIES_PROPERTY);
        if (dgramNameServices != null) {
                // Names are split on the platform path separator, so 'a.X:b.Y' gives two classes
                // where that separator is a colon.
                StringTokenizer st = new StringTokenizer(dgramNameServices, System.getProperty("path.separator"));
                while (st.hasMoreTokens()) {
                    String fs = st.nextToken();
                    try {
                        // A listed class that is not a DatagramNameService raises
                        // ClassCastException, which these handlers do not catch.
                        addNameService((DatagramNameService)Class.forName(fs).newInstance());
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

    protected DatagramNameService() {
    }
    
    /**
     * Trace with services A and B: if A throws MalformedAddressException and B returns null, that
     * exception is thrown. If B returns an address, the address wins. If both return null without
     * throwing, null is returned.
     */
    public static synchronized Address lookup(String iName, String iService) 
    throws AddressNotSupportedException, MalformedAddressException {
        // An empty registry is an unchecked error, distinct from a name that no service knows.
        if(sNameServices.isEmpty()) {
            throw new IllegalStateException("No datagram name services are registered");
        }
        Address addr=null;
        IOException ex = null;  // This gets thrown if none succeed (and none return a real address)
        for(Enumeration e=sNameServices.elements(); e.hasMoreElements(); ) {
            DatagramNameService ns = (DatagramNameService)e.nextElement();
            try {
                if((addr=ns.lookupService(iName, iService))!=null) {
                    break;
                }
            }
            catch(AddressNotSupportedException e1) {
                ex = e1;
            }
            catch(MalformedAddressException e2) {
                ex = e2;
            }
        }
        // Only the last exception seen survives, so with several failures the earlier ones are
        // lost.
        if(addr==null && ex!=null) {
            if(ex instanceof AddressNotSupportedException) {
                throw (AddressNotSupportedException)ex;
            }
            else {
                throw (MalformedAddressException)ex;
            }
        }
        return addr;
    }
    
    /**
     * Every service is asked, even after some have returned addresses, and results are
     * concatenated in registration order. A service's exception is rethrown only if no service
     * contributed any address.
     */
    public static synchronized Address[] lookupAll(String iName, String iService) 
    throws AddressNotSupportedException, MalformedAddressException {
        if(sNameServices.isEmpty()) {
            throw new IllegalStateException("No datagram name services are registered");
        }
        Address[] addrs = null;
        Vector addresses=new Vector();
        IOException ex = null;  // This gets thrown if none succeed (and none return a real address)
        for(Enumeration e=sNameServices.elements(); e.hasMoreElements(); ) {
            DatagramNameService ns = (DatagramNameService)e.nextElement();
            try {
                addrs=ns.lookupAllServices(iName, iService);
                if(addrs!=null) {
                    for(int i=0; i<addrs.length; i++) {
                        addresses.addElement(addrs[i]);
                    }
                }
            }
            catch(AddressNotSupportedException e1) {
                ex = e1;
            }
            catch(MalformedAddressException e2) {
                ex = e2;
            }
        }
        if(addresses.isEmpty() && ex!=null) {
            if(ex instanceof AddressNotSupportedException) {
                throw (AddressNotSupportedException)ex;
            }
            else {
                throw (MalformedAddressException)ex;
            }
        }
        // No addresses and no exception gives null, not an empty array.
        if(addresses.isEmpty()) {
            addrs = null;
        }
        else {
            addrs = new Address[addresses.size()];
            addresses.copyInto(addrs);
        }
        return addrs;
    }
    
    
    /**
     * Duplicates are not checked, so one service added twice is asked twice.
     */
    public static synchronized void addNameService(DatagramNameService aDgramNameService) {
        JavaPhoneConfig.checkSecurity();
        sNameServices.addElement(aDgramNameService);
    }
    
    public static synchronized void removeNameService(DatagramNameService aDgramNameService) {
        JavaPhoneConfig.checkSecurity();
        sNameServices.removeElement(aDgramNameService);
    }
    
    
    /**
     * Returning null makes lookup move on to the next service.
     */
    protected abstract Address lookupService(String iName, String iService) 
    throws AddressNotSupportedException, MalformedAddressException;
    
    protected abstract Address[] lookupAllServices(String iName, String iService) 
    throws AddressNotSupportedException, MalformedAddressException;
}
