package com.lorvibex.bdtc.sound;

import android.content.Context;
import android.media.SoundPool;

import com.lorvibex.bdtc.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Robolectric's SoundPool shadow, which records what is played, made reachable: each pool that
 * loads a sample is listed, so a test can ask the sound player's pool what it played.
 */
@Implements(SoundPool.class)
public class RecordingSoundPool extends ShadowSoundPool {

    public static final List<RecordingSoundPool> pools = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    protected int load(Context context, int resId, int priority) {
        if (!pools.contains(this)) {
            pools.add(this);
        }
        return super.load(context, resId, priority);
    }

    /** How many effects the pools have played in all. */
    public static int played() {
        int count = 0;
        for (RecordingSoundPool pool : pools) {
            for (Field sample : R.raw.class.getFields()) {
                if (sample.getName().startsWith("sfx_")) {
                    try {
                        count += pool.getResourcePlaybacks(sample.getInt(null)).size();
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return count;
    }
}
