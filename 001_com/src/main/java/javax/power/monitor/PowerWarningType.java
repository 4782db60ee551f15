package javax.power.monitor;

/**
 * PowerWarningType provides additional information to <code>PowerMonitorListener's</code> 
 * as to the context of the power change notification. 
 * 
 */

public final class PowerWarningType
{
    public static final PowerWarningType BatteryNormal = newType("BatteryNormal");
    public static final PowerWarningType BatteryLow = newType("BatteryLow");
    public static final PowerWarningType BatteryCritical = newType("BatteryCritical");
    public static final PowerWarningType NetworkTermination = newType("NetworkTermination");
    public static final PowerWarningType CallTermination = newType("CallTermination");
    public static final PowerWarningType IrTermination = newType("IrTermination");
    public static final PowerWarningType ExternalPowerSourceChange = newType("ExternalPowerSourceChange");

    private static PowerWarningType newType(String name)
    {
        return new PowerWarningType(name);
    }

    private PowerWarningType(String name)
    {
        iName = name;
        // Each constant takes the next bit in declaration order. BatteryNormal is 1, BatteryLow 2,
        // BatteryCritical 4, and so on up to ExternalPowerSourceChange 64, giving an all-types
        // mask of 127. An int holds at most 32 types.
        iBitMask = 1 << (cBit++);
        cAllBits |= iBitMask;
    }

    int getBitMask()
    {
        return iBitMask;
    }

    /**
     * Class initialization creates every constant before outside code can call this, so the mask
     * is always complete.
     */
    static int getAllMask()
    {
        return cAllBits;
    }

    public String toString()
    {
        return iName + " warning";
    }

    // No explicit initializers: the constants above are created first and must not be reset.
    private static int cBit;
    private static int cAllBits;

    private int iBitMask;
    private String iName;
}
