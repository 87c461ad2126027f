package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for the game engine (not the real one): the running engine, holding its Lua state.
 */
public class CoronaRuntime {
	private final LuaState luaState = new LuaState();

	public LuaState getLuaState() {
		return luaState;
	}
}
