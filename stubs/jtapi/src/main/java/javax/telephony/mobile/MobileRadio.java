/* Stand-in for the JTAPI API (javax.telephony.mobile): only what this project calls. */
package javax.telephony.mobile;

import javax.telephony.MethodNotSupportedException;

/** The radio of a mobile device. */
public interface MobileRadio {

    /** Returns true if the radio is on. */
    boolean getRadioState();

    /** Turns the radio on or off. */
    void setRadioState(boolean state) throws MethodNotSupportedException;

    /** Returns true if the radio is on at start-up. */
    boolean getRadioStartState() throws MethodNotSupportedException;

    /** Sets whether the radio is on at start-up. */
    void setRadioStartState(boolean state) throws MethodNotSupportedException;

    /** Returns the signal level. */
    int getSignalLevel();

    /** Returns the highest signal level. */
    int getMaxSignalLevel();

    /** Adds a listener. */
    void addRadioListener(MobileRadioListener listener) throws MethodNotSupportedException;

    /** Removes a listener. */
    void removeRadioListener(MobileRadioListener listener);
}
