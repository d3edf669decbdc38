/*
 * Shared message codes, bundle keys and option names for the multiplayer code and its UI.
 */
package cyneria.io.lightsaber3d.Multiplayer;

/**
 * Defines several constants used by the multiplayer code and the UI.
 */
public interface Constants {

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Each message type has a distinct int from 1 to 7, so a handler can switch on it.
     */
    public static final int MESSAGE_INVITE = 2;
    public static final int MESSAGE_RESPONSE_INVITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_SCORE = 6;
    public static final int MESSAGE_USER_SETUP = 7;

    /**
     * These strings are keys for the values carried with a message.
     */
    public static final String MESSAGE_TYPE = "type";
    public static final String BOOLEAN = "boolean";
    public static final String SCORE = "score";
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Names for the three options a player sets up: saber, hilt and background.
     */
    public static final String OP_SABER = "saber";
    public static final String OP_HILT = "hilt";
    public static final String OP_BACKGROUND = "background";
}
