/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** An event about an Address. */
public interface AddressEvent extends Event {

    /** Returns the Address. */
    Address getAddress();
}
