/*
 * Abstract datagram endpoint for sending and receiving Datagram objects. Its static methods
 * delegate to DatagramServiceFactory, which asks each registered factory in turn.
 */
package javax.net.datagram;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;

public abstract class DatagramService {
    
    /**
     * Tries each registered factory's open in order; the first non-null service is returned.
     */
    public static DatagramService getService(Address aAddress) 
    throws IntermittentNetworkException, AddressNotSupportedException, IOException {
        return DatagramServiceFactory.getService(aAddress);
    }
    
    /**
     * Same search as getService, but through each factory's openServer.
     */
    public static DatagramService getServerService(Address aAddress) 
    throws IntermittentNetworkException, AddressNotSupportedException, BindException, IOException {
        return DatagramServiceFactory.getServerService(aAddress);
    }
    
    public static Address parseAddress(String addr) throws MalformedAddressException,
    AddressNotSupportedException {
        // A null string is rejected here before any factory is consulted; parse failures come from
        // the factories.
        if(addr==null)
            throw new NullPointerException();
        else
            return DatagramServiceFactory.doParseAddress(addr);
    }
    
    
    protected DatagramService() {
    }
    
    public abstract void send(Datagram aDatagram) 
    throws AddressNotSupportedException, IntermittentNetworkException, InterruptedIOException, IOException;
    
    public abstract void receive(Datagram aDatagram ) 
    throws AddressNotSupportedException, IntermittentNetworkException, IOException;
    
    public abstract void receive(Datagram aDatagram, int timeout ) 
    throws IntermittentNetworkException, AddressNotSupportedException, InterruptedIOException, IOException;
    
    public abstract int getNominalLength() throws IOException;
    
    public abstract int getMaximumLength() throws IOException;
    
    public abstract void close( ) throws IOException;
    
    public abstract Address getAddress( ) throws IOException;
}
