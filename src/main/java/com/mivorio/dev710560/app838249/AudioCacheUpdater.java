/*
 * Marks audio cache entries as downloaded in the background. For a SET_DOWNLOADED request it loads
 * the cache map from the named file, sets the key's path, cached flag and DOWNLOADED status, saves
 * the map back, and reports the outcome as a local SAVED, ERROR or CANCELLED broadcast that
 * carries the request's extras. onStartCommand runs on the main thread for every request before
 * the worker thread handles it. From Android O on, it puts the service in the foreground and
 * counts pending requests in `foreground`; onHandleIntent decrements that count and leaves the
 * foreground when it reaches zero. A CANCEL request interrupts the running load or save through
 * the shared cacheTask signal and stops the service.
 */
package com.mivorio.dev710560.app838249;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread to cancel the current step.
     */
    private volatile CancellationSignal cacheTask;
    /**
     * Incremented and decremented only inside synchronized(this), so the main and worker threads
     * do not lose counts.
     */
    private int foreground; // requests started in the foreground and not yet handled

    /**
     * Shared by channel creation in onCreate and by the notification built in onStartCommand, so
     * the two must match.
     */
    private static String channelId = "audio_cache";
    /**
     * One fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Both broadcast helpers copy the request's extras, so receivers can tell which key and file
     * the result belongs to.
     */
    private void broadcastCancelled(Intent intent) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.mivorio.dev710560.app838249.AudioCacheUpdater.broadcast.CANCELLED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            messageIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastError(Intent intent) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.mivorio.dev710560.app838249.AudioCacheUpdater.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            messageIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, matching the version check that guards
        // startForeground in onStartCommand.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel ch = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }
    }

    @Override
    public void onDestroy() {
        // Reads the field once, so the worker thread cannot clear it between the null check and
        // cancel.
        CancellationSignal task = cacheTask;
        if (task != null) {
            task.cancel();
            cacheTask = null;
        }

        // Leaves the foreground if the service is destroyed while requests are still counted.
        if (foreground > 0) {
            stopForeground(true);
            foreground = 0;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // every exit of this block still leaves the foreground state below
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app838249.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.AUDIO_CACHE_FILENAME");
                // The filename, key and path extras must all be non-empty; if any is missing,
                // ERROR is broadcast and no file is touched.
                if (filename == null || filename.length() <= 0) {
                    broadcastError(intent);
                } else {
                    final String key = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.KEY");
                    if (key == null || key.length() <= 0) {
                        broadcastError(intent);
                    } else {
                        final String path = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.PATH");
                        if (path == null || path.length() <= 0) {
                            broadcastError(intent);
                        } else {

                            AudioCacheMap audioMap = new AudioCacheMap();

                            // Each step gets a new signal, published in cacheTask, so a CANCEL
                            // arriving in onStartCommand can interrupt this load.
                            CancellationSignal task = new CancellationSignal();
                            cacheTask = task;
                            try {
                                audioMap.load(this, filename, task);
                                // Checked after load returns: a cancelled load broadcasts
                                // CANCELLED and skips the save, so a partly loaded map is never
                                // written back.
                                if (task.isCanceled()) {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    break handle;
                                }
                                cacheTask = null;
                            } catch (FileNotFoundException e) {
                                // not found, that is actually okay
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;
                                break handle;
                            }

                            // at this point it is okay for the file to be missing

                            audioMap.setPath(key, path);

                            // These entry updates are written to disk only by the save below,
                            // which uses the same filename as the load.
                            audioMap.setCached(key, true);

                            audioMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            if (filename != null && filename.length() > 0) {
                                task = new CancellationSignal();
                                cacheTask = task;
                                try {
                                    // A cancelled save reports CANCELLED, and SAVED is not sent.
                                    audioMap.save(this, filename, task);
                                    if (task.isCanceled()) {
                                        broadcastCancelled(intent);
                                        break handle;
                                    }
                                    cacheTask = null;
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    broadcastError(intent);
                                    break handle;
                                }
                            }

                            // Reached only when the load succeeded or found no file and the save
                            // completed.
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.mivorio.dev710560.app838249.AudioCacheUpdater.broadcast.SAVED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null) {
                                messageIntent.putExtras(intent.getExtras());
                            }

                            broadcastManager.sendBroadcast(messageIntent);

                            // everything is good
                            break handle;
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app838249.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }

        // Example: two requests started raise the count to 2. Handling the first lowers it to 1,
        // so the service stays in the foreground; handling the second lowers it to 0 and calls
        // stopForeground. The positive check skips the decrement below Android O, where the count
        // is never raised.
        synchronized (this) {
            if (foreground > 0 && --foreground == 0) {
                stopForeground(true);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Synchronized against the worker thread's decrement in onHandleIntent.
                synchronized (this) {
                    foreground++;
                    startForeground(notificationId, notification);
                }
            }

            final String action = intent.getAction();
            // CANCEL must act here on the main thread, because the worker thread is busy with the
            // running request; the CANCEL branch in onHandleIntent does nothing.
            if (action != null && action.equals("com.mivorio.dev710560.app838249.AudioCacheUpdater.action.CANCEL")) {
                CancellationSignal task = cacheTask;
                if (task != null) {
                    task.cancel();
                }
                // Clears the foreground and the whole count at once, then ends the service;
                // onDestroy cancels again if a task remains.
                stopForeground(true);
                foreground = 0;
                stopSelf();
            }
        }
        // The superclass queues the intent for the worker thread, including CANCEL intents, so
        // onHandleIntent runs after this returns.
        return super.onStartCommand(intent, flags, startId);
    }
}
