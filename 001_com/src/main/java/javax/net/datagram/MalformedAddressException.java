/*
 * IOException thrown when an address string or name cannot be parsed.
 */
package javax.net.datagram;

import java.io.IOException;

public class MalformedAddressException extends IOException {
    
    public MalformedAddressException(String iMess) {
        super(iMess);
    }

}
