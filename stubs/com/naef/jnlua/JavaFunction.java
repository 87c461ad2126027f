package com.naef.jnlua;

/**
 * Stand-in for the game engine's Lua binding (not the real library): a Java function that Lua can
 * call. It reads its arguments at indexes 1..n of L, pushes its results and returns their count.
 */
public interface JavaFunction {
	int invoke(LuaState L);
}
