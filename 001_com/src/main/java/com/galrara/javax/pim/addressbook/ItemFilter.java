package com.galrara.javax.pim.addressbook;

import javax.pim.database.Item;

/**
 * Item filter
 */
interface ItemFilter {

    /**
     * return true if the given Item object matches this ItemFilter
     *
 * @param pItem the Item object being tested to see if it matches
     * @return true if the given object matches this filter
     */
    public abstract boolean matches(Item pItem);

}
