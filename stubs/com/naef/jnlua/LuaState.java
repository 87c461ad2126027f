package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game engine's Lua state (not the real library): a stack of Lua values with the
 * calls that the plugins make. A value is a String, a Double, a Boolean, a Map (a table), a
 * JavaFunction, or null for nil. Index 1 is the bottom of the stack, -1 its top; an index past the
 * top reads as nil. The static members at the end are the engine's own part: require, calling a
 * function, and the listeners that Lua's Runtime:addEventListener adds.
 */
public class LuaState {
	private final ArrayList<Object> stack = new ArrayList<Object>();
	private final Map<String, List<JavaFunction>> listeners = new HashMap<String, List<JavaFunction>>();

	/** A state whose stack holds these values, as a called function finds its arguments */
	public LuaState(Object... values) {
		for (Object value : values) {
			stack.add(value instanceof Number ? (Object) ((Number) value).doubleValue() : value);
		}
	}

	public int getTop() {
		return stack.size();
	}

	/** The value at index, or null for nil and for an index past the top */
	public Object get(int index) {
		int position = index < 0 ? stack.size() + index : index - 1;
		return position >= 0 && position < stack.size() ? stack.get(position) : null;
	}

	public boolean isNoneOrNil(int index) {
		return get(index) == null;
	}

	/** A string, or a number's text as Lua gives it (3 gives "3"); null for anything else */
	public String toString(int index) {
		Object value = get(index);
		if (value instanceof Double) {
			double number = (Double) value;
			return number == Math.rint(number) && Math.abs(number) < 1e15 ? Long.toString((long) number) : value.toString();
		}
		return value instanceof String ? (String) value : null;
	}

	/** A number, or a string that reads as one; 0 for anything else */
	public double toNumber(int index) {
		Object value = get(index);
		if (value instanceof Double) return (Double) value;
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException ignored) {
			}
		}
		return 0;
	}

	/** Lua truthiness: only nil and false are false */
	public boolean toBoolean(int index) {
		Object value = get(index);
		return value != null && !Boolean.FALSE.equals(value);
	}

	public void pushBoolean(boolean value) {
		stack.add(value);
	}

	public void pushNumber(double value) {
		stack.add(value);
	}

	public void pushString(String value) {
		stack.add(value);
	}

	public void newTable() {
		stack.add(new LinkedHashMap<String, Object>());
	}

	/** Pops the value on top into the table at index, under key; nil removes the key */
	@SuppressWarnings("unchecked")
	public void setField(int index, String key) {
		Map<String, Object> table = (Map<String, Object>) get(index);
		Object value = stack.remove(stack.size() - 1);
		if (value == null) table.remove(key);
		else table.put(key, value);
	}

	/** Builds the library table, each function under its name, and leaves it on top */
	public void register(String name, NamedJavaFunction[] functions) {
		newTable();
		for (NamedJavaFunction function : functions) {
			stack.add(function);
			setField(-2, function.getName());
		}
	}

	/** Runtime:addEventListener(name, listener): the listener gets the event table at index 1 */
	public void addEventListener(String name, JavaFunction listener) {
		List<JavaFunction> named = listeners.get(name);
		if (named == null) listeners.put(name, named = new ArrayList<JavaFunction>());
		named.add(listener);
	}

	/** Pops the event table on top and calls each listener added under its "name" field */
	@SuppressWarnings("unchecked")
	public void dispatchEvent() {
		Object event = stack.remove(stack.size() - 1);
		List<JavaFunction> named = listeners.get(((Map<String, Object>) event).get("name"));
		if (named == null) return;
		for (JavaFunction listener : new ArrayList<JavaFunction>(named)) listener.invoke(new LuaState(event));
	}

	/**
	 * The engine's require "NAME": creates NAME.LuaLoader, invokes it with the name at index 1 and
	 * returns the library table that it leaves
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> require(String name) throws ReflectiveOperationException {
		LuaState L = new LuaState(name);
		JavaFunction loader = (JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance();
		loader.invoke(L);
		return (Map<String, Object>) L.get(-1);
	}

	/** Calls a Lua function with these arguments at 1..n and returns what it pushed as results */
	public static Object[] call(Object function, Object... arguments) {
		LuaState L = new LuaState(arguments);
		int count = ((JavaFunction) function).invoke(L);
		Object[] results = new Object[count];
		for (int index = 0; index < count; index++) results[index] = L.get(index - count);
		return results;
	}
}
