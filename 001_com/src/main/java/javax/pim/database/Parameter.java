package javax.pim.database;

/** Encapsulates a name variable pair as a metadata to an attribute of ItemField.
    Parameters defined for a field must be unique within a single field, i.e. a
    name-value pair must appear only once within any single field. Actual name
    value pairs themselfs and their meaning are regarded as database implementor
    feature, and beside a given subset of them must be accepted and well understood.
    Parameter names are always case sensitive. Only name is mandatory. Whether
    implementation supports parameter with values is indicated by feature flag in
    the database classes. Always check specification of a parameter value for a
    vertical specification of a parameter meaning depending on a given ItemField.

    @see java.lang.Object#hashCode
    @see java.util.Hashtable
*/
public final class Parameter {
    private String iName;
    private String iValue;

    /** Sets parameter name explicitely.

        @param name parameter name
        @exception java.lang.NullPointerException throws if parameter name is null
    */
    public Parameter(String name) {
        // The name is mandatory, and a name-only parameter keeps a null value.
        if (name == null) {
            throw new NullPointerException();
        }

        iName = name;
        iValue = null;
    }

    /** Sets parameter name and value explicitely.

        @param name parameter name
        @param value parameter value
        @exception java.lang.NullPointerException throws if parameter name is null
    */
    public Parameter(String name, String value) {
        if (name == null) {
            throw new NullPointerException();
        }

        iName = name;
        iValue = value;
    }
    
    /** Gets the parameters name value.
        @return Name of a parameter
    */
    public String getName() {
        return iName;
    }

    /** Gets the parameters value.
        @return Value of a parameter
    */
    public String getValue() {
        return iValue;
    }

    /** Compare two Parameter instances. Two Parameters are equal when their
        names and values are equal.
        @param o Parameter instance for comparison
        @return <code>true</code> if a name-value pair match is found
    */
    public boolean equals(Object o) {
        // If is a Parameter instance we compare them only
        if (o instanceof Parameter) {
            Parameter comp = (Parameter)o;
            // Names are compared case-sensitively with String.equals.
            if (comp.getName().equals(iName)) {
                String otherValue = comp.getValue();
                // Values are equal when both are null, or both are non-null and equal; exactly one
                // null gives false.
                if ((otherValue != null) && (iValue != null)) {
                    //Double safe against nulls and false match
                    return otherValue.equals(iValue);
                } else if ((otherValue == null) && (iValue == null)) {
                    //True match
                    return true;
                }
            }
        }
        //return false on any failure
        return false;
    }

    /** Compare two Parameter instances. Two Parameters match when they are
        equal, or when they have the same name and this Parameter instance
        has a value of null.
        @param comp Parameter instance for comparison
        @return <code>true</code> if a name-value pair match is found
    */
    public boolean match(Parameter comp) {

        // match is asymmetric: a name-only ("TYPE") matches ("TYPE", "HOME"), but ("TYPE",
        // "HOME").match(("TYPE")) is false.
        boolean result = equals(comp);
        if (!result) {
            //Generate match from redundand Parameter specification
            if ((comp != null) && (iValue == null)
                    && (comp.getName().equals(iName))) {
                return true;
            }
            // If no match
            return false;
        }
        return result;
    }

    /** Compute hash code of an Parameter for use in Hash objects.
        @return A hash code content for this Parameter
    */
    public int hashCode() {
        // The name always contributes and the value only when present, which stays consistent with
        // equals.
        int hash = iName.hashCode();
        if (iValue != null) {
            hash += iValue.hashCode();
        }

        return hash;
    }

	/** Returns the parameter in string format.
     @return The parameter value
    */
    public String toString() {
        // Returns only the value, never the name, and null for a name-only parameter.
        return iValue;
    }

}
