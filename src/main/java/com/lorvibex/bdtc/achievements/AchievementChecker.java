/*
 * Unlocks achievements by testing the shared BDTC.statsManager and the cave packs held on BDTC.
 * Each achievement is a Cave object built from a numeric id string, a number, a title, a
 * description and a drawable. The constructor fills a fixed list. run walks that list and tests
 * each locked entry against a hard-coded rule, chosen by comparing getName() with the id strings.
 * unlockAchievement marks the entry completed and, after the first sync, plays a sound and calls
 * the ResultCallback. The initialSync flag starts true, so the first run that ends without a
 * Throwable unlocks every satisfied entry silently, and later runs report at most one unlock each.
 */
package com.lorvibex.bdtc.achievements;

import android.util.Log;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.sound.Display;
import com.lorvibex.bdtc.model.Cave;
import com.lorvibex.bdtc.stats.StatsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * filterAchievements holds the list's lock while it copies entries, so getLockedAchievements and
 * getUnlockedAchievements each build their result under that lock.
 */
public final class AchievementChecker implements Runnable {
    
    /**
     * A raw list of Cave objects. filterAchievements and run both cast each element back to Cave,
     * so any other type stored here throws ClassCastException: filterAchievements passes it to its
     * caller, and run catches and logs it.
     */
    private final List achievements;
    /**
     * Set only in the constructor and called once for each unlock outside the first sync.
     */
    private ResultCallback listener;
    /**
     * May be null: unlocks then make no sound, but the listener is still called.
     */
    private Display soundPlayer;
    
    public AchievementChecker(final ResultCallback listener, final Display soundPlayer) {
        // The same list instance lives for the whole object: filterAchievements copies from it and
        // run can shrink it through its iterator.
        achievements = new ArrayList();
        // Makes the first run a silent sync; run clears the flag at the end of its try block.
        initialSync = true;
        this.listener = listener;
        this.soundPlayer = soundPlayer;

        achievements.clear();
        
        // List order is the order in which run tests entries. After the first sync each run stops
        // at its first unlock, so earlier entries are reported first. An entry whose getName()
        // matches none of run's id strings is logged and removed by the first run that reaches it.
        achievements.add(new Cave(
                "951632",
                1,
                "First step",
                "First tutorial cave completed",
                R.drawable.achievement_951632 ));
        
        // tutorial
        achievements.add(new Cave(
                "763333",
                5,
                "Graduate",
                "All tutorial caves completed",
                R.drawable.achievement_763333 ));

        // These three share the rule areAllCavesCompleted on bdme2Pack and differ only in the
        // difficulty run passes: 0, 1 and 2, in this order.
        achievements.add(new Cave(
                "763343",
                20,
                "Sandbox Kid",
                "Completed all 2005 caves on beginner difficulty",
                R.drawable.achievement_763343 ));
        // run passes difficulty 1 for this entry.
        achievements.add(new Cave(
                "763353",
                25,
                "Miner",
                "Completed all 2005 caves on intermediate difficulty",
                R.drawable.achievement_763353 ));
        // run passes difficulty 2 for this entry, the same value used for 763373 further down.
        achievements.add(new Cave(
                "763363",
                30,
                "Major Miner",
                "Completed all 2005 caves on advanced difficulty",
                R.drawable.achievement_763363 ));

        // stats
        achievements.add(new Cave(
                "763383",
                7,
                "Hardhat",
                "10 consecutive caves without losing a life",
                R.drawable.achievement_763383 ));
        // Unlocked when stats.get("max.lives") is 9 or more. A value of exactly 9 is enough
        // because run compares with >=.
        achievements.add(new Cave(
                "763393",
                10,
                "Cat Like",
                "Gained 9 lives or more",
                R.drawable.achievement_763393 ));
        // This entry and the next two read the same counter, "total.diamonds.collected", with
        // thresholds of 100, 1000 and 10000. For example, a jump from 50 to 1200 between runs
        // unlocks this one on the next run and the 1000 one on the run after that.
        achievements.add(new Cave(
                "763403",
                3,
                "Collector",
                "Collected more than 100 diamonds",
                R.drawable.achievement_763403 ));
        achievements.add(new Cave(
                "763413",
                20,
                "Pro Collector",
                "Collected 1000 diamonds",
                R.drawable.achievement_763413 ));
        achievements.add(new Cave(
                "763423",
                25,
                "Expert Collector",
                "Collected total of 10000 diamonds",
                R.drawable.achievement_763423 ));
        achievements.add(new Cave(
                "763443",
                17,
                "Serial killer",
                "Killed 100 enemies",
                R.drawable.achievement_763443 ));
        // This entry and the next both read "max.enemies.killed.at.once", with thresholds of 3 and
        // 4, so a value of 4 satisfies both.
        achievements.add(new Cave(
                "763453",
                10,
                "Bomber",
                "Killed three enemies simultaneously",
                R.drawable.achievement_763453 ));
        achievements.add(new Cave(
                "763463",
                15,
                "Quad Barreled",
                "Killed four or more enemies simultaneously",
                R.drawable.achievement_763463 ));
        achievements.add(new Cave(
                "763473",
                25,
                "Super Bomber",
                "Total of 100 bombs exploded",
                R.drawable.achievement_763473 ));
        achievements.add(new Cave(
                "763483",
                20,
                "Amoeba Annihilator",
                "20 amoebas suffocated",
                R.drawable.achievement_763483 ));
        // run grants this on isSecretCaveUnlocked for bdme2Pack and tests no score counter.
        achievements.add(new Cave(
                "763493",
                12,
                "Bonus Bonanza",
                "Reached 15000 points in 2005 cave pack",
                R.drawable.achievement_763493 ));
        achievements.add(new Cave(
			"763503", 
                        5,
                        "Magic Miner",
                        "Create 25 or more diamonds with magic walls", 
			R.drawable.achievement_763503));
        achievements.add(new Cave(
                "763513", 
                15,
                "Killer Kicker", 
                "Kill 20 enemies or more kicking boulders or bombs",
                R.drawable.achievement_763513));
        achievements.add(new Cave(
                "763523", 
                10,
                "Happy Hammerer",
                "Smash 25 boulders with hammers",
                R.drawable.achievement_763523));
        achievements.add(new Cave(
                "763533", 
                20,
                "Royal Rotator",
                "Rotate caves 20 or more times",
                R.drawable.achievement_763533));
        
        // These two ids are lower than 763533 but sit after it. run tests entries in list order,
        // not id order, so they are checked last among the bdme2Pack rules.
        achievements.add(new Cave(
                "763373", 
                35,
                "Maniac Miner", 
                "Finished all 2005 caves on advanced difficulty without losing a single life",
                R.drawable.achievement_763373));
        // run accepts 500 or more in either "cave.current.score" or "last.cave.score".
        achievements.add(new Cave(
                "763433",
                15,
                "Jackpot",
                "Earn 500 points or more in any individual cave",
                R.drawable.achievement_763433));
        
        // Tested as cave 4 of bdme2Pack on any difficulty; the entry below uses cave 9.
        achievements.add(new Cave(
                "966192",
                2,
                "Magician",
                "Winning magic walls tutorial cave",
                R.drawable.achievement_966192));
        achievements.add(new Cave(
                "966202",
                2,
                "Power Ups",
                "Winning Kick Powerup tutorial cave",
                R.drawable.achievement_966202));

        // bdme (2003)
        achievements.add(new Cave(
                "1244402",
                25,
                "2003 Conqueror",
                "Completed all caves of 2003 cave pack",
                R.drawable.achievement_1244402));
        // run checks cave 4 of bdme1Pack on any difficulty.
        achievements.add(new Cave(
                "1244412",
                4,
                "4 Butterflies",
                "Cave #4 with 4 butterflies in 2003 cave pack completed",
                R.drawable.achievement_1244412));
        achievements.add(new Cave(
                "1244422",
                3,
                "Thinker",
                "Successfully solved cave #10 in 2003 cave pack",
                R.drawable.achievement_1244422));
        achievements.add(new Cave(
                "1244432",
                12,
                "Bonus Bonanza 2",
                "Reached 2000 points and secret cave in 2003 cave pack",
                R.drawable.achievement_1244432));

        // bdck (1986)
        achievements.add(new Cave(
                "1244442",
                8,
                "Two of a kind",
                "Successfully suffocated two amoebas and completed cave B. (Safe) in 1986 cave pack",
                R.drawable.achievement_1244442));
        // run requires caves 1 to 7 of bdckitPack, each on any difficulty.
        achievements.add(new Cave(
                "1244452",
                12,
                "Half way",
                "Completed first 6 caves and 1 bonus cave of 1986 cave pack",
                R.drawable.achievement_1244452));
        achievements.add(new Cave(
                "1244462",
                4,
                "Sieve",
                "Completed cave I. (Tut) in 1986 cave pack",
                R.drawable.achievement_1244462));
        achievements.add(new Cave(
                "1244472",
                12,
                "Bonus Bonanza 3",
                "Completed all bonus caves in 1986 cave pack",
                R.drawable.achievement_1244472));
        achievements.add(new Cave(
                "1244482",
                30,
                "1986 Conqueror",
                "Completed all caves of 1986 cave pack",
                R.drawable.achievement_1244482));

        // bdv2 (1985)
        achievements.add(new Cave(
                "1244492",
                4,
                "First Slime",
                "Successfully encountered slime and completed cave E (Cocoons) in 1985 cave pack",
                R.drawable.achievement_1244492));
        achievements.add(new Cave(
                "1244502",
                5,
                "Runner",
                "Escaped all fireflies - successfully completed cave K (Silos) in 1985 cave pack",
                R.drawable.achievement_1244502));
        // Tested with areAllCavesCompletedAnyDifficulty on bdvol2Pack, so every cave from 1 to
        // getCount() counts.
        achievements.add(new Cave(
                "1244532",
                30,
                "1985 Conqueror",
                "Completed all caves of 1985 cave pack on any difficulty",
                R.drawable.achievement_1244532));
        // run requires cave 19 of bdvol2Pack on each of difficulties 0 to 4.
        achievements.add(new Cave(
                "1244542",
                18,
                "Last Standing",
                "Completed last cave (not bonus) on all 5 difficulties in 1985 cave pack",
                R.drawable.achievement_1244542));
        achievements.add(new Cave(
                "1244552",
                12,
                "Bonus Bonanza 4",
                "Completed all bonus caves on any difficulty in 1985 cave pack",
                R.drawable.achievement_1244552));

        // bdv (1984)
        achievements.add(new Cave(
                "1244562",
                7,
                "Good old game",
                "Completed the good old cave #1 from 1984 on any difficulty",
                R.drawable.achievement_1244562));
        achievements.add(new Cave(
                "1244572",
                8,
                "Mighty 8",
                "Completed cave E. (Guards) on master difficulty in 1984 cave pack",
                R.drawable.achievement_1244572));
        achievements.add(new Cave(
                "1244582",
                6,
                "Patience",
                "As it seams you had a lot of patience - Completed cave K. (Crowd) on any difficulty in 1984 cave pack",
                R.drawable.achievement_1244582));
        // run requires cave 16 of bdvol1Pack on each of difficulties 0 to 4.
        achievements.add(new Cave(
                "1244592",
                15,
                "Legendary",
                "Legendary cave M. (Apocalypse) finished on all 5 difficulties in 1984 cave pack",
                R.drawable.achievement_1244592));
        achievements.add(new Cave(
                "1244602",
                12,
                "1984 Conqueror",
                "Completed all caves of 1984 cave pack on any difficulty",
                R.drawable.achievement_1244602));
        achievements.add(new Cave(
                "1244612",
                12,
                "Bonus Bonanza 5",
                "Completed all bonus caves on any difficulty in 1984 cave pack",
                R.drawable.achievement_1244612));

        // all
        achievements.add(new Cave(
                "1222502",
                100,
                "Magic Crystal Collector",
                "All Magic Crystals collected",
                R.drawable.achievement_1222502));
    }
    
    /**
     * Copies into a new list each entry whose completed state equals the argument, keeping list
     * order. Callers get a list of their own, but the Cave objects in it are the same ones run
     * updates.
     */
    private List filterAchievements(final boolean completed) {
        final List result = new ArrayList();
        synchronized (achievements) {
            final Iterator i = achievements.iterator();
            while (i.hasNext()) {
                final Cave achievement = (Cave)i.next();
                // Same as achievement.isCompleted() == completed: true keeps finished entries,
                // false keeps locked ones.
                if (completed && achievement.isCompleted() || !completed && !achievement.isCompleted()) {
                    result.add( achievement);
                }
            }
        }

        return result;
    }

    /**
     * The result is empty once every entry is completed, and a later run can change which entries
     * it returns.
     */
    public List getLockedAchievements() {
        return filterAchievements(false);
    }

    /**
     * After the first sync this also holds entries that were unlocked silently.
     */
    public List getUnlockedAchievements() {
        return filterAchievements(true);
    }

    /**
     * Called only from run once an entry's rule holds. initialSync is run's local copy, so one
     * whole pass uses a single value.
     */
    private void unlockAchievement(final Cave achievement, final boolean initialSync) {
        Log.d("BDTC", "unlocking achievement: " + achievement.getName() + " (" + achievement.getDescription() + ")");
        // The achievement is marked completed before anyone is notified, so the listener already
        // sees it as completed.
        achievement.markCompleted();
        
        // The sound player is optional. During the first sync, no sound plays for achievements
        // that were earned earlier.
        if (null != soundPlayer && !initialSync) {
            // Marks sound 0 and then plays the marked sounds at once, within this unlock.
            soundPlayer.markSound(0);
            soundPlayer.playMarkedSounds();
        }
        
        // The listener is not null-checked, unlike the sound player. It must be set before any run
        // after the first one unlocks something.
        if (!initialSync) {
            listener.onAchievementUnlocked(achievement);
        }
    }
    
    /**
     * Checks caves 1 to getCount() inclusive on any difficulty and returns false at the first one
     * not completed. A pack whose count is 0 gives true. It reads BDTC.statsManager itself and
     * relies on run having already checked it for null.
     */
    private static boolean areAllCavesCompletedAnyDifficulty(final ItemSource caveSource) {
        boolean allCompleted = true;
        final StatsManager stats = BDTC.statsManager;
        for (int i = 1; i <= caveSource.getCount(); ++i) {
            if (!stats.isCaveCompletedAnyDifficulty(caveSource, i)) { 
                allCompleted = false;
                break;
            }
        }
        return allCompleted;
    }
    
    /**
     * Works the same way but needs each cave completed on the given difficulty. For example, with
     * 20 caves and cave 7 missing on difficulty 1, the loop stops at i = 7 and returns false.
     */
    private static boolean areAllCavesCompleted(final ItemSource caveSource, final int difficulty) {
        boolean allCompleted = true;
        final StatsManager stats = BDTC.statsManager;
        for (int i = 1; i <= caveSource.getCount(); ++i) {
            if (!stats.isCaveCompleted(caveSource, i, difficulty)) { 
                allCompleted = false;
                break;
            }
        }
        return allCompleted;
    }
    
    /**
     * Cave types are indexed from 0 while cave numbers start at 1, so type index i is cave i+1. For
     * example, a type of 2 at index 3 means cave 4 must be finished. This returns false at the
     * first unfinished bonus cave. With no type of 2, or an empty array, it returns true.
     */
    private static boolean areAllSpecialCavesCompleted(final ItemSource caveSource) {
        boolean allCompleted = false;
        final StatsManager stats = BDTC.statsManager;
        // The loop runs over the length of the types array, which is separate from the getCount()
        // used by the other two helpers.
        int[] caveTypes = caveSource.getCaveTypes();
        for (int i = 0; i < caveTypes.length; ++i) {
            // type 2 marks a bonus cave
            if (2 == caveTypes[ i]) {
                if (!stats.isCaveCompletedAnyDifficulty(caveSource, i+1)) {
                    return allCompleted;
                }
            }
        }
        
        allCompleted = true;
        
        return allCompleted;
    }
    
    /**
     * Declared here but set true in the constructor. run reads it once into a local and clears it
     * after the loop.
     */
    private boolean initialSync;
    /**
     * Makes one pass over the list and tests each locked entry with the rule chosen by its
     * getName(). In the first sync every satisfied entry unlocks in that pass. In later runs the
     * loop breaks after the first unlock, so three newly satisfied entries take three runs and are
     * reported in list order.
     */
    public void run() {
        try {
            // A local copy, so each unlock in this pass sees the same flag even though the field
            // is cleared at the end.
            boolean initialSync = this.initialSync;
            final StatsManager stats = BDTC.statsManager;
            // With no stats manager nothing is tested, yet the flag is still cleared below. That
            // run then counts as the initial sync, and entries satisfied on later runs are
            // reported with sound and callback.
            if (null != stats) {
                final Iterator i = achievements.iterator();
                while (i.hasNext()) {
                    final Cave achievement = (Cave)i.next();
                    // Only locked entries are tested. An entry unlocked in an earlier pass is
                    // skipped without its rule being evaluated.
                    if (!achievement.isCompleted()) {
                        final String achievementId = achievement.getName();
                        if ("951632".equals(achievementId)) {
                            // Cave 1 of bdme2Pack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdme2Pack, 1)) {
                                unlockAchievement(achievement, initialSync);
                                // Outside the first sync, each run unlocks at most one achievement
                                // and stops, so the listener and sound player hear about one unlock
                                // per run. Further achievements that are already satisfied unlock on
                                // later runs, in list order. Every branch below ends the same way.
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763333".equals(achievementId)) {
                            // Cave 10 of bdme2Pack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdme2Pack, 10)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763343".equals(achievementId)) {
                            // Every bdme2Pack cave on difficulty 0. A single cave missing on that
                            // difficulty keeps this locked.
                            if (areAllCavesCompleted(BDTC.bdme2Pack, 0)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763353".equals(achievementId)) {
                            // The same test on difficulty 1.
                            if (areAllCavesCompleted(BDTC.bdme2Pack, 1)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763363".equals(achievementId)) {
                            // The same test on difficulty 2.
                            if (areAllCavesCompleted(BDTC.bdme2Pack, 2)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763383".equals(achievementId)) {
                            // The comparison is >=, so a value of exactly 10 unlocks.
                            if (stats.get("total.caves.since.life.lost") >= 10) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763393".equals(achievementId)) {
                            if (stats.get("max.lives") >= 9) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763403".equals(achievementId)) {
                            // This counter drives three entries. Because the loop breaks after one
                            // unlock, a later run picks up the next threshold that has been
                            // passed.
                            if (stats.get("total.diamonds.collected") >= 100) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763413".equals(achievementId)) {
                            if (stats.get("total.diamonds.collected") >= 1000) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763423".equals(achievementId)) {
                            if (stats.get("total.diamonds.collected") >= 10000) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763443".equals(achievementId)) {
                            if (stats.get("total.enemies.killed") >= 100) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763453".equals(achievementId)) {
                            // A value of 4 satisfies this rule and the next one; outside the first
                            // sync they unlock on two successive runs.
                            if (stats.get("max.enemies.killed.at.once") >= 3) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763463".equals(achievementId)) {
                            if (stats.get("max.enemies.killed.at.once") >= 4) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763473".equals(achievementId)) {
                            if (stats.get("total.bombs.exploded") >= 100) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763483".equals(achievementId)) {
                            if (stats.get("total.amoebas.suffocated") >= 20) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763493".equals(achievementId)) {
                            // Only the secret-cave flag for bdme2Pack is tested here.
                            if (stats.isSecretCaveUnlocked(BDTC.bdme2Pack)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763503".equals(achievementId)) {
                            // Unlocked at 25 or more on "total.diamonds.converted".
                            if (stats.get("total.diamonds.converted") >= 25) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763513".equals(achievementId)) {
                            // Unlocked at 20 or more on "total.enemies.killed.with.kick".
                            if (stats.get("total.enemies.killed.with.kick") >= 20) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763523".equals(achievementId)) {
                            // Unlocked at 25 or more on "total.boulders.hammered".
                            if (stats.get("total.boulders.hammered") >= 25) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763533".equals(achievementId)) {
                            // Unlocked at 20 or more on "total.cave.rotations".
                            if (stats.get("total.cave.rotations") >= 20) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763373".equals(achievementId)) {
                            // Compares the completed-since-life-lost count for bdme2Pack on
                            // difficulty 2 with the pack's cave count. For example, if getCount()
                            // is 40, any value of 40 or more unlocks.
                            if (stats.getGameCompletedCavesSinceLifeLost(BDTC.bdme2Pack, 2) >= BDTC.bdme2Pack.getCount()) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("763433".equals(achievementId)) {
                            // Uses continue instead of a nested if. The loop goes to the next
                            // entry without unlocking, which is the same effect as the other
                            // branches. Either score counts: a current score of 120 with a last
                            // score of 510 unlocks.
                            if (!(stats.get("cave.current.score") >= 500 || stats.get("last.cave.score") >= 500)) { continue; }
                            unlockAchievement(achievement, initialSync);
                            if (!initialSync) {
                                break;
                            }
                        } else if ("966192".equals(achievementId)) {
                            // Cave 4 of bdme2Pack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdme2Pack, 4)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("966202".equals(achievementId)) {
                            // Cave 9 of bdme2Pack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdme2Pack, 9)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244402".equals(achievementId)) {
                            // Every cave of bdme1Pack, each on any difficulty.
                            if (areAllCavesCompletedAnyDifficulty(BDTC.bdme1Pack)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }                       
                        } else if ("1244412".equals(achievementId)) {
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdme1Pack, 4)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244422".equals(achievementId)) {
                            // Cave 10 of bdme1Pack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdme1Pack, 10)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244432".equals(achievementId)) {
                            // The secret-cave flag for bdme1Pack.
                            if (stats.isSecretCaveUnlocked(BDTC.bdme1Pack)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244442".equals(achievementId)) {
                            // Cave 2 of bdckitPack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 2)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244452".equals(achievementId)) {
                            // The first six caves, 1 to 4, 6 and 7, and the bonus cave 5.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 1)
                                 && stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 2)
                                 && stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 3)
                                 && stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 4)
                                 && stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 5)
                                 && stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 6)
                                 && stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 7)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244462".equals(achievementId)) {
                            // Cave 11 of bdckitPack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 11)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244472".equals(achievementId)) {
                            // Needs every type-2 cave of bdckitPack; a pack with no such types
                            // passes at once.
                            if (areAllSpecialCavesCompleted(BDTC.bdckitPack)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244482".equals(achievementId)) {
                            // Every cave of bdckitPack, each on any difficulty.
                            if (areAllCavesCompletedAnyDifficulty(BDTC.bdckitPack)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244492".equals(achievementId)) {
                            // Cave 6 of bdvol2Pack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdvol2Pack, 6)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244502".equals(achievementId)) {
                            // Cave 13 of bdvol2Pack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdvol2Pack, 13)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244532".equals(achievementId)) {
                            if (areAllCavesCompletedAnyDifficulty(BDTC.bdvol2Pack)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244542".equals(achievementId)) {
                            // Cave 19 must be completed on each of difficulties 0 to 4; the &&
                            // chain stops at the first difficulty missing.
                            if (stats.isCaveCompleted(BDTC.bdvol2Pack, 19, 0)
                                && stats.isCaveCompleted(BDTC.bdvol2Pack, 19, 1)
                                && stats.isCaveCompleted(BDTC.bdvol2Pack, 19, 2)
                                && stats.isCaveCompleted(BDTC.bdvol2Pack, 19, 3)
                                && stats.isCaveCompleted(BDTC.bdvol2Pack, 19, 4)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244552".equals(achievementId)) {
                            // Needs every type-2 cave of bdvol2Pack, each on any difficulty.
                            if (areAllSpecialCavesCompleted(BDTC.bdvol2Pack)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244562".equals(achievementId)) {
                            // Cave 1 of bdvol1Pack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdvol1Pack, 1)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244572".equals(achievementId)) {
                            // Cave 6 of bdvol1Pack, on difficulty 4 only.
                            if (stats.isCaveCompleted(BDTC.bdvol1Pack, 6, 4)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244582".equals(achievementId)) {
                            // Cave 13 of bdvol1Pack, on any difficulty.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdvol1Pack, 13)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244592".equals(achievementId)) {
                            // Cave 16 must be completed on each of difficulties 0 to 4.
                            if (stats.isCaveCompleted(BDTC.bdvol1Pack, 16, 0)
                                && stats.isCaveCompleted(BDTC.bdvol1Pack, 16, 1)
                                && stats.isCaveCompleted(BDTC.bdvol1Pack, 16, 2)
                                && stats.isCaveCompleted(BDTC.bdvol1Pack, 16, 3)
                                && stats.isCaveCompleted(BDTC.bdvol1Pack, 16, 4)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244602".equals(achievementId)) {
                            // Every cave of bdvol1Pack, each on any difficulty.
                            if (areAllCavesCompletedAnyDifficulty(BDTC.bdvol1Pack)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1244612".equals(achievementId)) {
                            // Needs every type-2 cave of bdvol1Pack, each on any difficulty.
                            if (areAllSpecialCavesCompleted(BDTC.bdvol1Pack)) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }
                        } else if ("1222502".equals(achievementId)) {
                            // Ten caves, two in each of the five packs, each on any difficulty;
                            // the chain stops at the first one not completed.
                            if (stats.isCaveCompletedAnyDifficulty(BDTC.bdme2Pack, 14)
                                    && stats.isCaveCompletedAnyDifficulty(BDTC.bdme2Pack, 31)
                                    && stats.isCaveCompletedAnyDifficulty(BDTC.bdme1Pack, 6)
                                    && stats.isCaveCompletedAnyDifficulty(BDTC.bdme1Pack, 17)
                                    && stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 5)
                                    && stats.isCaveCompletedAnyDifficulty(BDTC.bdckitPack, 14)
                                    && stats.isCaveCompletedAnyDifficulty(BDTC.bdvol2Pack, 10)
                                    && stats.isCaveCompletedAnyDifficulty(BDTC.bdvol2Pack, 19)
                                    && stats.isCaveCompletedAnyDifficulty(BDTC.bdvol1Pack, 11)
                                    && stats.isCaveCompletedAnyDifficulty(BDTC.bdvol1Pack, 20)
                               ) {
                                unlockAchievement(achievement, initialSync);
                                if (!initialSync) {
                                    break;
                                }
                            }             
                        } else {
                           // An entry with no matching rule is logged and dropped through the
                           // iterator, which lets the list shrink during this loop without a
                           // ConcurrentModificationException. After that it appears in neither
                           // filtered list.
                           Log.w("BDTC", "unsupported achievement: " + achievementId);
                           i.remove();
                        }                           
                    }
                }
            }    
            
            // This line is inside the try, so a Throwable thrown earlier leaves the flag true and
            // the next run is again a silent sync. A break out of the loop also ends up here.
            this.initialSync = false;
        } catch (Throwable t) {
            // Any Throwable from the stats checks, the sound player or the listener is logged and
            // not rethrown to whoever ran this.
            Log.e("BDTC", "error", t);
        }
    }
}
