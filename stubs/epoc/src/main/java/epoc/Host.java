/*
 * Stand-in for the EPOC device: the Java side of the generic JNI bridge (src/main/c/bridge.c).
 */
package epoc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists the project's native methods for the bridge, and serves each call of one: native
 * <code>m</code> of project class <code>p.C</code> is served by the static method <code>m</code>
 * of <code>epoc.C</code>, whose parameters are the receiver (as Object) and then the native's own
 * parameters for an instance native, and the native's own parameters for a static native; a
 * parameter of a project type may be declared as Object.
 */
public final class Host
{
    /** The project's classes that declare native methods. */
    private static final String[] NATIVE_CLASSES = {
        "com.galrara.epoc.etel.Etel",
        "com.galrara.epoc.etel.EtelObject",
        "com.galrara.epoc.etel.EtelGsmPhone",
        "com.galrara.epoc.etel.EtelGsmLine",
        "com.galrara.epoc.etel.EtelGsmTimeZone",
        "com.galrara.epoc.etel.EtelCall",
        "com.galrara.epoc.etel.EtelGsmPhoneId",
        "com.galrara.epoc.events.EventServer",
        "com.galrara.epoc.events.EventHandler",
        "com.galrara.javax.net.datagram.SMSSession",
        "com.galrara.javax.net.datagram.WDPService",
        "com.galrara.javax.pim.addressbook.EpocContactIterator",
        "com.galrara.javax.pim.addressbook.EpocContactDatabase",
        "com.galrara.javax.pim.calendar.EpocCalendarFilteringItemIterator",
        "com.galrara.javax.pim.calendar.EpocCalendarItemIterator",
        "com.galrara.javax.pim.calendar.EpocCalendarDatabase",
        "com.galrara.javax.power.monitor.EpocHalPowerMonitor",
        "com.galrara.javax.comm.EpocSerialPort",
        "com.galrara.javax.comm.EpocCommDriver",
        "com.galrara.net.www.protocol.https.SimpleHttpsSocket",
    };

    private static final Map<Method, Method> iTargets = new ConcurrentHashMap<Method, Method>();

    private Host()
    {
    }

    /**
     * Returns the native methods of the project's classes on the class path, loading the classes
     * without initialising them. Called by the bridge when it is loaded.
     */
    public static Method[] natives()
    {
        List<Method> natives = new ArrayList<Method>();
        for (String name : NATIVE_CLASSES)
        {
            try
            {
                Class<?> c = Class.forName(name, false, Host.class.getClassLoader());
                for (Method m : c.getDeclaredMethods())
                {
                    if (Modifier.isNative(m.getModifiers()))
                    {
                        natives.add(m);
                    }
                }
            }
            catch (ClassNotFoundException e)
            {
                // Not on the class path: its natives are not needed.
            }
        }
        return natives.toArray(new Method[natives.size()]);
    }

    /**
     * Returns the name of a native, its JNI signature, and "static" or null. Called by the bridge.
     */
    public static String[] describe(Method aNative)
    {
        StringBuilder signature = new StringBuilder("(");
        for (Class<?> type : aNative.getParameterTypes())
        {
            signature.append(descriptor(type));
        }
        signature.append(')').append(descriptor(aNative.getReturnType()));
        return new String[] { aNative.getName(), signature.toString(),
            Modifier.isStatic(aNative.getModifiers()) ? "static" : null };
    }

    private static String descriptor(Class<?> aType)
    {
        if (aType.isArray()) return aType.getName().replace('.', '/');
        if (!aType.isPrimitive()) return "L" + aType.getName().replace('.', '/') + ";";
        if (aType == boolean.class) return "Z";
        if (aType == long.class) return "J";
        if (aType == void.class) return "V";
        return aType.getName().substring(0, 1).toUpperCase();
    }

    /**
     * Serves one call of a native method. Called by the bridge; what the stand-in throws is thrown
     * by the native method.
     */
    public static Object invoke(Method aNative, Object aSelf, Object[] aArgs) throws Throwable
    {
        Method target = iTargets.get(aNative);
        if (target == null)
        {
            target = target(aNative);
            iTargets.put(aNative, target);
        }
        Object[] args = aArgs;
        if (!Modifier.isStatic(aNative.getModifiers()))
        {
            args = new Object[aArgs.length + 1];
            args[0] = aSelf;
            System.arraycopy(aArgs, 0, args, 1, aArgs.length);
        }
        try
        {
            return target.invoke(null, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    private static Method target(Method aNative) throws NoSuchMethodException, ClassNotFoundException
    {
        Class<?>[] types = aNative.getParameterTypes();
        if (!Modifier.isStatic(aNative.getModifiers()))
        {
            Class<?>[] own = types;
            types = new Class<?>[own.length + 1];
            types[0] = Object.class;
            System.arraycopy(own, 0, types, 1, own.length);
        }
        Class<?> standIn = Class.forName("epoc." + aNative.getDeclaringClass().getSimpleName());
        for (Method target : standIn.getDeclaredMethods())
        {
            // A project type may be taken as any of its supertypes, Object included: the stand-in
            // does not compile against the project.
            if (target.getName().equals(aNative.getName()) && assignable(target.getParameterTypes(), types))
            {
                target.setAccessible(true);
                return target;
            }
        }
        throw new NoSuchMethodException(standIn.getName() + "." + aNative.getName());
    }

    private static boolean assignable(Class<?>[] aTargetTypes, Class<?>[] aTypes)
    {
        if (aTargetTypes.length != aTypes.length) return false;
        for (int i = 0; i < aTypes.length; i++)
        {
            if (!aTargetTypes[i].isAssignableFrom(aTypes[i])) return false;
        }
        return true;
    }

    /**
     * Calls a method of a project object by name, as the device's native code called back into
     * Java; private methods included. The method is the one of that name whose parameters take
     * the arguments. Exceptions thrown by the method are thrown on.
     */
    public static Object call(Object aTarget, String aName, Object... aArgs)
    {
        for (Class<?> c = aTarget.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(aName) && accepts(m.getParameterTypes(), aArgs))
                {
                    try
                    {
                        m.setAccessible(true);
                        return m.invoke(aTarget, aArgs);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw sneaky(e.getCause());
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No method " + aName + " in " + aTarget.getClass());
    }

    private static boolean accepts(Class<?>[] aTypes, Object[] aArgs)
    {
        if (aTypes.length != aArgs.length) return false;
        for (int i = 0; i < aTypes.length; i++)
        {
            Class<?> type = aTypes[i];
            if (type.isPrimitive())
            {
                if (aArgs[i] == null) return false;
                String wrapper = aArgs[i].getClass().getSimpleName().toLowerCase();
                if (!wrapper.startsWith(type.getName().substring(0, 3))) return false;
            }
            else if (aArgs[i] != null && !type.isInstance(aArgs[i]))
            {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable aThrowable) throws T
    {
        throw (T) aThrowable;
    }
}
