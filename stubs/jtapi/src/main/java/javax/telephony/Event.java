/* Stand-in for the JTAPI API (javax.telephony): only what this project calls. */
package javax.telephony;

/** Base of all events. */
public interface Event {

    /** The event has a normal cause. */
    int CAUSE_NORMAL = 100;

    /** The cause of the event is not known. */
    int CAUSE_UNKNOWN = 101;

    /** Returns the cause of this event. */
    int getCause();

    /** Returns the id of this event. */
    int getID();

    /** Returns the object the event happened to. */
    Object getSource();

    /** Returns the meta event this event belongs to, or null. */
    MetaEvent getMetaEvent();
}
