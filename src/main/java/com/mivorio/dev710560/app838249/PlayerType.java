package com.mivorio.dev710560.app838249;

// Kind of player a screen drives; its ordinal is sent as the PLAYER_TYPE extra (always 0).
enum PlayerType {
	/**
	 * Adding a constant before it would change the sent ordinal.
	 */
	STREAM
}
