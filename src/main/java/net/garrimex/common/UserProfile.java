package net.garrimex.common;

/**
 * The player's profile as the SDK knows it.
 */
public class UserProfile {
    /** The game server the player is on; empty until one is known. */
    public static String SERVER_ID = "";
}
