/*
 * One shared instance, reached through getStrings, serves texts by index from a fixed array; the
 * second get fills placeholders by plain string replacement.
 */
package com.ixrilia.util;

/**
 * The library's user-facing texts, by index; "{0}", "{1}"... stand for the arguments.
 */
public final class Strings {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final Strings strings = new Strings();

    /**
     * English texts; the indexes without a text are not used.
     */
    private static final String[] texts = {
        /* 0 */ "Game Controller",
        /* 1 */ "Connect to last controller",
        /* 2 */ "Quick connect",
        /* 3 */ "Search for controllers",
        /* 4 */ "Disconnect",
        /* 5 */ "Searching for controllers...",
        /* 6 */ null,
        /* 7 */ null,
        /* 8 */ "Cancelling the search...",
        /* 9 */ "No controllers found.",
        /* 10 */ "Connecting to {0}...",
        /* 11 */ "Connected to {0}.",
        /* 12 */ "Could not connect to the controller.",
        /* 13 */ "Disconnecting from {0}...",
        /* 14 */ "Disconnected from {0}.",
        /* 15 */ "Could not disconnect the controller.",
        /* 16 */ null,
        /* 17 */ "Cancel",
        /* 18 */ "Back",
        /* 19 */ "Turn auto-connect on",
        /* 20 */ "Turn auto-connect off",
        /* 21 */ "Auto-connect is on.",
        /* 22 */ "Auto-connect is off.",
        /* 23 */ null,
        /* 24 */ "Retry the last connection",
        /* 25 */ "The search for controllers failed. Is Bluetooth on?",
        /* 26 */ "Not allowed to search for controllers.",
        /* 27 */ "Not allowed to connect to the controller.",
        /* 28 */ null,
        /* 29 */ null,
        /* 30 */ "The connection to the controller was lost.",
    };

    private Strings() {
    }

    public static Strings getStrings() {
        return strings;
    }

    public String get(int index) {
        // An index outside 0..30 throws ArrayIndexOutOfBoundsException; indexes 6, 7, 16, 23, 28
        // and 29 give null.
        return texts[index];
    }

    public String get(int index, String[] args) {
        String text = texts[index];
        for (int i = 0; i < args.length; i++) {
            // Every occurrence of "{i}" is replaced, in argument order, e.g. get(10, {"Pad"})
            // gives "Connecting to Pad...". Unused arguments change nothing, and placeholders with
            // no argument stay as written.
            text = text.replace("{" + i + "}", args[i]);
        }
        return text;
    }
}
