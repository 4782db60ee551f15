/*
 * Stand-in for the EPOC contacts engine (library jaddressbook): the contacts server with its phone
 * store and the SIM phonebook, kept in memory, and the natives of
 * com.galrara.javax.pim.addressbook.EpocContactDatabase.
 */
package epoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One contacts engine: a phone store and a SIM store (slots 0 to 99) with one id space, holding
 * cards, groups, templates and the own card. Items are read and edited through handles, each
 * holding a copy. Each change is posted as a noteContactCard* callback to the listening sessions
 * of the item's store; {@link #clear} empties both stores.
 */
public final class EpocContactDatabase
{
    /** Item type uids. */
    static final int CARD = 0x10001309;
    static final int GROUP = 0x1000130A;
    static final int TEMPLATE = 0x10004FF1;

    /** Field mapping ids. */
    static final int FN = 0x1000402F;
    static final int N = 0x1000402E;
    static final int TEL = 0x1000402A;
    static final int XDASH = 0x10004031;
    static final int BDAY = 0x1000401F;
    static final int SIMSLOT = 0x101F4E0F;
    /** Mapping ids of the address parts, in the order of the Java address. */
    private static final int[] ADR = { 0x10004DEA, 0x10004DEB, 0x1000401D, 0x10004DEC, 0x10004DED,
        0x10004DEE, 0x10004DEF };
    /** Java field names by mapping id, for searches. */
    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    private static final List<String> TEL_TYPES = Arrays.asList("PREF", "WORK", "HOME", "VOICE",
        "FAX", "MSG", "CELL", "PAGER", "BBS", "MODEM", "CAR", "ISDN", "VIDEO");
    private static final List<String> EMAIL_TYPES = Arrays.asList("INTERNET", "PREF", "HOME", "WORK");
    private static final List<String> ADDRESS_TYPES = Arrays.asList("DOM", "INTL", "POSTAL", "PARCEL",
        "HOME", "WORK", "PREF");

    private static final int KErrNotFound = -1;
    private static final int KErrOverflow = -9;
    private static final int KErrInUse = -14;
    private static final int KErrAbort = -39;
    /**
     * A fixed count of 100 slots in this stub, whereas a real SIM phonebook's capacity depends on
     * the card.
     */
    private static final int SIM_SLOTS = 100;

    static
    {
        Object[] names = { FN, "FN", N, "N", 0x10004026, "ORG", TEL, "TEL", 0x10004020, "EMAIL",
            0x10004022, "LABEL", BDAY, "BDAY", 0x10004024, "MAILER", 0x10006519, "TZ",
            0x10004021, "GEO", 0x10004028, "ROLE", 0x10004025, "NOTE", 0x1000402D, "URL",
            0x1000402C, "TITLE", SIMSLOT, "SIMSLOT" };
        for (int i = 0; i < names.length; i += 2)
        {
            NAMES.put((Integer) names[i], (String) names[i + 1]);
        }
        for (int part : ADR)
        {
            NAMES.put(part, "ADR");
        }
    }

    /** A field; never changed once made, so copies of an item share it. */
    static final class Field
    {
        final int iMapping;
        final String iName;
        final String iValue;
        final String[] iValues;
        final long iDate;
        final String[] iTypes;

        Field(int aMapping, String aName, String aValue, String[] aValues, long aDate, String[] aTypes)
        {
            iMapping = aMapping;
            iName = aName;
            iValue = aValue;
            iValues = aValues;
            iDate = aDate;
            iTypes = aTypes;
        }

        String javaName()
        {
            return (iMapping == XDASH) ? iName : NAMES.get(iMapping);
        }

        boolean contains(String aText)
        {
            String text = aText.toLowerCase();
            if (iValue != null && iValue.toLowerCase().contains(text)) return true;
            for (int i = 0; iValues != null && i < iValues.length; i++)
            {
                if (iValues[i] != null && iValues[i].toLowerCase().contains(text)) return true;
            }
            return false;
        }
    }

    /** An item, as stored or as the copy behind a handle. */
    static final class Entry
    {
        int iId;
        int iType;
        boolean iSim;
        int iSlot = -1;
        String iLabel;
        long iLastModified;
        byte[] iUid;
        List<Field> iFields = new ArrayList<Field>();
        SortedSet<Integer> iMembers = new TreeSet<Integer>();
        int iLockedBy;

        Entry(int aType, boolean aSim)
        {
            iType = aType;
            iSim = aSim;
        }

        Entry copy()
        {
            Entry copy = new Entry(iType, iSim);
            copy.iId = iId;
            copy.iSlot = iSlot;
            copy.iLabel = iLabel;
            copy.iLastModified = iLastModified;
            copy.iUid = iUid;
            copy.iFields = new ArrayList<Field>(iFields);
            copy.iMembers = new TreeSet<Integer>(iMembers);
            return copy;
        }
    }

    /** A session: the database object it serves, its store, its event server. */
    private static final class Session
    {
        final Object iReceiver;
        final boolean iSim;
        final int iServer;
        boolean iListening;

        Session(Object aReceiver, boolean aSim, int aServer)
        {
            iReceiver = aReceiver;
            iSim = aSim;
            iServer = aServer;
        }
    }

    private static final Map<Integer, Entry> iItems = new TreeMap<Integer, Entry>();
    private static final Map<Integer, Entry> iHandles = new HashMap<Integer, Entry>();
    private static final Map<Integer, Session> iSessions = new HashMap<Integer, Session>();
    private static final String iDbUid = Long.toHexString(new Random().nextLong());
    private static int iNextId = 1;
    private static int iNextHandle = 1;
    private static int iNextSession = 1;
    private static long iStamp;
    private static int iOwnCardId = KErrNotFound;

    private EpocContactDatabase()
    {
    }

    /**
     * Empties both stores: every card, group and template, the own card and the SIM slots.
     */
    public static synchronized void clear()
    {
        iItems.clear();
        iOwnCardId = KErrNotFound;
    }

    /** The stored items of the session's store, in id order; none if the session is closed. */
    static synchronized List<Entry> entries(int aDb)
    {
        List<Entry> entries = new ArrayList<Entry>();
        Session session = iSessions.get(aDb);
        for (Entry entry : iItems.values())
        {
            if (session != null && entry.iSim == session.iSim) entries.add(entry);
        }
        return entries;
    }

    /** A new handle on a copy of the stored item, or 0 if it is gone. */
    static synchronized int read(int aId)
    {
        Entry entry = iItems.get(aId);
        return (entry == null) ? 0 : handle(entry.copy());
    }

    private static int handle(Entry aEntry)
    {
        iHandles.put(iNextHandle, aEntry);
        return iNextHandle++;
    }

    private static Entry entry(int aHandle)
    {
        return iHandles.get(aHandle);
    }

    private static Field field(int aIndex, int aHandle)
    {
        return entry(aHandle).iFields.get(aIndex);
    }

    /** Stores a new item under a new id, with a new stamp and (phone) UID; returns the id. */
    private static int store(Entry aEntry)
    {
        aEntry.iId = iNextId++;
        aEntry.iLastModified = ++iStamp;
        if (!aEntry.iSim && aEntry.iUid == null) aEntry.iUid = (iDbUid + "-" + aEntry.iId).getBytes();
        iItems.put(aEntry.iId, aEntry.copy());
        return aEntry.iId;
    }

    /** Posts a callback to every session of the store that is listening when it is run. */
    private static void fire(boolean aSim, final String aMethod, final Object... aArgs)
    {
        List<Session> sessions = new ArrayList<Session>();
        synchronized (EpocContactDatabase.class)
        {
            for (Session session : iSessions.values())
            {
                if (session.iListening && session.iSim == aSim) sessions.add(session);
            }
        }
        for (final Session session : sessions)
        {
            EventServer.post(session.iServer, new Runnable()
            {
                public void run()
                {
                    if (listening(session)) Host.call(session.iReceiver, aMethod, aArgs);
                }
            });
        }
    }

    private static synchronized boolean listening(Session aSession)
    {
        return aSession.iListening;
    }

    /** 0 if every TYPE value is one of the allowed, else the 1-based index of the first that is not. */
    private static int check(String[] aTypes, List<String> aAllowed)
    {
        for (int i = 0; aTypes != null && i < aTypes.length; i++)
        {
            if (aTypes[i] != null && !aAllowed.contains(aTypes[i])) return i + 1;
        }
        return 0;
    }

    /** The TYPE values without null entries; null if none. */
    private static String[] types(String[] aTypes)
    {
        List<String> types = new ArrayList<String>();
        for (int i = 0; aTypes != null && i < aTypes.length; i++)
        {
            if (aTypes[i] != null) types.add(aTypes[i]);
        }
        return types.isEmpty() ? null : types.toArray(new String[types.size()]);
    }

    private static synchronized int add(int aHandle, int aMapping, String aValue, String[] aTypes)
    {
        entry(aHandle).iFields.add(new Field(aMapping, null, aValue, null, 0, types(aTypes)));
        return 0;
    }

    /** Replaces the field of the mapping, or adds it: the SIM entry has one name and one number. */
    private static synchronized int replace(int aHandle, Field aField)
    {
        List<Field> fields = entry(aHandle).iFields;
        for (int i = 0; i < fields.size(); i++)
        {
            if (fields.get(i).iMapping == aField.iMapping)
            {
                fields.set(i, aField);
                return 0;
            }
        }
        fields.add(aField);
        return 0;
    }

    static int _openNativeDB(Object aDb, int aThreadHandle, boolean aOnSim)
    {
        int db;
        synchronized (EpocContactDatabase.class)
        {
            db = iNextSession++;
            iSessions.put(db, new Session(aDb, aOnSim, aThreadHandle));
        }
        if (aOnSim)
        {
            EventServer.post(aThreadHandle, aDb, "notifySynchedWithSIM", Integer.valueOf(0));
        }
        return db;
    }

    static void _closeNativeDB(Object aDb, int aDbHandle)
    {
        synchronized (EpocContactDatabase.class)
        {
            Session session = iSessions.remove(aDbHandle);
            if (session != null) session.iListening = false;
            for (Entry entry : iItems.values())
            {
                if (entry.iLockedBy == aDbHandle) entry.iLockedBy = 0;
            }
        }
        EpocContactIterator.endSession(aDbHandle);
    }

    static synchronized int _getItemID(Object aDb, int aHandle)
    {
        return entry(aHandle).iId;
    }

    static synchronized int _openContactCard(Object aDb, int aDbHandle, int aId, long aLastModified)
    {
        Entry entry = iItems.get(aId);
        if (entry == null) return KErrNotFound;
        if (entry.iLastModified != aLastModified) return KErrAbort;
        if (entry.iLockedBy != 0 && entry.iLockedBy != aDbHandle) return KErrInUse;
        entry.iLockedBy = aDbHandle;
        return handle(entry.copy());
    }

    static synchronized void _deleteCardData(Object aDb, int aHandle)
    {
        entry(aHandle).iFields.clear();
    }

    static long _commitContactCard(Object aDb, int aDbHandle, int aHandle)
    {
        Entry copy;
        synchronized (EpocContactDatabase.class)
        {
            copy = entry(aHandle);
            Entry entry = iItems.get(copy.iId);
            if (entry == null) return KErrNotFound;
            entry.iFields = new ArrayList<Field>(copy.iFields);
            entry.iLabel = copy.iLabel;
            entry.iUid = copy.iUid;
            entry.iLastModified = ++iStamp;
            entry.iLockedBy = 0;
            copy.iLastModified = entry.iLastModified;
        }
        fire(copy.iSim, "noteContactCardUpdated", copy.iId);
        return copy.iLastModified;
    }

    static int _addEpocContactItem(Object aDb, int aDbHandle, int aHandle)
    {
        Entry entry;
        synchronized (EpocContactDatabase.class)
        {
            entry = entry(aHandle);
            if (entry.iSim)
            {
                boolean[] used = new boolean[SIM_SLOTS];
                for (Entry other : iItems.values())
                {
                    if (other.iSim) used[other.iSlot] = true;
                }
                int slot = 0;
                while (slot < SIM_SLOTS && used[slot]) slot++;
                if (slot == SIM_SLOTS)
                {
                    iHandles.remove(aHandle);
                    return KErrOverflow;
                }
                entry.iSlot = slot;
                entry.iFields.add(new Field(SIMSLOT, null, null, null, 0, null));
            }
            store(entry);
        }
        fire(entry.iSim, "noteContactCardAdded", entry.iId);
        return aHandle;
    }

    static int _addEpocTemplate(Object aDb, int aDbHandle, int aHandle)
    {
        int id;
        int handle;
        synchronized (EpocContactDatabase.class)
        {
            Entry template = new Entry(TEMPLATE, false);
            template.iFields.addAll(entry(aHandle).iFields);
            for (Field field : template.iFields)
            {
                if (field.iMapping == FN && template.iLabel == null) template.iLabel = field.iValue;
            }
            id = store(template);
            handle = handle(template);
        }
        fire(false, "noteContactCardAdded", id);
        return handle;
    }

    static synchronized int _createEpocContactCard(Object aDb, int aDbHandle)
    {
        return handle(new Entry(CARD, iSessions.get(aDbHandle).iSim));
    }

    static int _createEpocContactGroup(Object aDb, int aDbHandle, String aName)
    {
        int id;
        synchronized (EpocContactDatabase.class)
        {
            Entry group = new Entry(GROUP, false);
            group.iLabel = aName;
            id = store(group);
        }
        fire(false, "noteContactCardAdded", id);
        return id;
    }

    static synchronized int _updateGroupMembers(Object aDb, int aDbHandle, int[] aMembers, int aGroupId)
    {
        Entry group = iItems.get(aGroupId);
        if (group == null) return KErrNotFound;
        group.iMembers.clear();
        for (int id : aMembers)
        {
            group.iMembers.add(id);
        }
        return 0;
    }

    static synchronized int _getEpocContactCard(Object aDb, int aDbHandle, int aId)
    {
        int handle = read(aId);
        return (handle == 0) ? KErrNotFound : handle;
    }

    static synchronized void _deleteEpocContactItem(Object aDb, int aHandle)
    {
        iHandles.remove(aHandle);
    }

    static synchronized void _closeContactCard(Object aDb, int aDbHandle, int aId)
    {
        Entry entry = iItems.get(aId);
        if (entry != null && entry.iLockedBy == aDbHandle) entry.iLockedBy = 0;
    }

    static int _addEpocCardsToEpocGroup(Object aDb, int aDbHandle, int aGroupId, int[] aIds)
    {
        synchronized (EpocContactDatabase.class)
        {
            Entry group = iItems.get(aGroupId);
            if (group == null) return KErrNotFound;
            for (int id : aIds)
            {
                group.iMembers.add(id);
            }
        }
        fire(false, "noteContactCardUpdated", aGroupId);
        return 0;
    }

    static synchronized int[] _getEpocGroupMembers(Object aDb, int aDbHandle, int aGroupId)
    {
        Entry group = iItems.get(aGroupId);
        if (group == null || group.iMembers.isEmpty()) return null;
        int[] members = new int[group.iMembers.size()];
        int i = 0;
        for (int id : group.iMembers)
        {
            members[i++] = id;
        }
        return members;
    }

    static synchronized int[] _getGroupsJoined(Object aDb, int aDbHandle, int aId)
    {
        List<Integer> groups = new ArrayList<Integer>();
        for (Entry entry : iItems.values())
        {
            if (entry.iMembers.contains(aId)) groups.add(entry.iId);
        }
        int[] ids = new int[groups.size()];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = groups.get(i);
        }
        return ids;
    }

    static synchronized boolean _isGroup(Object aDb, int aHandle)
    {
        return entry(aHandle).iType == GROUP;
    }

    static synchronized boolean _isCard(Object aDb, int aHandle)
    {
        return entry(aHandle).iType == CARD;
    }

    static synchronized boolean _isOnSIM(Object aDb, int aHandle)
    {
        return entry(aHandle).iSim;
    }

    static int _removeItemFromNativeDb(Object aDb, int aDbHandle, int aId)
    {
        Entry entry;
        synchronized (EpocContactDatabase.class)
        {
            entry = iItems.get(aId);
            if (entry == null) return KErrNotFound;
            if (entry.iLockedBy != 0 && entry.iLockedBy != aDbHandle) return KErrInUse;
            iItems.remove(aId);
            for (Entry other : iItems.values())
            {
                other.iMembers.remove(aId);
            }
            if (aId == iOwnCardId) iOwnCardId = KErrNotFound;
        }
        fire(entry.iSim, "noteContactCardDeleted", aId, entry.iType);
        return 0;
    }

    static synchronized int _getEpocFieldCount(Object aDb, int aHandle, boolean aSimOnly)
    {
        return entry(aHandle).iFields.size();
    }

    static synchronized int _getFieldMapping(Object aDb, int aIndex, int aHandle, boolean aSim)
    {
        return field(aIndex, aHandle).iMapping;
    }

    static synchronized String _getString(Object aDb, int aIndex, int aHandle)
    {
        return field(aIndex, aHandle).iValue;
    }

    static synchronized String[] _getStringArray(Object aDb, int aDbHandle, int aIndex, int aHandle)
    {
        return field(aIndex, aHandle).iValues;
    }

    static synchronized long _getDate(Object aDb, int aIndex, int aHandle)
    {
        return field(aIndex, aHandle).iDate;
    }

    static synchronized String[] _getParameters(Object aDb, int aIndex, int aDbHandle, int aHandle)
    {
        return field(aIndex, aHandle).iTypes;
    }

    static synchronized String _getXDashName(Object aDb, int aIndex, int aHandle)
    {
        return field(aIndex, aHandle).iName;
    }

    static synchronized String _getGroupLabel(Object aDb, int aHandle)
    {
        return entry(aHandle).iLabel;
    }

    static synchronized String _getTemplateLabel(Object aDb, int aHandle)
    {
        return entry(aHandle).iLabel;
    }

    static synchronized long _getLastModified(Object aDb, int aHandle)
    {
        return entry(aHandle).iLastModified;
    }

    static synchronized int _getSIMSlot(Object aDb, int aHandle)
    {
        return entry(aHandle).iSlot;
    }

    static synchronized int _updateTemplateLabel(Object aDb, int aHandle, String aLabel)
    {
        entry(aHandle).iLabel = aLabel;
        return 0;
    }

    static synchronized int _updateGroupLabel(Object aDb, int aHandle, String aLabel)
    {
        entry(aHandle).iLabel = aLabel;
        return 0;
    }

    static int _setFN(Object aDb, int aHandle, String aValue)
    {
        return add(aHandle, FN, aValue, null);
    }

    static int _setItemNote(Object aDb, int aHandle, String aValue)
    {
        return add(aHandle, 0x10004025, aValue, null);
    }

    static int _setUrl(Object aDb, int aHandle, String aValue)
    {
        return add(aHandle, 0x1000402D, aValue, null);
    }

    static int _setTitle(Object aDb, int aHandle, String aValue)
    {
        return add(aHandle, 0x1000402C, aValue, null);
    }

    static int _setMailer(Object aDb, int aHandle, String aValue)
    {
        return add(aHandle, 0x10004024, aValue, null);
    }

    static int _setTz(Object aDb, int aHandle, String aValue)
    {
        return add(aHandle, 0x10006519, aValue, null);
    }

    static int _setGeo(Object aDb, int aHandle, String aValue)
    {
        return add(aHandle, 0x10004021, aValue, null);
    }

    static int _setRole(Object aDb, int aHandle, String aValue)
    {
        return add(aHandle, 0x10004028, aValue, null);
    }

    static int _setLabel(Object aDb, int aHandle, String aValue, String[] aTypes)
    {
        int rejected = check(aTypes, ADDRESS_TYPES);
        return (rejected != 0) ? rejected : add(aHandle, 0x10004022, aValue, aTypes);
    }

    static int _setTel(Object aDb, int aHandle, String aValue, String[] aTypes)
    {
        int rejected = check(aTypes, TEL_TYPES);
        return (rejected != 0) ? rejected : add(aHandle, TEL, aValue, aTypes);
    }

    static int _setEmail(Object aDb, int aHandle, String aValue, String[] aTypes)
    {
        int rejected = check(aTypes, EMAIL_TYPES);
        return (rejected != 0) ? rejected : add(aHandle, 0x10004020, aValue, aTypes);
    }

    static int _setAdr(Object aDb, int aHandle, String[] aAdr, String[] aTypes)
    {
        int rejected = check(aTypes, ADDRESS_TYPES);
        for (int i = 0; rejected == 0 && i < ADR.length; i++)
        {
            add(aHandle, ADR[i], aAdr[i], aTypes);
        }
        return rejected;
    }

    static synchronized int _setN(Object aDb, int aHandle, String[] aN)
    {
        entry(aHandle).iFields.add(new Field(N, null, null, aN.clone(), 0, null));
        return 0;
    }

    static synchronized int _setOrg(Object aDb, int aHandle, String[] aOrg)
    {
        entry(aHandle).iFields.add(new Field(0x10004026, null, null, aOrg.clone(), 0, null));
        return 0;
    }

    static synchronized int _setBday(Object aDb, int aHandle, long aBday)
    {
        entry(aHandle).iFields.add(new Field(BDAY, null, null, null, aBday, null));
        return 0;
    }

    static int _setICCN(Object aDb, int aHandle, String aName)
    {
        return replace(aHandle, new Field(N, null, null, new String[] { aName }, 0, null));
    }

    static int _setICCTel(Object aDb, int aHandle, String aTel)
    {
        return replace(aHandle, new Field(TEL, null, aTel, null, 0, null));
    }

    static synchronized int _setUid(Object aDb, int aDbHandle, int aHandle, byte[] aUid)
    {
        entry(aHandle).iUid = aUid;
        return 0;
    }

    static synchronized byte[] _getUid(Object aDb, int aDbHandle, int aHandle)
    {
        return entry(aHandle).iUid;
    }

    static synchronized int _setXDash(Object aDb, int aHandle, String aTag, String aValue, String[] aTypes)
    {
        entry(aHandle).iFields.add(new Field(XDASH, aTag, aValue, null, 0, types(aTypes)));
        return 0;
    }

    static synchronized int _getOwnCardId(Object aDb, int aDbHandle)
    {
        return iOwnCardId;
    }

    static int _createOwnCard(Object aDb, int aDbHandle)
    {
        int id;
        int handle;
        synchronized (EpocContactDatabase.class)
        {
            Entry card = new Entry(CARD, false);
            id = store(card);
            iOwnCardId = id;
            handle = handle(card);
        }
        fire(false, "noteContactCardAdded", id);
        return handle;
    }

    static int[] _findString(Object aDb, int aDbHandle, String aField, String aText)
    {
        List<Integer> found = new ArrayList<Integer>();
        for (Entry entry : entries(aDbHandle))
        {
            for (Field field : entry.iFields)
            {
                if (aField.equals(field.javaName()) && field.contains(aText))
                {
                    found.add(entry.iId);
                    break;
                }
            }
        }
        int[] ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = found.get(i);
        }
        return ids;
    }

    static int _findSIMItem(Object aDb, int aDbHandle, int aSlot)
    {
        for (Entry entry : entries(aDbHandle))
        {
            if (entry.iSim && entry.iSlot == aSlot) return entry.iId;
        }
        return KErrNotFound;
    }

    static synchronized int _startListening(Object aDb, int aDbHandle)
    {
        iSessions.get(aDbHandle).iListening = true;
        return 0;
    }

    static synchronized void _stopListening(Object aDb, int aDbHandle)
    {
        iSessions.get(aDbHandle).iListening = false;
    }
}
