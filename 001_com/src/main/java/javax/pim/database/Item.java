package javax.pim.database;

/**
 * This class represents a common superset of all data types that can be found
 * in a database. An item consists of a set of <code>ItemField</code> objects
 * each of them containing one primitive data type or an aggregate of
 * primitive data types.
 * <p>
 * Based on the principle that native database structure gives better
 * description of items to be stored, an item might contain any combination
 * of the various fields, primitive or aggregate. This form of 
 * representation is essential, due to it's "least common" known denominator.
 * The <code>Item</code> offers the optimal method of "storing" multiple
 * instances of one or more fields, since its granularity allows adjustment 
 * of data layout to store any type of an item in an appropriate form.
 * <p>
 * A lot of database storage engines understand various mixes of field values
 * and provide different types of value storage for each of them. The
 * objective is to reflect all the rules of the underlying database schema
 * in the internal data structure that represents an item. Item structure 
 * should represent an object from a real world regardless of it's degree of
 * complexity, meaning that no functional data should be lost in a process.
 * Besides this, and seemingly less important, is a requirement that such item's
 * structure must be shared between different databases and storage engines.
 * Item should be considered as a unique and common denominator.
 *
 *<P>
 * An Item type has the following
 * characteristics:
 * <ul><li>It is internally represent</li>
 * <li>It has the following characteristics:
 * <ul> <li> It describes a real world object in complete </li>
 *      <li> It is shared among different databases  </li>
 *      <li> It allows item migration between databases<li>
 *      <li> Not a single bit of information can be automatically
 *           lost at the source database during migration</li>
 *      <li> Created Item must contain a functional data set.</li>
 * </ul>
 *
 */
public class Item {
    /**
     * Slots start at 8 and grow by 8; adding a ninth field to a full array grows it to 16.
     */
    private static final int STORAGE_GRANULARITY = 8;

    /**
     * Contains all fields which are in this item. 
     */
    private ItemField iFields[] = new ItemField[STORAGE_GRANULARITY];
    /**
     * Creates an item that currently consists of no fields.
     */
    public Item() {
        
    }

    /**
     * Returns the first ItemField instance matching the specified name within
     * this Item. When database specification does not support multiple
     * instances of ItemFields with the same name (within single item) the
     * returned ItemField instance will be the unique ItemField in this Item
     * instance having specified name.
     *
     * @param fieldName The name of required ItemField
     * @return Fisrt matching ItemField instance
     */
    public ItemField getField(String fieldName) {
        // Scans every slot, including gaps left by removeField, which nulls slots without
        // compacting. Returns null when nothing matches.
        int len = iFields.length;
        for (int i = 0; i < len; i++) {
            // Skips empty slots; getFieldName() is never null because ItemField rejects a null
            // name. A null fieldName matches nothing.
            if ((iFields[i] != null)
                && (iFields[i].getFieldName().equals(fieldName))) {
                return iFields[i];
            }
        }
        return null;
    }

    /**
     * Returns a collection of ItemFields matching a specified name within this
     * Item. An order of fields when array is returned will be undefined except
     * when specification supports orderings. In this case the order of the
     * fields will correspond to the ItemFields import order.
     *
     * @param fieldName The name of required ItemFields
     * @return Array of fields matching required name
     */
    public ItemField[] getFields(String fieldName) {
        // Two passes, first counting and then filling, so the result has exactly the matching
        // size. Returns null rather than an empty array when nothing matches.
        int size = 0;
        int len = iFields.length;
        for (int i = 0; i < len; i++) {
            if ((iFields[i] != null)
                && (iFields[i].getFieldName().equals(fieldName))) {
                size++;
            }
        }
        if (size > 0) {
            int k = 0;
            ItemField fields[] = new ItemField[size];
            for (int i = 0; i < len; i++) {
                if ((iFields[i] != null)
                    && (iFields[i].getFieldName().equals(fieldName))) {
                    fields[k] = iFields[i];
                    k++;
                }
            }
            return fields;
        }
        return null;
    }

    /**
     * Returns all fields in this Item.
     *
     * @return         An array of ItemFields currently held in an Item
     */
    public ItemField[] getFields() {
        // Returns null rather than an empty array for an item with no fields; the result is
        // compacted and has no null gaps.
        int size = 0;
        int len = iFields.length;
        for (int i = 0; i < len; i++) {
            if (iFields[i] != null) {
                size++;
            }
        }
        if (size > 0) {
            int k = 0;
            ItemField fields[] = new ItemField[size];
            for (int i = 0; i < len; i++) {
                if (iFields[i] != null) {
                    fields[k] = iFields[i];
                    k++;
                }
            }
            return fields;
        }
        return null;
    }

    /**
     * Adds the specified field to this Item, placing it in the first free
     * slot and expanding the storage when no free slot is left.
     * @param field The field to add to this Item.
     */
    public void addField(ItemField field) {

        // The first free slot is reused, so a field added after a removal can appear before older
        // fields in getFields().
        int len = iFields.length;
        for (int i = 0; i < len; i++) {
            if (iFields[i] == null) {
                iFields[i] = field;
                return;
            }
        }
        // We have ran out of array space, must expand
        ItemField fields[] = new ItemField[len + STORAGE_GRANULARITY];
        // Keeps every old slot in place; the new field takes the first new slot, at index len.
        System.arraycopy(iFields, 0, fields, 0, len);
        fields[len] = field;
        iFields = fields;
    }

    /**
     * Removes specified field from this Item if such field exists. Only the
     * first occurrence of the same field instance is removed.
     *
     * @param       field field to be removed from this Item
     */
    public void removeField(ItemField field) {

        int len = iFields.length;
        for (int i = 0; i < len; i++) {
            // Compares by identity, not equals, so an equal but distinct field is not removed. The
            // array never shrinks.
            if (iFields[i] == field) {
                iFields[i] = null;
                return;
            }
        }

    }

    /**
     * Returns the number of ItemFields held in this Item.
     *
     * @return     The number of ItemFields in this Item
     */
    public int size() {
        // Counts non-null slots; the array length is only capacity.
        int size = 0;
        int len = iFields.length;
        for (int i = 0; i < len; i++) {
            if (iFields[i] != null) {
                size++;
            }
        }
        return size;
    }

    /**
     * Compares two items to check whether they represent the same real life
     * object. This implementation considers two items the same only when
     * they are the same instance.
     *
     * @param       item item to be compared with
     * @return     true in case items are identical
     *             resulting in that the objects are the same
     */
    public boolean isSameItem(Item item) {
        // Identity only: two items with identical fields are still different items.
        if (this != item) {
            return false;
        }
        return true;
    }

}
