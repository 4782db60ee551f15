package com.galrara.javax.net.datagram;

import java.util.Vector;

import javax.net.datagram.Address;
import javax.net.datagram.AddressNotSupportedException;
import javax.net.datagram.DatagramNameService;
import javax.net.datagram.DatagramService;
import javax.net.datagram.MalformedAddressException;
import javax.pim.addressbook.ContactCard;
import javax.pim.addressbook.ContactDatabase;
import javax.pim.database.AggregateField;
import javax.pim.database.DatabaseException;
import javax.pim.database.ItemField;
import javax.pim.database.Iterator;

public class AddressbookNameService extends DatagramNameService
{
	/**
	 * Returns null when no card has usable fields; otherwise the first field that parses, throwing
	 * the first AddressNotSupportedException only when none parse.
	 */
	protected Address lookupService(String serverName, String service) throws AddressNotSupportedException, MalformedAddressException
	{
		service = canonicalizeService(service);
		ItemField fields[] = lookupMatchingCard(serverName, service);
		if (fields == null)
			return null;
		return firstSupportedAddress(fields, service);
	}
	
	/**
	 * Same search as lookupService, but returns every parseable address from the chosen card, in
	 * preferred-first order.
	 */
	protected Address[] lookupAllServices(String serverName, String service) throws AddressNotSupportedException, MalformedAddressException
	{
		service = canonicalizeService(service);
		ItemField fields[] = lookupMatchingCard(serverName, service);
		if (fields == null)
			return null;
		return allSupportedAddresses(fields, service);
	}

	//
	// Utility methods
	//
	
	private ItemField[] lookupMatchingCard(String serverName, String service)
	{
		ContactDatabase addressbook = null;
		try {
			addressbook = ContactDatabase.openDatabase();
			// First pass matches cards whose FN field matches the whole server name; the first one
			// carrying fields for the service wins, and later matches are never examined.
			Iterator matches = addressbook.items("FN",  serverName);
			while (matches.hasNext()) {
				ContactCard card = (ContactCard)matches.next();
				ItemField[] array = getOrderedServiceFields(card, service);
				if (array != null)
					return array;
			}
			
			// The second pass queries N by one word only, e.g. "Dr Ann Smithers" queries
			// "Smithers", so each hit is then checked against the full name by matchesServer.
			matches = addressbook.items("N", longestWord(serverName));
			while (matches.hasNext()) {
				ContactCard card = (ContactCard)matches.next();
				if (matchesServer(card, serverName)) {
					ItemField[] array = getOrderedServiceFields(card, service);
					if (array != null)
						return array;
				}
			}
			return null;
		} catch (DatabaseException e) {
			// Database failures are rethrown unchecked, since the lookups declare only address
			// exceptions; the finally block still closes the database and ignores a failing close.
			throw new RuntimeException("Unexpected DatabaseException during addressbook lookup: "+e);
		} finally {
			if (addressbook != null)
				try {
					addressbook.close();
				} catch (DatabaseException e) {
					// ignore it
				}
		}
	}
	
	private boolean matchesServer(ContactCard card, String serverName)
	{
		AggregateField name = (AggregateField)card.getField("N");
		if (name == null)
			return false;
		StringBuffer sb = new StringBuffer();
		boolean added = false;
		// Joins prefixes, given, additional and family names and suffixes with single spaces,
		// skipping blank parts. Once a part is added, every later part gets a separator, e.g.
		// blank prefix, "Ann", blank, "Smithers" gives "Ann Smithers", which is compared ignoring
		// case.
		for (int i=0; i<sOrderedNameParts.length; ++i)
			if (maybeAddField(sb, name, sOrderedNameParts[i], added)
				&& !added)
				added = true;
		return (serverName.equalsIgnoreCase(sb.toString()));
	}
	
	private boolean maybeAddField(StringBuffer result, AggregateField name, int field, boolean needSeparator)
	{
		// Null or whitespace-only parts add nothing and return false, so they never produce a
		// doubled space.
		String value = name.getField(field).getString();
		if (value != null) { 
			value = value.trim();
			if (value.length() != 0) {
				if (needSeparator)
					result.append(" ");
				result.append(value);
				return true;
			}
		}
		return false;
	}
	
	private Address firstSupportedAddress(ItemField[] array, String service) throws MalformedAddressException, AddressNotSupportedException
	{
		AddressNotSupportedException anse = null;
		for (int i=0; i<array.length; ++i) {
			ItemField field = array[i];
			// A non-string field aborts the whole lookup at once, even if a later field would
			// parse.
			if (field.getValueType() != ItemField.STRING)
				throw new MalformedAddressException("Non-string value in X-DATAGRAM field: "+field.toString());
			String serverName = field.getString();
			try {
				return DatagramService.parseAddress(serverName);
			} catch (AddressNotSupportedException e) {
				// try the next one
				if (anse == null)
					anse = e;
			}
				
		}
		// Reached only when every field was rejected as unsupported; the first such exception is
		// the one reported.
		throw anse;
	}
	
	private Address[] allSupportedAddresses(ItemField[] array, String service) throws MalformedAddressException, AddressNotSupportedException
	{
		Vector v = new Vector();
		AddressNotSupportedException anse = null;
		for (int i=0; i<array.length; ++i) {
			ItemField field = array[i];
			if (field.getValueType() != ItemField.STRING)
				throw new MalformedAddressException("Non-string value in X-DATAGRAM field: "+field.toString());
			String serverName = field.getString();
			try {
				v.addElement(DatagramService.parseAddress(serverName));
			} catch (AddressNotSupportedException e) {
				// try the next one
				if (anse == null)
					anse = e;
			}
				
		}
		// Unsupported fields are skipped silently as long as at least one address parsed.
		int n = v.size();
		if (n == 0)
			throw anse;
		Address[] result = new Address[n];
		v.copyInto(result);
		return result;
	}
	
	private ItemField[] toItemFieldArray(Vector v)
	{
		int n = v.size();
		// An empty result becomes null, so lookupMatchingCard treats the card as having nothing
		// for the service and keeps searching.
		if (n == 0)
			return null;
		ItemField[] array = new ItemField[n];
		v.copyInto(array);
		return array;
	}

	
	//
	// Getting the appropriate fields out of the contact card
	//
	private ItemField[] getOrderedServiceFields(ContactCard card, String service)
	{
		// The service was uppercased by canonicalizeService, so "sms" also takes this path. Only
		// TEL entries typed CELL are used, preferred cells first, then the rest; other numbers are
		// dropped.
		if (service.equals("SMS")) {
			ItemField[] tel = card.getFields("TEL");
			if (tel == null)
				return null;
			Vector v = new Vector();
			for (int i=0; i<tel.length; ++i) {
				ItemField field = tel[i];
				if (isPreferredCell(field))
					v.addElement(convertTelFieldtoDatagramField(field));
			}
			for (int i=0; i<tel.length; ++i) {
				ItemField field = tel[i];
				if (isNormalCell(field))
					v.addElement(convertTelFieldtoDatagramField(field));
			}
			return toItemFieldArray(v);
		}
		ItemField[] raw = card.getFields(serviceFieldName(service));
		if (raw == null)
			return null;
		// put preferred field first
		int j = 0;
		ItemField[] pick = new ItemField[raw.length];
		for (int i=0; i<raw.length; ++i) {
			ItemField field = raw[i];
			if (isPreferred(field))
				pick[j++] = field;
		}
		// anything else goes in second
		for (int i=0; i<raw.length; ++i) {
			ItemField field = raw[i];
			if (!isPreferred(field))
				pick[j++] = field;
		}
		return pick;
	}
	
	private boolean isPreferred(ItemField field)
	{
		// This is a bit ugly. We should define an item field parameter type
		// enum class.
		String params[] = field.getParameterValues("TYPE");
		if (params == null)
			return false;
		for (int i=0; i<params.length; ++i) {
			if (params[i].equals("PREF"))
				return true;
		}
		return false;
	}
	
	private boolean isPreferredCell(ItemField field)
	{
		// This is a bit ugly. We should define an item field parameter type
		// enum class.
		String params[] = field.getParameterValues("TYPE");
		if (params == null)
			return false;
		boolean preferred = false;
		boolean cell = false;
		// PREF and CELL may appear in either order; true is returned as soon as both have been
		// seen.
		for (int i=0; i<params.length; ++i) {
			if (params[i].equals("PREF")) {
				if (cell)
					return true;
				preferred = true;
			}
			if (params[i].equals("CELL")) {
				if (preferred)
					return true;
				cell = true;
			}
		}
		return false;
	}

	private boolean isNormalCell(ItemField field)
	{
		// This is a bit ugly. We should define an item field parameter type
		// enum class.
		String params[] = field.getParameterValues("TYPE");
		if (params == null)
			return false;
		boolean preferred = false;
		boolean cell = false;
		for (int i=0; i<params.length; ++i) {
			if (params[i].equals("PREF"))
				preferred = true;
			if (params[i].equals("CELL"))
				cell = true;
		}
		// Is the complement of isPreferredCell among cell entries, so no cell number is added
		// twice.
		if (cell && !preferred)
			return true;
		return false;
	}
	
	private ItemField convertTelFieldtoDatagramField(ItemField telField)
	{
		String number = telField.getString();
		int n = number.length();
		int i = 0;
		char separator = ' ';
		StringBuffer sms = new StringBuffer();
		while (i<n) {
			char c = number.charAt(i);
			if (c == '(' && separator == '+') {
				// skip a bracketed part after an international prefix
				while (i<n && number.charAt(i) != ')')
					++i;
				++i;
			} else if (Character.isWhitespace(c) || c == '-' || c=='(' || c==')') {
				++i;
			} else {
				if (separator == ' ')
					separator = c;
				sms.append(c);
				++i;
			}
		}
		return new ItemField("X-DATAGRAM-FAKE-SMS", "sms://"+sms.toString());
	}
	
	private String longestWord(String str)
	{
		int n = str.length();
		int bestFrom = 0;
		int bestLen = 0;
		int i = 0;
		while (true) {
			while (i<n && !Character.isLetterOrDigit(str.charAt(i)))
				++i;
			if (i >= n)
				break;
			int from = i;
			while (i<n && Character.isLetterOrDigit(str.charAt(i)))
				++i;
			int len = i - from;
			// The strict comparison keeps the first of equally long words; a string with no
			// letters or digits yields the empty string.
			if (len > bestLen) {
				bestFrom = from;
				bestLen = len;
			}
		}
		return str.substring(bestFrom, bestFrom+bestLen);
	}
	
	private String serviceFieldName(String service)
	{
		// E.g. service "UDP" reads fields named "X-DATAGRAM-UDP".
		return "X-DATAGRAM-"+service;
	}
	
	private String canonicalizeService(String service)
	{
		return service.toUpperCase().intern();
	}
	
	//
	// Static data
	//
	
	// Name parts in the order they are joined when matching a server name
	private static final int sOrderedNameParts[] = {
			ContactDatabase.PREFIXES,
			ContactDatabase.GIVEN_NAME,
			ContactDatabase.ADDITIONAL_NAMES,
			ContactDatabase.FAMILY_NAME,
			ContactDatabase.SUFFIXES
	};

}
