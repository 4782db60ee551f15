/* Stand-in for the JTAPI API (javax.telephony.mobile): only what this project calls. */
package javax.telephony.mobile;

/** Receives MobileRadio events. */
public interface MobileRadioListener {

    /** The radio was turned on. */
    void radioOn(MobileRadioEvent event);

    /** The radio was turned off. */
    void radioOff(MobileRadioEvent event);

    /** The signal level changed. */
    void signalLevelChanged(MobileRadioEvent event);
}
