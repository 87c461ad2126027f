package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for the game engine (not the real one): its helpers for runtime events, which are Lua
 * tables with a "name" field.
 */
public final class CoronaLua {
	private CoronaLua() {}

	/** Pushes a new event table named name */
	public static void newEvent(LuaState L, String name) {
		L.newTable();
		L.pushString(name);
		L.setField(-2, "name");
	}

	/**
	 * Pops the event on top of L and hands it to the listeners that Runtime:addEventListener
	 * added; index is not used, as the plugins pass 0
	 */
	public static void dispatchRuntimeEvent(LuaState L, int index) {
		L.dispatchEvent();
	}
}
