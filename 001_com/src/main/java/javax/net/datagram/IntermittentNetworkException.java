/*
 * IOException subtype for a network failure that is reported as intermittent.
 */
package javax.net.datagram;

import java.io.IOException;

public class IntermittentNetworkException extends IOException {
    
    public IntermittentNetworkException(String iMess) {
        super(iMess);
    }

}
