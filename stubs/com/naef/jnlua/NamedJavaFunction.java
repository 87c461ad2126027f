package com.naef.jnlua;

/**
 * Stand-in for the game engine's Lua binding (not the real library): a JavaFunction that
 * LuaState.register files under its name.
 */
public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
