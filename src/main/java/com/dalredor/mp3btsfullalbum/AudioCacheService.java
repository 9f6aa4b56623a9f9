/*
 * Keeps one AudioCacheMap for the current cache name, turns download requests into FileDownloader
 * runs, and moves maps to and from storage through the AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services, relaying each outcome as a local broadcast. Calls arrive through the
 * bound CacheApi methods or through onStartCommand actions, and results come back to the four
 * receivers registered in onCreate. Those receivers share the service's mutable fields: cache,
 * currentFileName, the saving and loading names, pendingUrls and foregroundCount. The static
 * caches map passes whole AudioCacheMap objects between this service and the workers by name,
 * because the intents carry only the name. onCreate must run before any broadcast, because
 * localBroadcastManager is only assigned there.
 */
package com.dalredor.mp3btsfullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {

	/**
	 * Turns each removal result reported by the map into a DELETED broadcast or an ERROR broadcast
	 * with a formatted message. It is handed to every map built here and reattached whenever a
	 * different map becomes the current one.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
		@Override
		public final void onRemoved(String fileName, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(fileName, filePath);
			}
			else {
				broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Built at construction with only the removal listener. onCreate attaches statusListener, or
	 * replaces the map first if it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), removalListener);

	/**
	 * Optional extra observer, called after the status broadcast and skipped when null.
	 */
	private CacheStatusListener listener;
	/**
	 * Every status change stamps lastModifiedTime, so any change the map reports marks the cache
	 * as unsaved for hasUnsavedChanges. It then broadcasts the change and forwards it to listener.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
			lastModifiedTime = System.currentTimeMillis();
			broadcastStatusChange(fileName, status);
			if (listener != null) listener.onStatusChanged(fileName, status);
		}
	};

	/**
	 * Name under which the current map is registered and saved. It is empty until the first
	 * changeFile, and the first switch away from empty merges rather than saves.
	 */
	private String currentFileName = "";
	private long lastModifiedTime;
	/**
	 * Name of the save in progress, used to drop duplicate saves and to match saver results. Each
	 * saver outcome for it resets it to "".
	 */
	private String savingFileName;
	/**
	 * Name of the load in progress. Loads started through startLoaderFromReceiver do not set it,
	 * so they never block startLoader.
	 */
	private String loadingFileName;
	/**
	 * A name to load once the current save finishes. startLoader clears it when it starts that
	 * same name.
	 */
	private String queuedFileName = "";
	private long lastSavedTime;
	private long savingStartTime;
	/**
	 * URLs handed to the downloader and not yet settled. It is created lazily and set back to null
	 * when emptied, so isPending must tolerate null.
	 */
	private Set<String> pendingUrls;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Counts requests that keep the service in the foreground. It is clamped at zero, and reaching
	 * zero triggers saveIfChanged and stopForeground.
	 */
	private int foregroundCount;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getMaxCacheSize() {
		return 1024;
	}

	private void startForegroundNotification(Notification notification) {
		// Each request sent to the downloader raises the count. The end-of-download handlers in the
		// receivers lower it, and stopForeground runs only when it reaches zero.
		foregroundCount += 1;
		// Uses the same notification id as the PROGRESS handler, so later progress updates replace
		// this foreground notification instead of adding a second one.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Shared by all instances and keyed by cache name. startSaver stores the map here before
	 * starting the saver, whose intent carries only the name. It is created on the first non-empty
	 * put and is concurrent because worker services read it.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Ignores null or empty names. A null map removes the entry instead of storing it, so callers
	 * can unregister a name with setCacheFor(name, null).
	 */
	public static void setCacheFor(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(fileName, cache);
				}
				else {
					caches.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when nothing
	 * is stored under that name.
	 */
	public static AudioCacheMap getCacheFor(String fileName) {
		if (fileName != null && fileName.length() > 0 && caches != null) {
			return caches.get(fileName);
		}
		return null;
	}

	/**
	 * The "notfound_" key prefix and the "AudioCacheService" preference file must match the lookup
	 * in startLoaderFromReceiver.
	 */
	private static void markFileNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					// This class never clears the flag, so a name marked once is skipped by
					// startLoaderFromReceiver from then on. apply writes asynchronously.
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips the request when the same name is already being saved. A save for a different name
	 * starts even while one is running, and that replaces savingFileName, so only the newer save's
	 * result is matched.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			setCacheFor(fileName, cache);
			intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME", fileName);
			savingFileName = fileName;
			// This stamp becomes lastSavedTime on SAVED. For example, a change at 1000 and a save
			// started at 1200 give 1200 > 1000, so the cache is clean. A change at 1300 during the
			// save stays unsaved.
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no map registered for the name, it installs a fresh empty map under that name and asks
	 * the loader to fill it. Otherwise it adopts the registered map, reattaches both listeners,
	 * and when load is true merges the outgoing map into it via mergeFrom. Either way the name
	 * becomes current.
	 */
	private void switchToFile(String fileName, boolean load) {
		AudioCacheMap fromCache = getCacheFor(fileName);
		if (fromCache == null) {
			cache = new AudioCacheMap(getMaxCacheSize(), removalListener);
			cache.statusListener = statusListener;
			setCacheFor(fileName, cache);
			startLoader(fileName);
		}
		else {
			fromCache.removalListener = removalListener;
			fromCache.statusListener = statusListener;
			if (load && cache != null && fromCache != cache) {
				fromCache.mergeFrom(cache);
			}
			cache = fromCache;
		}
		currentFileName = fileName;
	}

	/**
	 * Saves under currentFileName. If that name is empty, startSaver ignores the request.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cache);
		}
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used both for a cancelled load and for a cancelled save. Receivers tell them apart only by
	 * FILENAME.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, for failures that have no file or text to
	 * report.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fileName, String message) {
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The FROM_URI extra receives the parameter named fileName, which download passes as the
	 * requested URI.
	 */
	private void broadcastAlreadyInCache(String fileName, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI", fileName);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both times come from System.currentTimeMillis. A change stamped in the same millisecond as the
	 * start of a save therefore counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastModifiedTime > lastSavedTime;
	}

	/**
	 * The builder is created once and reused. Each setContentText or setProgress call changes it,
	 * so a later build keeps the last progress bar unless that call overwrites it. The channel id
	 * "audio_cache" must match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
					.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Keeps the part after the last '/', falling back to '\\' only when there is no '/'. For
	 * example, "/data/a/b.mp3" gives "b.mp3", "x.mp3" is returned unchanged, and null gives "".
	 */
	private static String getFileNameFromPath(String filePath) {
		if (filePath == null) return "";

		int lastPathSepIndex = filePath.lastIndexOf('/');
		if (lastPathSepIndex < 0) lastPathSepIndex = filePath.lastIndexOf('\\');
		if (lastPathSepIndex >= 0) filePath = filePath.substring(lastPathSepIndex + 1);

		return filePath;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder built around this service.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A map left null or set to the EMPTY constant is replaced before the status listener is
		// attached, so onCreate always ends with a map holding statusListener.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getMaxCacheSize(), removalListener);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalredor.mp3btsfullalbum.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dalredor.mp3btsfullalbum.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dalredor.mp3btsfullalbum.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save recorded, so the first save for any name is not blocked.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalredor.mp3btsfullalbum.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dalredor.mp3btsfullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dalredor.mp3btsfullalbum.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dalredor.mp3btsfullalbum.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalredor.mp3btsfullalbum.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dalredor.mp3btsfullalbum.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dalredor.mp3btsfullalbum.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true makes the system call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// return true to call onRebind;
		return true;
	}

	/**
	 * Receivers are unregistered before saveIfChanged, so the final saver's result never reaches
	 * this instance. The listeners are then detached from the map, which may remain in the static
	 * caches, so the map stops calling back into the destroyed service. After cache is null, the
	 * public accessors return their empty defaults.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.removalListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.dalredor.mp3btsfullalbum.AudioCache.action.START")) {
			// Nothing to do.
		}
		else if (action.equals("com.dalredor.mp3btsfullalbum.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.dalredor.mp3btsfullalbum.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// completed save. Without it, the save always runs.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		}
		else if (action.equals("com.dalredor.mp3btsfullalbum.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			startLoader(fileName);
		}
		else if (action.equals("com.dalredor.mp3btsfullalbum.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.dalredor.mp3btsfullalbum.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dalredor.mp3btsfullalbum.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dalredor.mp3btsfullalbum.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalredor.mp3btsfullalbum.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.dalredor.mp3btsfullalbum.AudioCache.action.DELETE")) {
			// The name to delete comes from the FROM_URI extra, the same key that download uses.
			String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI");
			deleteCachedFile(fileName);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Saves the current map under the given name, even when that name differs from
	 * currentFileName.
	 */
	private void saveCache(String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * Drops a request for the name already loading. The loader is started as a plain service, and
	 * its LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast is handled by
	 * AudioCacheLoaderReceiver.
	 */
	final void startLoader(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(queuedFileName)) queuedFileName = "";
		}
	}

	private void addPendingUrl(String fromUri) {
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		pendingUrls.add(fromUri);
	}

	final boolean isPending(String fromUri) {
		return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}

	/**
	 * Applies downloader events to the current map. An event is handled when its
	 * AUDIO_CACHE_FILENAME tag, which is currentFileName at request time, still matches the
	 * current name, or when the current map's isDownloaded reports true for the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.AUDIO_CACHE_FILENAME");
			boolean isSameFile = fileName != null && fileName.equals(currentFileName);
			if ("com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					// Status goes to DOWNLOADING and the URL is recorded as pending, so a repeated
					// download call for it returns early.
					if (isSameFile || cache.isDownloaded(fromUrl)) {
						String toPath = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.TO_PATH");
						cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);
						addPendingUrl(fromUrl);
						broadcastDownloading(fromUrl, toPath);
					}
				}
			}
			if ("com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					// Marks the entry downloaded and fires the optional autoplay PendingIntent. If
					// that intent was cancelled, the exception is ignored.
					boolean wasPending = isSameFile || cache.isDownloaded(fromUrl);
					if (wasPending) {
						String toPath = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.TO_PATH");
						cache.setFlag(fromUrl, true);
						cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.dalredor.mp3btsfullalbum.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalredor.mp3btsfullalbum.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						// Computed before the URL leaves pendingUrls. Computing it afterwards
						// would make isPending false and skip the foregroundCount decrement.
						boolean wasForeground = isSameFile || isPending(fromUrl);
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUrl, toPath);
						if (wasForeground) {
							foregroundCount -= 1;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// When the download belongs to another cache name, the original extras are
					// forwarded to AudioCacheUpdater with KEY and PATH, so that name's stored map
					// records the file. If this receiver did not settle the URL above, it stays in
					// pendingUrls, and the updater's SAVED broadcast then does the decrement.
					if (!isSameFile) {
						String toPath = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.TO_PATH");
						if (fileName != null && fileName.length() > 0 && fromUrl != null && fromUrl.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent("com.dalredor.mp3btsfullalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.dalredor.mp3btsfullalbum.extra.AUDIO_CACHE_FILENAME", fileName);
							updaterIntent.putExtra("com.dalredor.mp3btsfullalbum.extra.KEY", fromUrl);
							updaterIntent.putExtra("com.dalredor.mp3btsfullalbum.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					// Shows the file name from TO_PATH and a determinate bar. Both byte counts are
					// cast to int for setProgress, and a missing extra gives 0.
					if (isSameFile || cache.isDownloaded(fromUrl)) {
						long progressBytes = intent.getLongExtra("com.dalredor.mp3btsfullalbum.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.dalredor.mp3btsfullalbum.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.TO_PATH");
						String displayName = (toPath != null) ? getFileNameFromPath(toPath) : "";
						Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					// A cancel only sets the status and settles the foreground count. No
					// DOWNLOADED broadcast is sent for it.
					boolean wasPending = isSameFile || cache.isDownloaded(fromUrl);
					if (wasPending) {
						cache.setStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);
						boolean wasForeground = isSameFile || isPending(fromUrl);
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if (wasForeground) {
							foregroundCount -= 1;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isSameFile || cache.isDownloaded(fromUrl)) {
						cache.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);
						// A non-empty message is forwarded with the URL as FILE. Otherwise the
						// generic error broadcast with an empty FILE is sent.
						String errorMessage = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.dalredor.mp3btsfullalbum.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.dalredor.mp3btsfullalbum.extra.FILE", fromUrl);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else {
							broadcastError();
						}
						// The URL is settled the same way as in the DOWNLOADED and CANCELLED
						// branches. The last request out saves any changes and removes the
						// foreground notification.
						if (isSameFile || isPending(fromUrl)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUrl);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							foregroundCount -= 1;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private void broadcastDownloading(String fileName, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI", fileName);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fileName, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI", fileName);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fileName, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI", fileName);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name string.
	 */
	private void broadcastStatusChange(String fileName, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.STATUS", status.name());
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The name must be non-null, because length() is called on it directly. Names flagged
	 * "notfound_" and the current name are skipped. Otherwise a loader starts with
	 * MERGE_AND_DELETE, and its results go to the deleteItem branches of AudioCacheLoaderReceiver.
	 * loadingFileName is left untouched.
	 */
	public final void startLoaderFromReceiver(String fileName) {
		if (fileName.length() > 0) {
			boolean fileNotFound = false;
			if (fileName.length() > 0) {
				SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (pref != null) {
					fileNotFound = pref.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!fileNotFound && !fileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME", fileName);
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Normal loads are accepted only while their name is still current, or still loading for the
	 * failure cases. Merge-and-delete loads fold another name's stored map into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalredor.mp3btsfullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean deleteItem = intent.getBooleanExtra("com.dalredor.mp3btsfullalbum.extra.MERGE_AND_DELETE", false);

					if (deleteItem) {
						boolean wasLoaded = false;
						// Requires a map registered under the loaded name. The current map is
						// merged into it, and the result becomes the current map and is registered
						// under currentFileName.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap fromCache = getCacheFor(fileName);
							if (fromCache != null) {
								if (fromCache != null) {
									fromCache.removalListener = removalListener;
									fromCache.statusListener = statusListener;
									if (fromCache != cache && cache != null) {
										fromCache.mergeFrom(cache);
									}
									cache = fromCache;
									setCacheFor(currentFileName, cache);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The file is deleted in the background, then the
								// name is flagged and unregistered, so the same data is never
								// merged twice.
								File file = getFileStreamPath(fileName);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result) {
											// The result is ignored
										}
									}).execute(filePath);
								}
								markFileNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0) {
									if (caches != null) {
										caches.remove(fileName);
									}
								}
								wasLoaded = true;
							}
						}
						if (wasLoaded) {
							// Stamping the time marks the merged map as unsaved, so the next
							// saveIfChanged writes it under the current name.
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else {
						// A load finishing for a name the service has already switched away from
						// is dropped. Otherwise switchToFile adopts the registered map, with load
						// set to true, so the map in use until now is merged into it.
						if (fileName != null && fileName.equals(currentFileName)) {
							switchToFile(fileName, true);
							if (fileName.equals(queuedFileName)) queuedFileName = "";
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.dalredor.mp3btsfullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.dalredor.mp3btsfullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME");
				boolean deleteItem = intent.getBooleanExtra("com.dalredor.mp3btsfullalbum.extra.MERGE_AND_DELETE", false);
				// For a merge load, a missing file is flagged so startLoaderFromReceiver will not
				// retry it. For a normal load it becomes a generic error.
				if (deleteItem) {
					markFileNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.dalredor.mp3btsfullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME");
				boolean deleteItem = intent.getBooleanExtra("com.dalredor.mp3btsfullalbum.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are ignored without a broadcast.
				if (!deleteItem && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Each of the three outcomes is matched against savingFileName, clears it, and then starts any
	 * queued load. Only SAVED moves lastSavedTime forward, so after a cancelled or failed save the
	 * changes still count as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalredor.mp3btsfullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Changes made while the saver ran are newer than this and stay unsaved.
					lastSavedTime = savingStartTime;
					broadcastSaved(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.dalredor.mp3btsfullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.dalredor.mp3btsfullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3btsfullalbum.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Results from AudioCacheUpdater for downloads made under another cache name. A URL still in
	 * pendingUrls is settled here, including the foregroundCount decrement. Otherwise SAVED only
	 * reports the download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalredor.mp3btsfullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.dalredor.mp3btsfullalbum.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalredor.mp3btsfullalbum.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.dalredor.mp3btsfullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.dalredor.mp3btsfullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * These four setters do nothing once onDestroy has cleared cache.
	 */
	public final void setCacheFlag(String fileName, boolean isDownloaded) {
		if (cache != null) {
			cache.setFlag(fileName, isDownloaded);
		}
	}

	public final void setCacheSize(String fileName, int size) {
		if (cache != null) {
			cache.setSize(fileName, size);
		}
	}

	public final void setCacheStatus(String fileName, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fileName, status);
		}
	}

	public final void setCacheSizeAndStatus(String fileName, int size, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setSizeAndStatus(fileName, size, status);
		}
	}

	/**
	 * The name must be non-null. Switching to the current name does nothing. The first switch,
	 * from an empty name, merges the map built so far into the target. A later switch registers
	 * and saves the outgoing map under its old name, then switches without merging. With cache
	 * null, the save is skipped.
	 */
	public final void changeFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName)) return;
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchToFile(fileName, true);
					return;
				}
				setCacheFor(currentFileName, cache);
				saveCache(currentFileName);
			}
			switchToFile(fileName, false);
		}
	}

	public final boolean downloadFile(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when its cached file exists on disk (status
	 * READY and ALREADY_IN_CACHE, no download), or when a download was started. Returns false for
	 * a null or empty URI, a null cache, or no network. An entry whose file is gone from disk is
	 * downloaded again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) return true;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isFileCached(fromUri)) {
				String path = cache.getFilePath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			if (NetworkUtils.isNetworkAvailable()) {
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				// The directory is created before the target path is built and stored on the
				// entry.
				File f = new File(cache.getDirectory());
				f.mkdirs();
				String path = cache.buildFilePath(fromUri);
				cache.setFilePath(fromUri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI", fromUri);
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.AUTOPLAY", autoplay);
				// Tags the request with the current cache name, so the receivers can tell whether
				// the result still belongs to the current map.
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.dalredor.mp3btsfullalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.OVERWRITE", false);
				ArrayList<String> mimes = new ArrayList<String>();
				mimes.add("text/html");
				intent.putStringArrayListExtra("com.dalredor.mp3btsfullalbum.extra.UNACCEPTABLE_MIME_TYPES", mimes);
				// Raises foregroundCount once per started request, matching the single decrement
				// made when that URL is settled. The URL is added to pendingUrls after the
				// downloader is started.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				addPendingUrl(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries get a cancel request. The outcome arrives as a
	 * FileDownloader CANCELLED broadcast.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheStatus status = cache.getStatus(fromUri);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.dalredor.mp3btsfullalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.FROM_URI", fromUri);
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.dalredor.mp3btsfullalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the network is available and the entry is cached, even when the path
	 * is empty or the background delete later fails. That result comes back through the callback
	 * as a DELETED or ERROR broadcast. A file already missing from disk just resets the entry to
	 * not downloaded and READY, without a broadcast.
	 */
	public final boolean deleteCachedFile(final String fileName) {
		if (cache != null && fileName != null && fileName.length() > 0) {
			boolean isOnline = NetworkUtils.isNetworkAvailable();
			if (isOnline) {
				if (cache.isFileCached(fileName)) {
					final String filePath = cache.getFilePath(fileName);
					if (filePath != null && filePath.length() > 0) {
						File file = new File(filePath);
						if (file.exists()) {
							// The task may finish after onDestroy has cleared the cache field.
							final AudioCacheMap fileCache = cache;
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										fileCache.setFlag(fileName, false);
										fileCache.setStatus(fileName, CacheItem.CacheStatus.READY);
										broadcastDeleted(fileName, filePath);
									}
									else {
										broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							}).execute(filePath);
						}
						else {
							cache.setFlag(fileName, false);
							cache.setStatus(fileName, CacheItem.CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With no map, a CacheItem.empty() is returned instead of null.
	 */
	public final CacheItem getCacheItem(String fileName) {
		if (cache != null) return cache.getCacheItem(fileName);
		return CacheItem.empty();
	}

	public final boolean isDownloaded(String fileName) {
		if (cache != null) return cache.isDownloaded(fileName);
		return false;
	}

	public final boolean isFileCached(String fileName) {
		if (cache != null) return cache.isFileCached(fileName);
		return false;
	}

	/**
	 * These path getters return "" when there is no map.
	 */
	public final String getFilePath(String fileName) {
		if (cache != null) return cache.getFilePath(fileName);
		return "";
	}

	public final String getCacheFolder(String fileName) {
		if (cache != null) return cache.getFolder(fileName);
		return "";
	}

	public final String getCacheDirectory() {
		if (cache != null) return cache.getDirectory();
		return "";
	}
}
