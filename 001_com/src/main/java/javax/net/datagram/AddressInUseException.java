/*
 * IOException subtype signalling an address already taken, carrying a message.
 */
package javax.net.datagram;

import java.io.IOException;

public class AddressInUseException extends IOException {
    
    public AddressInUseException(String iMess) {
        super(iMess);
    }
}
