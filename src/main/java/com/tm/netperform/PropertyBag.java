/*
 * Stores mixed-type values under string keys. Typed getters return the caller's default when a key
 * is missing, holds null or holds another type. clone and copy both produce a bag with its own map
 * that still shares the value objects.
 */
package com.tm.netperform;

import java.util.HashMap;

public class PropertyBag implements Cloneable {

	private HashMap<String, Object> values;

	public PropertyBag() {
		values = new HashMap<String, Object>();
	}

	public void put(String propertyName, Object val) {
		values.put(propertyName, val);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public String getString(String key, String def) {
		Object o = values.get(key);
		if (o != null) {
			try {
				// A wrong type raises ClassCastException, which is swallowed so the default is
				// returned. The same pattern applies in every getter.
				return (String) o;
			} catch (Exception e) {
			}
		}
		return def;
	}

	public int getInt(String key, int def) {
		Object o = values.get(key);
		if (o != null) {
			try {
				// Unboxing needs an exact Integer. A stored Long or Short makes the cast fail and
				// returns the default instead.
				return (Integer) o;
			} catch (Exception e) {
			}
		}
		return def;
	}

	public long getLong(String key, long def) {
		Object o = values.get(key);
		if (o != null) {
			try {
				return (Long) o;
			} catch (Exception e) {
			}
		}
		return def;
	}

	public double getDouble(String key, double def) {
		Object o = values.get(key);
		if (o != null) {
			try {
				return (Double) o;
			} catch (Exception e) {
			}
		}
		return def;
	}

	public boolean getBoolean(String key, boolean def) {
		Object o = values.get(key);
		if (o != null) {
			try {
				return (Boolean) o;
			} catch (Exception e) {
			}
		}
		return def;
	}

	public String[] getStringArray(String key, String[] def) {
		Object o = values.get(key);
		if (o != null) {
			try {
				return (String[]) o;
			} catch (Exception e) {
			}
		}
		return def;
	}

	public PropertyBag copy() throws CloneNotSupportedException {
		PropertyBag copy;
		try {
			copy = (PropertyBag) super.clone();
			// A fresh map keeps later puts on the copy out of the original. The stored values
			// themselves are still shared.
			copy.values = new HashMap<String, Object>(values);
		} catch (CloneNotSupportedException bug) {
			// super.clone cannot fail here because the class implements Cloneable.
			throw new Error();
		}
		return copy;
	}
}
