package javax.pim.database;

/** This class represents an agregate field in a database.
    An agregate field is a <code>ItemField</code> type that presents a number
    of <code>ItemField</code> in a single item of data. Such an aggregation
    is required due to DBMS inability to define field data of multiple data
    types.<br><br>
    Since this class extends <code>ItemField</code> it inherits functionality
    common for all available <code>ItemField</code> data types. There is no
    need for a different constructor to create this type. All <code>
    ItemFields</code> added to any aggregate have a name assigned and a label.
    Whether these names aren't visible or can be set to <code>null</code>,
    depends on the underlying manufacturer's specific DBMS, and in any case,
    shouldn't be taken into consideration 

    @see    ItemField
 */
public class AggregateField extends ItemField {
    /**
     * Separator used by toString(); three fields printing "a", "b" and "c" give "a, b, c".
     */
    private static final String DEFAULT_CONCATENATOR = ", ";
    /**
     * Capacity step for iFields: the array starts with 4 slots and grows by 4 when full, so adding
     * a fifth field grows it to 8.
     */
    private static final int FIELD_STORAGE_GRANULARITY = 4;
    
    /**
     * A default constructor.
     *
     * @param fieldName The name of the aggregate field
     */
    public AggregateField(String fieldName) {
        // The type is fixed as AGGREGATE and the inherited value stays null; the members are held
        // in iFields, not in the base value.
        super(fieldName, AGGREGATE);
    }
    
    /** Stores all the fields, specific aggregate is made of */
    private ItemField[] iFields = new ItemField[FIELD_STORAGE_GRANULARITY];
    
    /** The total number of fields in this aggregate */
    private int iFieldsTotal;
    
    /** 
     * Returns the number of ItemFields, aggregated within this object.
     *
     * @return     The number of ItemFields the aggregate is made of
     */
    public int size() {
        return iFieldsTotal;
    }
    
    /** 
     * Retrieves an ItemField contained within the aggregate at the index
     * specified. Index validity is checked, throwing an exception if invalid.
     *
     * @param      index The index of the field aggregated
     * @return     An ItemField at the index given
     * @exception  ArrayIndexOutOfBoundsException 
     *             When an <code>index</code> is less than 0 or greater equal
     *             to the total number of ItemFields aggregated.
     */
    public ItemField getField(int index) {
        // The bound is iFieldsTotal, not the array length, so spare slots past the count are never
        // returned.
        checkArrayBounds(index, iFieldsTotal);
        return iFields[index];
    }

    /**
     * Removes a field value when the index is valid.
     *
     * @param index The index of the field that need be removed
     * @exception  ArrayIndexOutOfBoundsException 
     *             When an <code>index</code> is less than 0 or greater equal
     *             to the total number of ItemFields aggregated
     */
    public void removeField(int index) {
        checkArrayBounds(index, iFieldsTotal);

        iFields[index] = null;
        // Shifts the tail one slot left over the removed entry, copying iFieldsTotal - index - 1
        // entries: with 5 fields, removing index 1 moves 2..4 down to 1..3, and removing the last
        // index copies nothing.
        System.arraycopy(iFields, index + 1, iFields, index,
                         iFieldsTotal - index - 1);

        iFieldsTotal--;
    }

    /** 
     * Adds an <code>ItemField</code> to the end of this <code>AggregateField
     * </code> collection.
     *
     * @param      field The field to append to the aggregate 
     */
    public void addField(ItemField field) {
        // Grows before writing, so iFields[iFieldsTotal] is always in range.
        if (iFields.length == iFieldsTotal) {
            extendFieldArray();
        }
        
        iFields[iFieldsTotal] = field;
        iFieldsTotal++;
    }

    /** 
     * Inserts an ItemField at a position specified. The index and boundaries
     * are checked and an exception is thrown for invalid values.
     *
     * @param      field The field value to insert
     * @param      index An index of insertion
     * @exception  ArrayIndexOutOfBoundsException 
     *             When an <code>index</code> is less than 0 or greater than
     *             the total number of ItemFields aggregated
     */
    public void insertField(ItemField field, int index) {
        // The boundary is one past the count, so index == size() is accepted and appends; with 3
        // fields, indices 0 to 3 are valid.
        checkArrayBounds(index, (iFieldsTotal + 1));
        
        // Grows first, otherwise shifting the tail right by one would run past the array end.
        if (iFieldsTotal == iFields.length) {
            extendFieldArray();
        }

        // Opens the slot by moving size() - index entries one place right; nothing moves when
        // appending.
        System.arraycopy(iFields, index, iFields, index + 1, (iFieldsTotal - index));
        iFields[index] = field;
        iFieldsTotal++;
    }
    
    /** 
     * Sets the field value if a given index is within the boundaries. 
     *
     * @param      field The field value to set
     * @param      index A value position where the field is set
     * @exception  ArrayIndexOutOfBoundsException 
     *             When an <code>index</code> is less than 0 or greater equal
     *             to the total number of ItemFields aggregated
     */
    public void setField(ItemField field, int index) {
        // Replaces an existing entry only and leaves the count unchanged, so unlike insertField,
        // index == size() is rejected.
        checkArrayBounds(index, iFieldsTotal);
        iFields[index] = field;
    } 

    /**
     * <p>Compares two <code>AggregateField</code> instances for equality.
     * Two aggregates are equal if they contain the same number of fields,
     * and each of the fields are considered equal.<p>
     *
     * @param      other Other AggregateField 
     */
    public boolean equals(Object other) {
        // Matching ignores order: each field of the other aggregate has to equal a field of this
        // one, at any position, that no earlier field has matched.
        int i, j, l;
        
        if (other instanceof AggregateField) {
            AggregateField otherField = (AggregateField)other;

            // Checks name, type and parameters first; both base values are null for aggregates, so
            // compareTo contributes 0 there.
            if (!super.equals(otherField)) {
                return false;
            }
            
            // Equal sizes are required first, so the inner loop can use the same bound l for both
            // arrays.
            if ((l = otherField.size()) != iFieldsTotal) {
                return false;
            }                

            boolean[] matched = new boolean[l];
            for (i = 0; i < l; i++) {
                boolean notMatched = true;
                ItemField compareField = otherField.getField(i);

                for (j = 0; notMatched && (j < l); j++) {
                    if (!matched[j] && compareField.equals(iFields[j])) {
                        notMatched = false;
                        matched[j] = true;
                    }
                }

                if (notMatched) {
                    return false;
                }                
            }

            return true;
        }

        return false;
    }
            
    /**
     * Returns a hashcode for this <code>AggregateField</code> object. The
     * has code is equal for two equal collections.
     *
     * @return     A hashcode of this AggregateField
     */
    public int hashCode() {
        // Summing member hashes makes the result independent of member order, in line with equals,
        // which also ignores order.
        int hash = super.hashCode();
        
        for (int i = 0; i < iFieldsTotal; i++) {
            hash += iFields[i].hashCode();
        }
        
        return hash;
    }
    
    /** 
     * Returns a string representation of this object. The string contains
     * the string forms of the aggregated fields, separated by ", ".
     *
     * @return     Literal representation of this field value
     */
    public String toString() {
        return formatString(DEFAULT_CONCATENATOR);
    }
    
    /** 
     * Returns a string representation of this object using a concatenation
     * string given. The string contains the string forms of the aggregated
     * fields.
     *
     * @param      concatenator The string to concatenate fields with
     * @return     Literal representation of this field value
     */
    public String toString(String concatenator) {
        return formatString(concatenator);
    }
    
    /** 
     * Formats a string by concatenating the values of all contained 
     * fields with a string specified.
     *
     * @param      concatenator The string to concatenate fields with
     * @return     Literal representation of all field values
     */ 
    private String formatString(String concatenator) {
        // An empty aggregate formats as an empty string.
        String toString = "";
        
        if (iFieldsTotal > 0) {
            // The concatenator follows every field but the last: two fields with "; " give "x; y".
            for (int i = 0; i < (iFieldsTotal - 1); i++) {
                toString += iFields[i].toString() + concatenator;
            }
            
            toString += iFields[iFieldsTotal - 1].toString();
        }
        
        return toString;
    }
    
    /** 
     * Extends the array length by FIELD_STORAGE_GRANULARITY.
     */
    private void extendFieldArray() {
        ItemField extended[] = new ItemField[iFields.length
                                             + FIELD_STORAGE_GRANULARITY];
        
        // Copies only the used entries; a capacity of 4 becomes 8.
        System.arraycopy(iFields, 0, extended, 0, iFieldsTotal);
        
        iFields = extended;
    }

    /** 
     * Verifies the index, throwing an exception for invalid index values.
     * Since index is zero based, the max allowed value of the index depends
     * of the type of operation - read or write.
     *
     * @param      index A value position to validate
     * @param      boundary A value boundary of the array
     * @exception  ArrayIndexOutOfBoundsException 
     *             When an <code>index</code> is less than 0 or greater equal
     *             to the <code>boundary</code>
     */
    private void checkArrayBounds(int index, int boundary) {
        // Both negative indices and indices at or past the exclusive boundary are rejected.
        if ((index >= boundary) || (index < 0)) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }
}
