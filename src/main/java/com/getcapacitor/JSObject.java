/*
 * Extends JSONObject with setters and getters that catch JSONException instead of throwing, so a
 * rejected name or value leaves the object unchanged and callers need no try block. The put
 * overrides return this for chaining; the letter-named setters return nothing. a and
 * fromJSONObject both build a new JSObject from the top-level names of another object.
 */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link org.json.JSONObject} whose accessors and setters swallow {@link JSONException}.
 * getString returns null when the property is missing or null.
 */
public final class JSObject extends JSONObject {
	
	/**
	 * Convenience method for getting a nested JSONObject as a copy.
	 *
	 * @param name of the property
	 * @param def  object to return when property name not found or not an object
	 * @return value
	 */
	public final JSObject a(String name, JSObject def) {
		try {
			// With a null name, get throws as well, so that case also ends in def.
			Object val = get(name);
			// A JSObject stored under the name also passes this check, since it extends
			// JSONObject, and still comes back as a new instance.
			if (val instanceof JSONObject) {
				final Iterator<String> keysIt = ((JSONObject)val).keys();
				final ArrayList<String> keys = new ArrayList<>();
				while (keysIt.hasNext()) {
					keys.add(keysIt.next());
				}
				JSONObject jsonObject = (JSONObject)val;
				// This copies the nested object's names into a new JSObject. A missing name or a value
				// that is not an object gives def.
				return new JSObject(jsonObject, keys.toArray(new String[keys.size()]));
			}
		} catch (JSONException ex) {
			return def;
		}
		return def;
	}

	/**
	 * In this method and in c the value comes before the name, unlike in d through g.
	 */
	public final void b(int value, String name) {
		// A null name makes JSONObject throw; the exception is dropped, so nothing is stored.
		try {
			super.put(name, value);
		}
		catch (JSONException e) {
		}
	}

	public final void c(Object value, String name) {
		try {
			// A NaN or infinite Double passed as Object is rejected as in d, and the name keeps
			// its old value.
			super.put(name, value);
		}
		catch (JSONException e) {
		}
	}

	/**
	 * JSONObject rejects a NaN or infinite value. The exception is dropped, so the name keeps its
	 * old value.
	 */
	public final void d(String name, double value) {
		try {
			super.put(name, value);
		}
		catch (JSONException e) {
		}
	}
	/**
	 * Every long value is accepted, so only a null name reaches the catch.
	 */
	public final void e(String name, long value) {
		try {
			super.put(name, value);
		}
		catch (JSONException e) {
		}
	}
	/**
	 * There is no String overload in JSONObject, so this goes through put(String, Object) and a
	 * null string removes the name.
	 */
	public final void f(String name, String value) {
		try {
			super.put(name, value);
		}
		catch (JSONException e) {
		}
	}
	public final void g(String name, boolean value) {
		try {
			super.put(name, value);
		}
		catch (JSONException e) {
		}
    }

	public JSObject () { super(); }

	/**
	 * Unlike the setters, this constructor lets a parse error through as JSONException.
	 */
	public JSObject (final String json_) throws JSONException {
		super(json_);
    }

	/**
	 * Takes from json_ only the names listed in names_; a and fromJSONObject pass every top-level
	 * name.
	 */
	public JSObject (final JSONObject json_, final String[] names_) throws JSONException {
		super(json_, names_);
	}

	/**
	 * Copies the top-level names of a JSONObject into a new JSObject.
	 */
	public static JSObject fromJSONObject(final JSONObject obj) throws JSONException {
		// Keys are drained into a list because the copy constructor needs them as an array; an
		// empty object gives an empty JSObject.
		final ArrayList<String> keys = new ArrayList<>();
		final Iterator<String> keysIt = obj.keys();
		while (keysIt.hasNext()) {
			keys.add(keysIt.next());
		}
		return new JSObject(obj, keys.toArray(new String[keys.size()]));
	}

	/**
	 * Get a property as a string or null.
	 *
	 * @param key name of the property
	 * @return the property
	 */
	@Override
	public final String getString(final String key) {
		String prop = null;
		try {
			// Non-string values come back converted to text, so a JSON null would read as "null";
			// isNull maps it to null. A missing key throws, and that also yields null.
			prop = super.getString(key);
            if (isNull(key)) {
				prop = null;
			}
		}
		catch (JSONException _ign) {}
		return prop;
	}

	/**
	 * Put a property value.
	 *
	 * @param key   property key
	 * @param value property value
	 */
	@Override
	public final JSObject put(final String key, final boolean value) {
		try {
			super.put(key, value);
		}
		catch (JSONException _e) {}
		// This returns this even when the put failed, so chained calls carry on.
		return this;
	}

	/**
	 * Put a property value.
	 *
	 * @param key   property key
	 * @param value property value
	 */
	@Override
	public final JSObject put(final String key, final int value) {
		try {
			// An int needs no range check, so only a null key can fail here.
			super.put(key, value);
		}
		catch (final JSONException _e) {}
		return this;
	}

	/**
	 * Put a property value.
	 *
	 * @param key   property key
	 * @param value property value
	 */
	@Override
	public final JSObject put(final String key, final long value) {

		try {
			super.put(key, value);
		}
		catch (final JSONException _e) {}
		return this;
	}

	/**
	 * Put a property value.
	 *
	 * @param key   property key
	 * @param value property value
	 */
	@Override
	public final JSObject put(final String key, final double value) {

		try {
			// A NaN or infinite value leaves the key as it was, as in d, and the chain continues.
			super.put(key, value);
		}
		catch (final JSONException _e) {}
		return this;
	}

	/**
	 * Put a property value.
	 *
	 * @param key   property key
	 * @param value property value
	 */
	@Override
	public final JSObject put(final String key, final Object value) {

		// A null value removes the name, as in JSONObject.
		try {
			super.put(key, value);
		}
		catch (final JSONException _e) {}
		return this;
	}
}
