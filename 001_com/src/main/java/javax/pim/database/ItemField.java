package javax.pim.database;

import java.util.Date;

/** This class represents a single database entry within the item that is
    stored in the database. <code>ItemField</code> objects consist of a mandatory
    name of the field, its label, value type, value and optional parameters.
    
    @see Item
*/
public class ItemField {
    /** Identifies an aggregate database field. */
    public static final byte AGGREGATE = 1;

    /** Identifies a boolean database field. */
    public static final byte BOOLEAN = 2;

    /** Identifies a byte array database field. */
    public static final byte BYTE_ARRAY = 3;

    /** Identifies a date database field. */
    public static final byte DATE = 4;

    /** Identifies a double database field. */
    public static final byte DOUBLE = 5;

    /** Identifies an int database field. */
    public static final byte INT = 6;

    /** Identifies an item database field. */
    public static final byte ITEM = 7;

    /** Identifies a string database field. */
    public static final byte STRING = 8;

    /** The storage granularity of the <code>Parameter</code> array. */
    private static final int PARAMETER_STORAGE_GRANULARITY = 3;

    /** Number of bytes considered in a byte array hashcode compute. */
    private static final int BYTE_ARRAY_HASH_TOTAL = 10;

    /** The string that gets returned on a toString if field value is NULL. */
    private static final String NULL_STRING = "NULL";

    /** The string that gets returned on a toString if field value is an Item instance. */
    private static final String ITEM_STRING = "ITEM";

    /** The name of this field */
    private String iName;

    /** The value name as per parent <code>Database</code> specification. */
    private Object iValue;

    /** Contains the value type identification. */
    private byte iValueType;

    /** The label of this field. */
    private String iLabel;

    /** The parameters of this field. */
    private Parameter iParameters[];

    /** The default constructor for the special types that have no mapping in
        this class. This constructor is designed for the special type support.

        @param name field name
        @param type field value type
        @exception IllegalArgumentException if a type argument doesn't
                   correspond with values defined in this class
    */
    protected ItemField(String name, byte type) {
        // The name is checked first, so a null name throws NullPointerException before the type is
        // examined.
        assignName(name);
        // This constructor sets no value; getters for reference types return null until a setter
        // is called.
        iValue = null;
        // Only the eight declared codes 1 to 8 are accepted; any other byte, including 0, throws
        // IllegalArgumentException.
        switch (type) {
            case AGGREGATE:
            case BOOLEAN:
            case BYTE_ARRAY:
            case DATE:
            case DOUBLE:
            case INT:
            case ITEM:
            case STRING:
                // Type value set externally
                iValueType = type;
                break;
            default:
                // Illegal type value
                throw new IllegalArgumentException();
        }
    }

    /** Constructor for a boolean type.

        @param name field name
        @param value boolean field value
        @see ItemField#setBoolean
    */
    public ItemField(String name, boolean value) {
        assignName(name);
        // Uses the shared Boolean constants instead of allocating new instances.
        if (value) {
            iValue = Boolean.TRUE;
        } else {
            iValue = Boolean.FALSE;
        }

        iValueType = BOOLEAN;
    }

    /** Constructor for a byte array type.

        @param name field name
        @param value byte array initial value
        @see ItemField#setByteArray
    */
    public ItemField(String name, byte[] value) {
        assignName(name);
        // The array is stored by reference, so later changes to the caller's array show through
        // this field.
        iValue = value;
        iValueType = BYTE_ARRAY;
    }

    /** Constructor for a date type.

        @param name field name
        @param value date initial value
        @see ItemField#setDate
    */
    public ItemField(String name, Date value) {
        assignName(name);
        // The Date is stored by reference, so mutating it later changes this field's value.
        iValue = value;
        iValueType = DATE;
    }

    /** Constructor for a double type.

        @param name field name
        @param value double initial value
        @see ItemField#setDouble
    */
    public ItemField(String name, double value) {
        assignName(name);
        // Boxed because every type shares the single Object slot iValue; the getter unboxes it.
        iValue = new Double(value);
        iValueType = DOUBLE;
    }

    /** Constructor for an int type.

        @param name field name
        @param value int initial value
        @see ItemField#setInt
    */
    public ItemField(String name, int value) {
        assignName(name);
        iValue = new Integer(value);
        iValueType = INT;
    }

    /** Constructor for an item type.

        @param name field name
        @param value item initial value
        @see ItemField#setItem
    */
    public ItemField(String name, Item value) {
        assignName(name);
        iValue = value;
        iValueType = ITEM;
    }

    /** Constructor for a string type.

        @param name field name
        @param value string initial value
        @see ItemField#setString
    */
    public ItemField(String name, String value) {
        assignName(name);
        iValue = value;
        iValueType = STRING;
    }

    /** Gets the name of the ItemField.
        @return Name of the ItemField
    */
    public String getFieldName() {
        return iName;
    }

    /** Gets the type identification for the value of the <code>ItemField</code>.
        @return byte Identification of the value type
    */
    public byte getValueType() {
        return iValueType;
    }

    /** Retrieves integer value from the field. If the value is not valid, an exception is thrown
        @return Value of type integer
        @exception java.lang.IllegalStateException Throws when value is not valid integer
        @see ItemField#setInt
    */
    public int getInt() {
        // The type check runs first, so calling the wrong getter throws IllegalStateException
        // instead of ClassCastException.
        checkType(INT);
        return ((Integer)iValue).intValue();
    }

    /** Gets double value from the field. If the value is not valid, an exception is thrown. 
        @return Value of type double
        @exception java.lang.IllegalStateException Throws when value is not valid double
        @see ItemField#setDouble
    */
    public double getDouble() {
        checkType(DOUBLE);
        return ((Double)iValue).doubleValue();
    }

    /**  Gets string value from the field. If the value is not valid, an exception is thrown.
         @return      Value of type string
         @exception java.lang.IllegalStateException If value is not a string
         @see ItemField#setString
    */
    public String getString() {
        checkType(STRING);
        return (String)iValue;
    }

    /** Gets boolean value from the field. If the value is not valid, an exception is thrown. 
        @return Value of type boolean
        @exception java.lang.IllegalStateException    Throws when value is not valid boolean
        @see ItemField#setBoolean
    */
    public boolean getBoolean() {
        checkType(BOOLEAN);
        return ((Boolean)iValue).booleanValue();
    }

    /** Gets date value from the field. If the value is not valid, an exception is thrown. 
        @return Value of type date
        @exception java.lang.IllegalStateException    Throws when value is not valid date
        @see ItemField#setDate
     */
    public Date getDate() {
        checkType(DATE);
        // May return null, since the Date constructor and setDate accept null.
        return (Date)iValue;
    }

    /** Gets byte array value from the field. If the value is not valid, an exception is thrown. 
        @return Value of type byte[]
        @exception java.lang.IllegalStateException If value is not valid byte[]
        @see ItemField#setByteArray
    */
    public byte[] getByteArray() {
        checkType(BYTE_ARRAY);
        // Returns the stored array itself, not a copy.
        return (byte[])iValue;
    }

    /** Gets item value from the field. If the value is not valid, an exception is thrown. 
        @return Value of type item
        @exception java.lang.IllegalStateException If value is not valid item
        @see ItemField#setItem
    */
    public Item getItem() {
        checkType(ITEM);
        return (Item)iValue;
    }

    /** Sets integer value to the field. If the field is not of an
        integer type, an exception is thrown.

        @param newValue integer new value
        @exception IllegalStateException if value set is not valid integer
        @see ItemField#getInt
    */
    public void setInt(int newValue) {
        checkType(INT);
        iValue = new Integer(newValue);
    }

    /** Sets double value to the field. If the field is not of a
        double type, an exception is thrown.

        @param newValue double new value
        @exception IllegalStateException if value set is not valid double
        @see ItemField#getDouble
    */
    public void setDouble(double newValue) {
        checkType(DOUBLE);
        iValue = new Double(newValue);
    }

    /** Sets string value to the field. If the field is not of a
        string type, an exception is thrown.

        @param newValue string new value
        @exception IllegalStateException if value set is not valid string
        @see ItemField#getString
    */
    public void setString(String newValue) {
        checkType(STRING);
        iValue = newValue;
    }

    /** Sets boolean value to the field. If the field is not of a
        boolean type, an exception is thrown.

        @param newValue boolean new value
        @exception IllegalStateException if value set is not valid boolean
        @see ItemField#getBoolean
    */
    public void setBoolean(boolean newValue) {
        checkType(BOOLEAN);
        // Shared constants again, matching the boolean constructor.
        if (newValue == true) {
            iValue = Boolean.TRUE;
        } else {
            iValue = Boolean.FALSE;
        }
    }

    /** Sets date value to the field. If the field is not of a
        date type, an exception is thrown.

        @param newValue date new value
        @exception IllegalStateException if value set is not valid date
        @see ItemField#getDate
     */
    public void setDate(Date newValue) {
        checkType(DATE);
        iValue = newValue;
    }

    /** Sets item value to the field. If the field is not of a
        item type, an exception is thrown.

        @param newValue item new value
        @exception IllegalStateException if value set is not valid item
        @see ItemField#getItem
     */
    public void setItem(Item newValue) {
        checkType(ITEM);
        iValue = newValue;
    }

    /** Sets byte array value to the field. If the field is not of
        byte array type, an exception is thrown.

        @param newValue byte array new value
        @exception IllegalStateException if value set is not valid byte array
        @see ItemField#getByteArray
     */
    public void setByteArray(byte[] newValue) {
        checkType(BYTE_ARRAY);
        iValue = newValue;
    }

    /** Gets an array of values for a parameter of a given name requested.
        Parameter names are case sensitive and in case there are no matches
        <code>null</code> value will be returned. Order in array will correspond 
        to the order of instances of single parameter.

        @param parameterName the string content of the parameter sought
        @return Parameter values for given name or <code>null</code> if none are found
        @exception NullPointerException if a parameter name argument is null
        @see ItemField#getParameters
    */
    public String[] getParameterValues(String parameterName) {
        // Stays null when no parameter has this name; hasParameter throws NullPointerException for
        // a null name.
        String values[] = null;
        if (hasParameter(parameterName)) {
            int size = 0;
            // iParameters is non-null here, because hasParameter returned true.
            int len = iParameters.length;

            for (int i = 0; i < len; i++) {
                if ((iParameters[i] != null) && (iParameters[i].getName()
                                                 .equals(parameterName))) {
                    size++;
                }
            }

            // Sized exactly by the first pass. Order follows slot order, and entries are null for
            // name-only parameters.
            values = new String[size];
            int k = 0;

            for (int i = 0; i < len; i++) {
                if ((iParameters[i] != null) && (iParameters[i].getName()
                                                 .equals(parameterName))) {
                    values[k] = iParameters[i].getValue();
                    k++;
                }
            }
        }
        return values;
    }

    /** Gets an array of parameters used with the field currently. The
        array returned represent a unique set of parameter name-value 
        combinations that apear in a context of this field. If there are no 
        parameters with this field <code>null</code> is returned.

        @return Array of parameters
        @see ItemField#getParameterValues
    */
    public Parameter[] getParameters() {
        // Returns null both when no parameter was ever added and when all have been removed;
        // otherwise returns a compacted copy without gaps.
        if (iParameters != null) {
            int size = 0;
            int len = iParameters.length;
            for (int i = 0; i < len; i++) {
                if (iParameters[i] != null) {
                    size++;
                }
            }

            if (size > 0) {

                int k = 0;
                Parameter parameters[] = new Parameter[size];
                for (int i = 0; i < len; i++) {
                    if (iParameters[i] != null) {
                        parameters[k] = iParameters[i];
                        k++;
                    }
                }

                return parameters;
            }
        }
        return null;
    }

    /** Adds a <code>Parameter</code> instance to a collection that defines parameters
        for this field. Only unique combinations of name-value pairs are accepted;
        if an equal parameter is already in the collection <code>false</code>
        is returned.

        @param parameter parameter to add
        @return <code>true</code> if the parameter was added
        @exception NullPointerException if the argument is null
        @see ItemField#removeParameter
    */
    public boolean addParameter(Parameter parameter) {
        // Null is rejected before the duplicate scan.
        if (parameter == null) {
            throw new NullPointerException();
        }

        // Storage is created lazily with 3 slots on the first add.
        if (iParameters == null) {
            iParameters = new Parameter[PARAMETER_STORAGE_GRANULARITY];
            iParameters[0] = parameter;
            return true;
        }

        int len = iParameters.length;
        // Duplicates are judged by Parameter.equals: the same name and the same value, with two
        // null values counting as equal.
        for (int i = 0; i < len; i++) {
            if ((iParameters[i] != null)
                && (iParameters[i].equals(parameter))) {
                return false;
            }
        }

        // Reuses the first slot freed by removeParameter before growing.
        for (int i = 0; i < len; i++) {
            if (iParameters[i] == null) {
                iParameters[i] = parameter;
                return true;
            }
        }

        // Run out of space, we need to expand
        Parameter newParameters[] = new Parameter[len +
                PARAMETER_STORAGE_GRANULARITY];
        // Grows by 3: a full 3-slot array becomes 6, and the new parameter goes into slot 3.
        System.arraycopy(iParameters, 0, newParameters, 0, len);
        newParameters[len] = parameter;
        iParameters = newParameters;
        return true;
    }

    /** Removes a parameter from the field only once and only if the same
        instance exists in a collection of parameters defined for this field.

        @param parameter    parameter to remove
        @return <code>true</code> if parameter was removed
        @exception NullPointerException if the argument is null
        @see ItemField#addParameter
    */
    public boolean removeParameter(Parameter parameter) {
        if (parameter == null) {
            throw new NullPointerException();
        }

        if (iParameters != null) {
            int len = iParameters.length;
            for (int i = 0; i < len; i++) {
                // Identity compare, so an equal but distinct Parameter is not removed and false is
                // returned.
                if (parameter == iParameters[i]) {
                    iParameters[i] = null;
                    return true;
                }
            }
        }

        return false;

    }

    /** Checks whether the field has any instances of a parameter with the
        name given. Parameter names are case sensitive, and comparison is made
        with respect to this fact.

        @param parameterName parameter name to check for
        @return <code>true</code> if a parameter with the specified name was found
        in this field
        @exception NullPointerException    If <code>parameterName</code> argument
        is null
        @see ItemField#getParameterValues
        @see ItemField#getParameters
    */
    public boolean hasParameter(String parameterName) {
        // Explicit check, so a null name throws even when the field has no parameters.
        if (parameterName == null) {
            throw new NullPointerException();
        }
        if (iParameters != null) {
            int len = iParameters.length;
            for (int i = 0; i < len; i++) {
                if ((iParameters[i] != null) && (iParameters[i].getName()
                                                 .equals(parameterName))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retrieves the label of this field.
     *
     * @return String instance 
     * @see Item#getField(String)
     * @see Item#getFields
     */
    public String getLabel() {
        return iLabel;
    }

    /**
     * Sets the field label to the value passed in argument
     *
     * @param label The new label of this field
     */
    public void setLabel(String label) {
        iLabel = label;
    }

    /** Compares this object with other.
        @param o the object to compare this with.
        @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than another
        @exception ClassCastException if specified object's type prevents it from being compared to this object.
    */
    public int compareTo(Object o) {
        // A non-ItemField argument throws ClassCastException at the cast; a null argument throws
        // NullPointerException at getValueType().
        ItemField otherItemField = (ItemField)o;
        int result = 0;

        byte type = otherItemField.getValueType();
        // Different value types are never compared.
        if (type != iValueType) {
            throw new ClassCastException();
        }

        // Compare depending on Item Field type
        if (iValue == null) {
            // With this value null, the reference types give 0 if the other is also null and -1
            // otherwise; the remaining types give 0 whatever the other value is.
            switch (type) {
            case BYTE_ARRAY:
                result = ((otherItemField.getByteArray()) == null) ? 0: -1;
                break;
            case DATE:
                result = ((otherItemField.getDate()) == null) ? 0: -1;
                break;
            case ITEM:
                result = ((otherItemField.getItem()) == null) ? 0: -1;
                break;
            case STRING:
                result = ((otherItemField.getString()) == null) ? 0: -1;
                break;
            default:
                // Result is already ok
                break;
            }
            return result;
        }

        // iValue is not null here
        switch (type) {
        case INT:
            // this 5 and other 7 give -1.
            result = Integer.compare(getInt(), otherItemField.getInt());
            break;

        case BOOLEAN:
            {
                boolean otherValue = otherItemField.getBoolean();
                boolean thisValue = getBoolean();
                // true against false gives 1, false against true gives -1, and equal values give
                // 0.
                if (thisValue && !otherValue) {
                    result = 1;
                } else if (!thisValue && otherValue) {
                    result = -1;
                }

            }
            break;
        case ITEM:

            // Items have no ordering: the same item gives 0, and a null or other item gives 1.
            if (!iValue.equals(otherItemField.getItem())) {
                result = 1;
            }

            break;
        case DOUBLE:
            {
                double difference = getDouble() - otherItemField.getDouble();
                // Only the sign of the difference is used: 0.5 gives 1. A NaN difference is
                // neither above nor below zero and gives 0.
                result = (difference > 0) ? 1 : ((difference < 0) ? -1 : 0);
            }
            break;

        case DATE:
            {
                Date local = getDate();
                Date other = otherItemField.getDate();

                // A null other date gives 1; equal dates reach neither branch and give 0.
                if ((other == null) || (other.before(local))) {
                    result = 1;
                } else if (other.after(local)) {
                    result = -1;
                }

            }
            break;
        case STRING:
            {
                String otherValue = otherItemField.getString();
                if (otherValue == null) {
                    result = 1;
                } else {
                    // Delegates to String.compareTo, with this value as receiver.
                    result = ((String)iValue).compareTo(otherValue);
                }
            }
            break;
        case BYTE_ARRAY:
            {
                byte[] otherValue = otherItemField.getByteArray();
                byte[] thisValue = (byte[])iValue;
                if (otherValue == null) {
                    result = 1;
                } else if (otherValue.length == thisValue.length) {

                    // Equal lengths are compared as signed bytes, stopping at the first difference
                    // because the loop requires result == 0.
                    for (int i = 0; (result == 0) && (i < otherValue.length);
                             i++) {

                        // Check the value
                        if (thisValue[i] > otherValue[i]) {
                            result = 1;
                        } else if (thisValue[i] < otherValue[i]) {
                            result = -1;
                        }
                    }
                } else {
                    // Arrays of different length
                    result = (thisValue.length > otherValue.length) ? 1: -1;
                }

            }
            break;
        default:
            // AGGREGATE and any other type compare as 0.
            result = 0;
            break;
        }
        return result;
    }

    /** Returns a hash code value for the object. This is implemented to comply with the contract regarding equals method.
        @return a hash code value for this object
        @see equals method
        @see java.util.Hashtable
    */
    public int hashCode() {
        int hash;

        // iName is never null, because assignName enforces it in every constructor.
        hash = iName.hashCode();
        if (iValue != null) {
            switch (iValueType) {
            case BYTE_ARRAY:
                {
                    byte bytes[] = (byte[])iValue;
                    // Only the first 10 bytes contribute: {1, 2, 3} adds 6. Arrays that differ
                    // only after byte 10 share a hash, which equals still tolerates.
                    for (int i = 0; i < BYTE_ARRAY_HASH_TOTAL; i++) {
                        if (i >= bytes.length) {
                            break;
                        }
                        hash += bytes[i];
                    }
                }
                break;
            default:
                // Label and parameters are left out; equal fields still hash alike, because equals
                // requires the same name and value.
                hash += iValue.hashCode();
                break;
            }

        }

        return hash;
    }

    /** Compares this object instance with a supplied object. Two Object
        instances of <code>Object</code> are equal in cases when both have the
        same <code>Object</code> value, the same <code>Parameters</code> 
        defined for them and the same type 
        
        @return <code>true</code> where Object instances represent the same
        object
        @see hashCode method
        @see java.util.Hashtable
     */
    public boolean equals(Object o) {

        if (o instanceof ItemField) {
            ItemField itemField = (ItemField)o;
            // Name and type are checked before compareTo, which would throw ClassCastException on
            // a type mismatch. The label is not compared.
            if (itemField.getFieldName().equals(iName)
                    && (itemField.getValueType() == iValueType)
                    && (compareTo(o) == 0)
                    && parametersEqual(itemField)) {
                return true;
            }
        }
        return false;
    }

    /** Returns a string representation of the value of this object.  */
    public String toString() {
        String toString = null;
        if (iValue != null) {
            switch (iValueType) {
            case BOOLEAN:
            case INT:
            case DOUBLE:
            case STRING:
            case DATE:
                toString = iValue.toString();
                break;
            case BYTE_ARRAY:

                // Bytes print as signed decimals separated by single spaces: {1, -2} gives "1 -2",
                // and an empty array gives "".
                byte[] bytes = (byte[])iValue;
                StringBuffer bytesBuffer = new StringBuffer("");
                int limit = bytes.length - 1;
                if (limit >= 0) {
                    for (int i = 0; i < limit; i++) {
                        bytesBuffer = bytesBuffer.append(Byte.toString(bytes[i]))
                                      .append(' ');
                    }
                    bytesBuffer = bytesBuffer.append(Byte.toString(bytes[limit]));
                }
                toString = bytesBuffer.toString();
                break;

            case ITEM:
                // Nested items are not expanded; only the marker is printed.
                toString = ITEM_STRING;
                break;
                default:
                    // Covers AGGREGATE; AggregateField overrides toString to print its members.
                    toString = NULL_STRING;
            }
        } else {
            toString = NULL_STRING;
        }

        return toString;
    }

    /** Compares parameters for an equality of a name-value pairs.
        @param comp Comparable <code>ItemField</code> object
        @return <code>true</code> where a parameters set comparison succeeds
        @exception NullPointerException if one of the <code>ItemField</code> object 
        instances is null
    */
    private final boolean parametersEqual(ItemField comp) {

        // getParameters() returns compacted arrays, so the lengths count real parameters and never
        // null gaps.
        Parameter thisParameters[] = getParameters();
        Parameter thatParameters[] = comp.getParameters();
        if ((thisParameters == null) || (thatParameters == null)) {
            // Having no parameters on both sides counts as equal; having them on one side only
            // does not.
            if ((thisParameters == null) && (thatParameters == null)) {
                return true;
            }
            return false;
        }

        int len = thisParameters.length;
        if (len != thatParameters.length) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            boolean notMatched = true;
            // Each parameter here must equal some parameter there. With equal counts, and
            // addParameter rejecting duplicates within a field, this amounts to set equality.
            for (int k = 0; notMatched && (k < len); k++) {
                if (thisParameters[i].equals(thatParameters[k])){
                    notMatched = false;
                }
            }
            if (notMatched) {
                return false;
            }
        }
        return true;
    }

    /** Validates a given name for this field and assignes it to this.iName attribute.
        @param name Name for this field
        @throws NullPointerException when <code>name</code> argument is null
    */
    private void assignName(String name) {
        if (name != null) {
            iName = name;
        } else {
            throw new NullPointerException();
        }
    }

    /** Checks the field type and throws an IllegalStateException if not valid.

        @param type type of data expected
        @exception IllegalStateException (when the current iValueType does not match the expected type)
    */
    private void checkType(byte type) {
        // Ensures that each getter and setter is only used on a field of its declared type.
        if (type != iValueType) {
            throw new IllegalStateException();
        }
    }

}
