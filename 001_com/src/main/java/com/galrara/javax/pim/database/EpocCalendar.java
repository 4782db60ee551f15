package com.galrara.javax.pim.database;

import java.util.GregorianCalendar;

/**
 * A GregorianCalendar whose getTimeInMillis() and setTimeInMillis(long)
 * operations are publicly accessible.
 */
public class EpocCalendar extends GregorianCalendar
{

    /**
     * These overrides only widen access and delegate; the behaviour is GregorianCalendar's,
     * unchanged.
     */
    public long getTimeInMillis()
    {
        return super.getTimeInMillis();
    }

    public void setTimeInMillis(long millis)
    {
        super.setTimeInMillis(millis);
    }

}
