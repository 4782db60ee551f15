/*
 * Stand-in for the EPOC device's serial port driver (library jcomm): the natives of
 * com.galrara.javax.comm.EpocCommDriver. The ports themselves are kept by epoc.EpocSerialPort.
 */
package epoc;

/**
 * Registers the device's serial ports with the driver and opens them by their jcomm names.
 */
public final class EpocCommDriver
{
    private EpocCommDriver()
    {
    }

    /** Registers each device port through the driver's callback, on the calling thread. */
    static int _init(Object aDriver)
    {
        for (String name : EpocSerialPort.NAMES)
        {
            Host.call(aDriver, "addSerialPort", name);
        }
        return 1;
    }

    /** Opens the port named "COM1:" and the like; 0 for an unknown port or one already open. */
    static int _openSerialPort(Object aDriver, int aHandle, String aPortName)
    {
        String name = aPortName.substring(0, aPortName.length() - 1);
        return EpocSerialPort.open((String) Host.call(aDriver, "mapPortName", name));
    }
}
