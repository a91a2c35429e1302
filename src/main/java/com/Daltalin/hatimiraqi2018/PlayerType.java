/*
 * Enumerates where the player's audio comes from; only STREAM exists.
 */
package com.Daltalin.hatimiraqi2018;

/** How the player gets its audio. */
enum PlayerType {
	STREAM
}
