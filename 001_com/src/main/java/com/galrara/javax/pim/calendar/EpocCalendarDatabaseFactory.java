package com.galrara.javax.pim.calendar;

import com.galrara.config.JavaPhoneConfig;
import com.galrara.javax.pim.database.ArrayIterator;

import java.util.StringTokenizer;

import javax.pim.database.Database;
import javax.pim.database.DatabaseException;
import javax.pim.database.DatabaseFactory;
import javax.pim.database.Iterator;

/**
 * An implementation of DatabaseFactory for the calendar subsystem.
 *
 * @see Database
 */
public final class EpocCalendarDatabaseFactory implements DatabaseFactory
{
		private static final String CALENDAR_DEFAULT_PROPERTY =
            "javax.pim.calendar.default";
		private static final String CALENDAR_OTHERS_PROPERTY =
            "javax.pim.calendar.others";

		/**
		 * Opens calendar database, granted that Java String name specifies a
		 * valid calendar database.
		 * @return a new database instance
		 * @param name database to open.
		 */
		public Database openDatabase(String name) throws DatabaseException
        {
            // Check if name needs mapping
            if (name.equals("DEFAULT-CALENDAR"))
            {
                // "DEFAULT-CALENDAR" is an alias that maps to the configured default calendar
                // name; any other name passes through unchanged. A null name fails with
                // NullPointerException on the equals call.
                name = JavaPhoneConfig.getProperty(CALENDAR_DEFAULT_PROPERTY);
            }
			return EpocCalendarDatabase.open(name);
		}

		/**
		 * Creates calendar database, granted that Java String name specifies a non-existing valid
		 * calendar database.
		 * @return a new database instance
		 * @param name database to create.
		 */
		public Database createDatabase(String name) throws DatabaseException
        {
            return EpocCalendarDatabase.create(name);
		}

		/**
		 * Deletes calendar database, granted that Java String name specifies an existing
		 * calendar database.
		 * @param name database to delete.
		 */
		public void deleteDatabase(String name) throws DatabaseException
        {
            // Security is checked before the null test, so a caller without permission gets the
            // security failure even for a null name.
            JavaPhoneConfig.checkSecurity();
			if (name == null)
            {
                throw new NullPointerException();
            }

			// Delete database in native code
			int res = EpocCalendarDatabase._deleteDatabase(name);
			// Native code reports failure as a negative result. Only the no-memory code becomes
			// OutOfMemoryError; every other negative value becomes DatabaseException.
			if ( res < 0 )
			{
				if (res == -4) // KErrNoMemory
					throw new OutOfMemoryError();
				else
					throw new DatabaseException();
			}
		}

        /**
         * Returns an iterator of the names of the available databases as String.
         */
		public Iterator getDatabaseNames() throws DatabaseException
        {
            JavaPhoneConfig.checkSecurity();
            String defaultName = JavaPhoneConfig.getProperty(CALENDAR_DEFAULT_PROPERTY);
            // The trailing ';' keeps the default name apart from the first of the other names. For
            // example, default "A" and others "B;C" give "A;B;C".
            defaultName = (defaultName == null) ? "" : (defaultName + ";");
            String otherNames = JavaPhoneConfig.getProperty(CALENDAR_OTHERS_PROPERTY);
            otherNames = (otherNames == null) ? "" : otherNames;
            String allNames = defaultName + otherNames;

            // StringTokenizer skips empty tokens, so unset properties or doubled ';' never produce
            // empty names. With both properties unset the iterator is empty. When the default name
            // is set, it is always first.
            StringTokenizer st = new StringTokenizer(allNames, ";");
            final int count = st.countTokens();
            String[] names = new String[count];
            for (int i = 0; i < count; i++)
            {
                names[i] = st.nextToken();
            }
            return new ArrayIterator(names);
		}
}
