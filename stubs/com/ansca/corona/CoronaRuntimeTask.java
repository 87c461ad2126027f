package com.ansca.corona;

/**
 * Stand-in for the game engine (not the real one): work that the engine runs with its runtime,
 * where Lua may be touched.
 */
public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
