// Stand-in for the CITI host framework's DataBean: maps String keys to Vectors of values.
package com.ibm.ts.citi.model;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds a list of values per key. Keys keep their insertion order and are
 * stored as the very String objects passed in.
 */
public class DataBean
{
	private final Map<String, Vector> data = new LinkedHashMap<String, Vector>();

	/** Appends a value to the values of key k. */
	@SuppressWarnings("unchecked")
	public void addValue(String k, Object v)
	{
		values(k).add(v);
	}

	/** Sets the value at index i of key k, padding with null as needed. */
	@SuppressWarnings("unchecked")
	public void setValue(String k, int i, Object v)
	{
		Vector values = values(k);
		while (values.size() <= i)
		{
			values.add(null);
		}
		values.set(i, v);
	}

	/** Gets the values of key k, adding the key with no values when it is absent. */
	private Vector values(String k)
	{
		return data.computeIfAbsent(k, key -> new Vector());
	}

	/** Stores the given vector as the values of key k. */
	public void setValues(String k, Vector v)
	{
		data.put(k, v);
	}

	/** Returns the value at index i of key k, or null if there is none. */
	public Object getValue(String k, int i)
	{
		Vector values = data.get(k);
		if (values == null || i < 0 || i >= values.size())
		{
			return null;
		}
		return values.get(i);
	}

	/** Returns the value at index i of key k as String, or null. */
	public String getStringValue(String k, int i)
	{
		Object v = getValue(k, i);
		return v == null ? null : v.toString();
	}

	/** Returns the value at index i of key k as Integer, or null. */
	public Integer getIntegerValue(String k, int i)
	{
		Object v = getValue(k, i);
		if (v == null)
		{
			return null;
		}
		if (v instanceof Integer)
		{
			return (Integer) v;
		}
		return Integer.valueOf(v.toString());
	}

	/** Returns the value at index i of key k as Boolean, or null. */
	public Boolean getBooleanValue(String k, int i)
	{
		Object v = getValue(k, i);
		if (v == null)
		{
			return null;
		}
		if (v instanceof Boolean)
		{
			return (Boolean) v;
		}
		return Boolean.valueOf(Boolean.parseBoolean(v.toString()));
	}

	/** Returns all values of key k, or null if the key is absent. */
	public Vector getAllValues(String k)
	{
		return data.get(k);
	}

	public boolean containsKey(String k)
	{
		return data.containsKey(k);
	}

	/** Returns the number of values of key k (0 if absent). */
	public int size(String k)
	{
		Vector values = data.get(k);
		return values == null ? 0 : values.size();
	}

	/** Returns the keys, taken as a snapshot so the bean may change while iterating. */
	public Enumeration<String> getAllKeys()
	{
		return Collections.enumeration(new Vector<String>(data.keySet()));
	}

	/** Removes all keys. */
	public void clear()
	{
		data.clear();
	}

	/** Removes key k. */
	public void clear(String k)
	{
		data.remove(k);
	}

	/** Replaces the content of this bean with a copy of the content of o. */
	@SuppressWarnings("unchecked")
	public void set(DataBean o)
	{
		if (o == this)
		{
			return;
		}
		data.clear();
		for (Map.Entry<String, Vector> e : o.data.entrySet())
		{
			data.put(e.getKey(), e.getValue() == null ? null : new Vector(e.getValue()));
		}
	}
}
