/* Stand-in for the JTAPI API (javax.telephony.mobile): only what this project calls. */
package javax.telephony.mobile;

import javax.telephony.MethodNotSupportedException;
import javax.telephony.Terminal;

/** A mobile device. */
public interface MobileTerminal extends Terminal {

    /** Returns the device id. */
    String getTerminalId();

    /** Returns the manufacturer's name. */
    String getManufacturerName();

    /** Returns the software version. */
    String getSoftwareVersion();

    /** Returns the type approval code. */
    String getTypeApproval();

    /** Starts sending a DTMF tone. */
    boolean startDTMF(char digit) throws MethodNotSupportedException;

    /** Stops sending a DTMF tone. */
    void stopDTMF();

    /** Sends a string of DTMF tones. */
    boolean generateDTMF(String digits) throws MethodNotSupportedException;
}
