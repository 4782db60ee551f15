/*
 * IOException thrown when no registered handler accepts or recognizes an address.
 */
package javax.net.datagram;

import java.io.IOException;

public class AddressNotSupportedException extends IOException {
    
    public AddressNotSupportedException(String iMess) {
        super(iMess);
    }
    
}
