/*
 * Holds game statistics and progress flags as integers in one serialized HashMap keyed by strings,
 * read from and written to "stats.dat". Every accessor prefixes the caller's key with "default.",
 * so callers pass bare names such as the constants below or composed keys like
 * "caveCompleted.<id>.<cave>.<difficulty>". When loading, load() rewrites the first segment of
 * each stored key to "default", so entries stored under any other first segment are reached
 * through the same accessors. The entries whose key starts with "cave." are per-cave values that
 * resetCaveSpecific() clears together.
 */
package com.lorvibex.bdtc.stats;

import android.content.Context;
import android.util.Log;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.storage.SaveFiles;
import com.lorvibex.bdtc.model.GameMode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StatsManager implements Serializable {

    /**
     * Keys starting with "cave." (CAVE_ENEMIES_KILLED, CAVE_CURRENT_SCORE,
     * CAVE_DIAMONDS_COLLECTED, CAVE_BOMBS_EXPLODED) are removed by resetCaveSpecific(); the rest,
     * such as LAST_CAVE_SCORE, are kept across caves.
     */
    public static final String LAST_CAVE_SCORE = "last.cave.score";
    public static final String MAX_LIVES = "max.lives";
    public static final String CAVE_ENEMIES_KILLED = "cave.enemies.killed";
    public static final String TOTAL_DIAMONDS_COLLECTED = "total.diamonds.collected";
    public static final String TOTAL_DIAMONDS_CONVERTED = "total.diamonds.converted";
    public static final String TOTAL_ENEMIES_KILLED = "total.enemies.killed";
    public static final String TOTAL_BOULDERS_HAMMERED = "total.boulders.hammered";
    public static final String TOTAL_ENEMIES_KILLED_WITH_KICK = "total.enemies.killed.with.kick";
    public static final String TOTAL_AMOEBAS_SUFFOCATED = "total.amoebas.suffocated";
    public static final String TOTAL_CAVES_SINCE_LIFE_LOST = "total.caves.since.life.lost";
    public static final String CAVE_CURRENT_SCORE = "cave.current.score";
    public static final String TOTAL_CAVE_ROTATIONS = "total.cave.rotations";
    public static final String MAX_ENEMIES_KILLED_AT_ONCE = "max.enemies.killed.at.once";
    public static final String CAVE_DIAMONDS_COLLECTED = "cave.diamonds.collected";
    public static final String TOTAL_BOMBS_EXPLODED = "total.bombs.exploded";
    public static final String CAVE_BOMBS_EXPLODED = "cave.bombs.exploded";
    /**
     * Must match the value stats.dat was written with; a different value makes readObject fail,
     * and load() then falls back to empty stats.
     */
    private static final long serialVersionUID = 8051967909275873318L;
    // WARNING! Do not modify this field name
    private Map map = new HashMap();

    public static StatsManager load(Context context) {
        StatsManager sm = null;
        ObjectInputStream ois = null;
        try {
            // The map field is restored by name from the stream, so it is read back only while its
            // name in this class is unchanged.
            ois = SaveFiles.openInput(context, "stats.dat");
            sm = (StatsManager) ois.readObject();
            /*
             * replace the source part (up to the first dot) of every key with the default source
             */
            Map newMap = new HashMap();
            // The part up to the first dot is replaced: "foo.max.lives" becomes
            // "default.max.lives", while a key with no dot, or with the dot first, is kept
            // unchanged.
            Iterator it = sm.map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                int dot = key.indexOf('.');
                if (dot > 0) {
                    // Keys that differ only in their first segment collide here, and the one
                    // iterated later, in HashMap order, overwrites the other.
                    newMap.put("default" + key.substring(dot), entry.getValue());
                } else {
                    newMap.put(key, entry.getValue());
                }
            }
            // Clearing and refilling keeps the same map instance that was deserialized instead of
            // assigning newMap.
            sm.map.clear();
            sm.map.putAll(newMap);
        } catch (FileNotFoundException fne) {
            // ok
        } catch (Exception ex) {
            Log.e("BDTC", "error loading stats", ex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                    Log.e("BDTC", "error closing stats");
                }
            }
        }
        // sm is null when the file is missing or readObject failed; a failure during the key
        // rewrite keeps the already read object.
        if (sm == null) {
            sm = new StatsManager();
            Log.d("BDTC", "new stats created");
        } else {
            Log.d("BDTC", "stats successfully loaded");
        }
        return sm;
    }

    public static boolean save(StatsManager statsManager, Context context) {
        boolean result = false;
        ObjectOutputStream oos = null;
        try {
            // Returns false on any write failure, and the failure is only logged.
            oos = SaveFiles.openOutput(context, "stats.dat");
            oos.writeObject(statsManager);
            oos.flush();
            result = true;
            Log.d("BDTC", "stats successfully saved");
        } catch (Exception ex) {
            Log.e("BDTC", "error saving stats", ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                    Log.e("BDTC", "error closing stats", ex);
                }
            }
        }
        return result;
    }

    /**
     * Adds <code>value</code> to the integer stored at <code>key</code>. If no value exists for <code>key</code>, <code>0</code>
     * is assumed.
     */
    public void add(String key, int value) {
        set(key, get(key) + value);
    }

    /**
     * Returns the current value for the given key, or <code>0</code> if no value is set for <code>key</code>.
     */
    public int get(String key) {
        // Values are Integers boxed by set(); a missing key reads as 0, so an absent key and a
        // stored 0 look the same.
        Integer result = (Integer) map.get("default." + key);
        if (result == null) {
            return 0;
        }
        return result.intValue();
    }

    public int getGameCompletedCavesSinceLifeLost(ItemSource source, int difficulty) {
        // For difficulty 2 the key is "gameCompleted.<id>.2.caves.since.life.lost", the snapshot
        // written by markGameCompleted().
        return get("gameCompleted." + source.getIdentifier() + "." + difficulty + ".caves.since.life.lost");
    }

    public int getHighScore(ItemSource source, int caveNumber, GameMode gameMode) {
        // Built exactly like the key in setHighScore(), with the mode name lowercased; the two
        // must stay in step or stored scores are not found.
        return get("highscore." + source.getIdentifier() + "." + caveNumber + "." + gameMode.toString().toLowerCase());
    }

    public void inc(String key) {
        add(key, 1);
    }

    public boolean isCaveCompleted(ItemSource source, int caveNumber, int difficulty) {
        final boolean result;
        // For the cave-of-the-day pack the key uses the live date of cave caveNumber - 1
        // (caveNumber is 1-based), so a new cave in the same slot starts uncompleted.
        if (source.equals(BDTC.caveOfTheDayPack)) {
            result = get("caveCompleted." + source.getIdentifier() + "." + BDTC.caveOfTheDayPack.getCave(caveNumber - 1).getLiveDate() + "."
                    + difficulty) > 0;
        } else {
            result = get("caveCompleted." + source.getIdentifier() + "." + caveNumber + "." + difficulty) > 0;
        }
        return result;
    }

    public boolean isCaveCompletedAnyDifficulty(ItemSource source, int caveNumber) {
        // Written by markCaveCompletedAnyDifficulty(), which keys by cave number even for the
        // cave-of-the-day pack.
        return get("caveCompleted." + source.getIdentifier() + "." + caveNumber) > 0;
    }

    public boolean isGameCompleted(ItemSource source, int difficulty) {
        // True only after markGameCompleted() stored 1 for this source and difficulty.
        return get("gameCompleted." + source.getIdentifier() + "." + difficulty) > 0;
    }

    public boolean isSecretCaveUnlocked(ItemSource source) {
        return get("secret.cave.unlocked." + source.getIdentifier()) > 0;
    }

    /**
     * Prints the full stored keys, including the "default." prefix, in HashMap order.
     */
    public void log() {
        Log.i("BDTC", "collected statistics:");
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            Log.i("BDTC", "  " + e.getKey() + ": " + e.getValue());
        }
    }

    public void markCaveCompleted(ItemSource source, int caveNumber, int difficulty) {
        if (source.equals(BDTC.caveOfTheDayPack)) {
            set("caveCompleted." + source.getIdentifier() + "." + BDTC.caveOfTheDayPack.getCave(caveNumber - 1).getLiveDate() + "." + difficulty,
                    1);
        } else {
            set("caveCompleted." + source.getIdentifier() + "." + caveNumber + "." + difficulty, 1);
        }
        // Also sets the difficulty-independent flag, keyed by caveNumber rather than live date.
        markCaveCompletedAnyDifficulty(source, caveNumber);
    }

    public void markCaveCompletedAnyDifficulty(ItemSource source, int caveNumber) {
        set("caveCompleted." + source.getIdentifier() + "." + caveNumber, 1);
    }

    /**
     * The caves-since-life-lost total is copied at this moment, so later changes to the running
     * total leave the stored copy as it was.
     */
    public void markGameCompleted(ItemSource source, int difficulty) {
        set("gameCompleted." + source.getIdentifier() + "." + difficulty, 1);
        /*
         * keep a copy of the total number of caves since a life was lost
         */
        set("gameCompleted." + source.getIdentifier() + "." + difficulty + ".caves.since.life.lost",
                get(TOTAL_CAVES_SINCE_LIFE_LOST));
    }

    public void markSecretCaveUnlocked(ItemSource source) {
        set("secret.cave.unlocked." + source.getIdentifier(), 1);
    }

    /**
     * Removes the given key from the statistics.
     */
    public void reset(String key) {
        // Removing the key makes get() return 0 again, the same as never set.
        map.remove("default." + key);
    }

    /**
     * Resets the cave specific statistics.
     */
    public void resetCaveSpecific() {
        Iterator i = map.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String k = (String) me.getKey();
            // Strips the 8-character "default." prefix, so "default.cave.current.score" is removed
            // but "default.caveCompleted.<id>.3.1" stays, since "caveCompleted" does not start
            // with "cave.".
            if (k != null && k.substring("default.".length()).startsWith("cave.")) {
                i.remove();
            }
        }
    }

    /**
     * Sets the given <code>key</code> to the <code>value</code>.
     */
    public void set(String key, int value) {
        // Overwrites any earlier value; the int is autoboxed to the Integer that get() casts back.
        map.put("default." + key, value);
    }

    /**
     * Stores highScore without comparing it to the current value, so callers must decide whether
     * it beats the old one.
     */
    public void setHighScore(ItemSource source, int caveNumber, GameMode gameMode, int highScore) {
        set("highscore." + source.getIdentifier() + "." + caveNumber + "." + gameMode.toString().toLowerCase(), highScore);
    }
}
