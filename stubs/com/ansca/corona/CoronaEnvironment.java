package com.ansca.corona;

/**
 * Stand-in for the game engine (not the real one): where plugins find the live activity.
 */
public final class CoronaEnvironment {
	private static volatile CoronaActivity activity;

	private CoronaEnvironment() {}

	/** The live CoronaActivity, or null when there is none */
	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	static void setCoronaActivity(CoronaActivity value) {
		activity = value;
	}
}
