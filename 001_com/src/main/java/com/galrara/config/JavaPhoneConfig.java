package com.galrara.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * Access to JavaPhone configuration properties.
 */
public final class JavaPhoneConfig
{
    private JavaPhoneConfig()
    {
    }

    /**
     * Performs a security check. A security exception is thrown if a
     * security manager is installed and security is not marked as
     * unrestricted.
     */
    public static void checkSecurity() throws SecurityException
    {
        // No check is made without a security manager; with one, the property must equal
        // "unrestricted" exactly.
        if (System.getSecurityManager() != null)
        {
            if (!getProperty("javaphone.security", "").equals("unrestricted"))
            {
                throw new SecurityException();
            }
        }
    }

    /**
     * Returns an event server name.
     *
     * @param aServer default event server name.
     * @return the name of the server, may be the default.
     */
    public static String getEventServerName(String aServer)
    {
        // For example, "etel" looks up "server.etel" and falls back to "etel" itself.
        return getProperty("server." + aServer, aServer);
    }

    /**
     * Loads a given library, using the path specified in properties
     * if provided.
     *
     * @param aLibrary library name, used to compute a property name
     * and a default library name.
     */
    public static void loadLibrary(String aLibrary)
    {
        try
        {
            // For example, "etel" loads the value of "library.etel" if set, otherwise "jetel".
            System.loadLibrary(getProperty("library." + aLibrary, "j" + aLibrary));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns a configuration property, if any.
     */
    public static String getProperty(String aProperty)
    {
        return getProperty(aProperty, null);
    }

    /**
     * Returns a configuration property.
     *
     * @param aProperty property name.
     * @param aDefault default value, may be null.
     * @return the configured property value, or the default.
     */
    public static String getProperty(String aProperty, String aDefault)
    {
        // System properties take precedence over the properties file.
        String value = System.getProperty(aProperty);
        if (value != null) return value;
        // The file is loaded on the first lookup; loadProperties checks again under its lock, so
        // the file is read once.
        if (iMergedProperties == null) loadProperties();
        return iMergedProperties.getProperty(aProperty, aDefault);
    }

    /**
     * Loads the configuration properties file, if not already loaded.
     */
    private static synchronized void loadProperties()
    {
        // Check if previously loaded
        if (iMergedProperties != null) return;

        // Load the properties from the file
        Properties properties = new Properties();
        // A missing resource or read failure is swallowed and leaves the set empty, so every
        // lookup returns its default.
        try (InputStream stream =
                new JavaPhoneConfig().getClass().getResourceAsStream("javaphone.properties"))
        {
            properties.load(stream);
        }
        catch (Exception e)
        {
            // Ignore
        }

        // Dump if listing is required
        if (properties.getProperty("list") != null)
        {
            // Setting "list" in the file prints the loaded properties to standard output.
            properties.list(System.out);
        }

        // Save the loaded properties
        iMergedProperties = properties;
    }

    private static Properties iMergedProperties;
}
