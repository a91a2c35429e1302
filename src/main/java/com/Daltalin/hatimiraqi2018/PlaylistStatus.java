/*
 * Loading, expanding and saving each have a running value followed by their outcomes, with UNKNOWN
 * standing apart from them.
 */
package com.Daltalin.hatimiraqi2018;

/**
 * Where a playlist manager's last job stands. The managers keep its name in their preferences,
 * so readStatus can tell it to any component.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
