/*
 * Keeps per-install launch counts, session length and framerate figures across launches by
 * Java-serializing the whole object to the save file "bdme2aus", and reports them to the stats
 * server as one GET query string together with device, OS, game version and option settings.
 * load() restores or creates the object and starts a new session, and save() records how long that
 * session ran and writes the object back. submit() checks the user's opt-in, connectivity and a
 * weekly interval, then runs run() on a new thread. The client id that the server returns is sent
 * with later submissions, and it persists only if save() runs after that thread has stored it.
 */
package com.lorvibex.bdtc.stats;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.storage.SaveFiles;
import com.lorvibex.bdtc.net.NetworkUtils;
import com.lorvibex.bdtc.model.ControlType;
import com.lorvibex.bdtc.model.Options;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URLEncoder;

/**
 * Collects and submits anonymous usage statistics.
 */
public class AnonymousUsageStatistics implements Serializable, Runnable {

    private static final long serialVersionUID = -6810164362773279702L;
    /**
     * Null until a submission succeeds and stores the trimmed response body; while null, the
     * clientId parameter is left out of the request.
     */
    private String clientId;
    /**
     * Incremented once per load(), including the first launch when a fresh object is created, so
     * it counts launches.
     */
    private int numLaunched;
    /**
     * Transient, so it is not restored; deserialization also skips this initializer, which is why
     * load() sets it again.
     */
    private transient long sessionStartTime = SystemClock.elapsedRealtime();
    /**
     * Duration in ms of the previous session, set by save() and sent as lastSessionTime.
     */
    private long lastSessionTime;
    // first submission is due ten minutes after creation
    private long lastSubmitTime = System.currentTimeMillis() - 604800000L + 600000L;
    /**
     * Integer.MAX_VALUE means no minimum has been reported: run() then omits the parameter and
     * sets the field back to this value after each attempt.
     */
    private int minimumFramerate = Integer.MAX_VALUE;
    private int averageFramerate = 0;

    public static AnonymousUsageStatistics load(Context context) {
        AnonymousUsageStatistics result = null;
        ObjectInputStream ois = null;
        try {
            // A missing file on first run lands in the FileNotFoundException branch and leaves
            // result null, so a fresh object is built below.
            ois = SaveFiles.openObjectInput(new FileInputStream(SaveFiles.getFile("bdme2aus", false)));
            result = (AnonymousUsageStatistics) ois.readObject();
            Log.d("BDTC", "anonymous usage statistics loaded");
        } catch (FileNotFoundException ex) {
            // ok
        } catch (Exception ex) {
            // Any other failure, such as a serialized form that no longer matches this class, also
            // yields a fresh object, and the stored counters are lost.
            Log.e("BDTC", "error loading anonymous usage statistics", ex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                    Log.e("BDTC", "error closing loaded anonymous usage statistics");
                }
            }
        }

        if (result == null) {
            Log.d("BDTC", "anonymous usage statistics created");
            result = new AnonymousUsageStatistics();
        }
        // Runs for loaded and new objects alike, so a newly created object starts with numLaunched
        // 1.
        result.numLaunched++;
        result.sessionStartTime = SystemClock.elapsedRealtime();
        return result;
    }

    public static boolean save(Context context, AnonymousUsageStatistics aus) {
        boolean success = false;
        // elapsedRealtime keeps counting while the device sleeps, so the stored session length
        // includes sleep time.
        aus.lastSessionTime = SystemClock.elapsedRealtime() - aus.sessionStartTime;
        ObjectOutputStream oos = null;
        try {
            // FileOutputStream truncates the file, so each save replaces the previous object,
            // including clientId and lastSubmitTime.
            oos = new ObjectOutputStream(new FileOutputStream(SaveFiles.getFile("bdme2aus", true)));
            oos.writeObject(aus);
            oos.flush();
            success = true;
            Log.d("BDTC", "anonymous usage statistics saved");
        } catch (Exception ex) {
            Log.e("BDTC", "error saving anonymous usage statistics", ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                    Log.e("BDTC", "error closing saved anonymous usage statistics", ex);
                }
            }
        }
        return success;
    }

    public int getAverageFramerate() {
        return averageFramerate;
    }

    public int getMinimumFramerate() {
        return minimumFramerate;
    }

    @Override
    public void run() {
        // Wall-clock milliseconds, unlike the session figures, which come from elapsedRealtime.
        long clientTime = System.currentTimeMillis();
        final Options options = Options.getInstance();

        StringBuilder request = new StringBuilder();
        request.append(AppConfig.statsServerUrl + "/gamestats/submit");
        request.append('?');

        request.append("gameId=");
        request.append("BDME2");

        if (clientId != null) {
            request.append("&clientId=");
            request.append(URLEncoder.encode(clientId));
        }

        request.append("&manufacturer=");
        request.append(URLEncoder.encode(Build.MANUFACTURER));

        request.append("&model=");
        request.append(URLEncoder.encode(Build.MODEL));

        request.append("&osVersion=");
        request.append(URLEncoder.encode(Build.VERSION.RELEASE));
        // RELEASE and INCREMENTAL are encoded separately, so the joining dot itself is sent
        // unencoded.
        request.append('.');
        request.append(URLEncoder.encode(Build.VERSION.INCREMENTAL));

        request.append("&osCodename=");
        request.append(URLEncoder.encode(Build.VERSION.CODENAME));

        request.append("&osTags=");
        request.append(URLEncoder.encode(Build.TAGS));

        if (BDTC.versionName != null) {
            request.append("&gameVersion=");
            request.append(URLEncoder.encode(BDTC.versionName));
        }

        request.append("&clientTime=");
        request.append(clientTime);

        request.append("&numLaunched=");
        request.append(numLaunched);

        request.append("&lastSessionTime=");
        request.append(lastSessionTime);

        request.append("&settingMusic=");
        request.append(String.valueOf(options.isMusicEnabled()));

        request.append("&settingSound=");
        request.append(String.valueOf(options.isSfxEnabled()));

        request.append("&settingVibra=");
        request.append(String.valueOf(options.isVibraEnabled()));

        request.append("&settingControl=");
        // The five known control types map to the codes 0 to 4; any other value, including null,
        // sends -1, because equals is called on the constant.
        final ControlType controlType = options.getControlType();
        if (ControlType.TOUCH_DRAG.equals(controlType)) {
            request.append(0);
        } else if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)) {
            request.append(1);
        } else if (ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
            request.append(2);
        } else if (ControlType.DPAD_RIGHT_HANDED.equals(controlType)) {
            request.append(3);
        } else if (ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
            request.append(4);
        } else {
            request.append(-1);
        }

        // frame skip is always false
        request.append("&settingFrameSkip=false");

        request.append("&settingZoom=");
        request.append(options.getZoomFactor());

        // Omitted while the field still holds the sentinel, meaning no minimum was set since the
        // last attempt.
        if (Integer.MAX_VALUE != minimumFramerate) {
            request.append("&minimumFramerate=");
            request.append(minimumFramerate);
        }

        request.append("&averageFramerate=");
        request.append(averageFramerate);

        // Reset before the request is sent, so the next report holds only figures set after this
        // point, whether or not this submission succeeds.
        minimumFramerate = Integer.MAX_VALUE;
        averageFramerate = 0;

        String url = request.toString();
        Log.d("BDTC", "submitting anonymous usage statistics: " + url);
        Reader reader = null;
        try {
            try {
                // The whole response body is read in 256-char chunks, then trimmed, and replaces
                // clientId.
                reader = new InputStreamReader(BDTC.httpFetcher.fetch(url));
                char[] buffer = new char[256];
                StringBuilder out = new StringBuilder();
                int charsRead;
                while ((charsRead = reader.read(buffer)) != -1) {
                    out.append(buffer, 0, charsRead);
                }
                clientId = out.toString().trim();
                Log.d("BDTC", "submit successful: clientId=\"" + clientId + "\"");
            } finally {
                // Runs even when fetching or reading fails; any exception is logged by the outer
                // catch and leaves clientId unchanged.
                BDTC.httpFetcher.releaseEntity();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        Log.e("BDTC", "error closing reader", ex);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("BDTC", "error", ex);
        }
    }

    public void setAverageFramerate(int averageFramerate) {
        this.averageFramerate = averageFramerate;
    }

    public void setMinimumFramerate(int minimumFramerate) {
        this.minimumFramerate = minimumFramerate;
    }

    /**
     * Stops unless the option is on, the device is online and a week has passed: with
     * lastSubmitTime T, a call at T+604799999 returns early and a call at T+604800000 submits.
     */
    public void submit(Context context) {
        if (!Options.getInstance().isSendAnonymousUsageStatistics()) {
            return;
        }
        if (!NetworkUtils.isOnline(context)) {
            return;
        }
        // submit no more than once per week
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastSubmitTime < 604800000L) {
            return;
        }
        // Updated before the thread starts, so a request that fails still waits a full week before
        // the next try.
        lastSubmitTime = currentTime;
        // run() then writes clientId and both framerate fields from that thread while the caller
        // continues.
        new Thread(this).start();
    }
}
