/* Stand-in for the JTAPI API (javax.telephony.mobile): only what this project calls. */
package javax.telephony.mobile;

import javax.telephony.Event;

/** An event about a MobileRadio. */
public interface MobileRadioEvent extends Event {

    /** Returns the MobileRadio. */
    MobileRadio getMobileRadio();
}
