package com.evvolor.premium.api;

/**
 * The user that the plugin hands to every event.
 */
@Deprecated
public interface User {
}
