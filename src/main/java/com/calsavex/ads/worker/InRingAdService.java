/*
 * Runs one repeating ad request chain per placement id on a single handler. A start intent names
 * the placements; each gets its count zeroed and a fresh task posted at once. Callbacks read
 * per-placement retry counts to set a growing backoff, and destroying the service drops every
 * pending task, count and stored ad.
 */
package com.calsavex.ads.worker;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InRingAdService extends Service {
    final Handler handler = new Handler();
    final Map retryCounts = new HashMap<>();
    final Map<String, AutoRequestTask> autoRequestTasks = new HashMap<>();

    private void scheduleAutoRequest(String placementId) {
        AutoRequestTask autoRequestTask = new AutoRequestTask(this, placementId);
        AutoRequestTask previousTask = autoRequestTasks.put(placementId, autoRequestTask);
        // Removing the old task's pending posts keeps only one request chain alive per placement.
        if (previousTask != null) {
            handler.removeCallbacks(previousTask);
        }
        handler.post(autoRequestTask);
    }

    // Backoff delay in milliseconds; the retry counter wraps back to 0 after 6 attempts.
    final long getRetryDelay(String placementId) {
        long cnt;
        Integer count = (Integer) retryCounts.get(placementId);
        if (count == null){
            // A placement with no count gets a flat 30 s and stays uncounted.
            cnt = 30 * 1000L;
        } else {
            if (count >= 6) {
               retryCounts.put(placementId, 0);
            } else {
               retryCounts.put(placementId, (count + 1));
            }
            // Uses the count read before the bump, truncated to whole seconds: 0 gives 31000 ms, 2
            // gives 10^1.3 ≈ 19.95, so 49000 ms, and 6 gives about 7973 s before the counter
            // restarts.
            cnt = (long) (Math.pow(10, count * 0.65) + 30.0) * 1000L;
        }
        return cnt;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i == null) {
            stopSelf();
            return  START_NOT_STICKY;
        }
        ArrayList placementIds = i.getStringArrayListExtra("placementId");
        if (placementIds == null || placementIds.isEmpty()) {
            stopSelf();
            return  START_NOT_STICKY;
        }
        Iterator placementIdIterator = placementIds.iterator();
        while (placementIdIterator.hasNext()) {
            CharSequence placementId = (CharSequence) placementIdIterator.next();
            // Each start resets this placement's backoff and posts an immediate request. A
            // repeated id replaces the earlier task.
            retryCounts.put(placementId.toString(), 0);
            scheduleAutoRequest(placementId.toString());
        }
        // If the process is killed, the system restarts the service with this same intent, which
        // reschedules every listed placement.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending task, so no request or retry fires after destruction.
        handler.removeCallbacksAndMessages(null);
        autoRequestTasks.clear();
        synchronized (retryCounts) {
            retryCounts.clear();
        }
        InRingAdStore adStore = InRingAdStore.getInstance();
        if (adStore != null) {
            adStore.clear();
        }
    }
}
