/*
 * Keeps the app's audio download cache: an in-memory AudioCacheMap for the current cache file, a
 * static registry of maps keyed by cache filename, and tracking of foreground downloads. Callers
 * reach it through the AudioCacheController methods on the binder or through start-command
 * actions. Loading, saving and downloading are handed by intent to the AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater services. Their replies come back as local
 * broadcasts to four inner receivers registered in onCreate, which update item status, release
 * download slots and re-broadcast AudioCache events. Every status change stamps lastActivityTime,
 * and a save runs when that stamp is newer than the start of the last confirmed save.
 */
package com.draranix.ipankfullalbum;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Name of the cache file behind currentCache. It stays empty until a switch sets it, and
	 * setCurrentFilename treats empty as having no file yet.
	 */
	private String currentFilename = "";
	/**
	 * savingFilename and loadingFilename start null and get "" in onCreate; only
	 * pendingLoadFilename takes the "" initializer here. Each of the first two holds the file
	 * whose save or load is in flight, so a duplicate request for that name is skipped and replies
	 * for other names are ignored. The saver replies start a load of pendingLoadFilename when it
	 * is non-empty.
	 */
	private String savingFilename, loadingFilename, pendingLoadFilename = "";
	/**
	 * Static, so it is shared by every instance and outlives the service. registerCache creates it
	 * lazily as a ConcurrentHashMap, which rejects null values, so registering null removes the
	 * entry instead.
	 */
	private static Map<String, AudioCacheMap> audioCaches;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * When non-null, receives every status change after broadcastStatusListener has sent the local
	 * broadcast.
	 */
	private AudioCacheController.StatusListener externalStatusListener;
	/**
	 * Wall-clock milliseconds of the latest status change, merge or load, compared against
	 * lastSaveTime by hasUnsavedChanges.
	 */
	private long lastActivityTime;
	private long lastSaveTime; // set to 0 initially
	/**
	 * Stamped when a save request goes out. markSaved copies it into lastSaveTime only after the
	 * matching SAVED reply arrives.
	 */
	private long saveStartTime;
	/**
	 * Counts startForegroundNotification calls not yet matched by finishDownload. It is raised
	 * before download's early returns, and each early return calls finishDownload.
	 */
	private int activeDownloadCount;
	/**
	 * Uris whose download request or DOWNLOADING report has not yet been answered. The field is
	 * null rather than empty, because removePendingDownload drops the set once it empties.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	/**
	 * Built once and then reused, so the notification made in download and each PROGRESS update
	 * share the same builder state, including the last progress values set.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Capacity argument for every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Every call uses the same notification id, so overlapping downloads share one ongoing
	 * notification while activeDownloadCount tracks how many still hold it.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Once this stamp is set, hasUnsavedChanges stays true until a SAVED reply arrives for a save
	 * that started after this moment.
	 */
	private void markActivity()
	{
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Asks AudioCacheUpdater to record a finished download in a cache file that is not the current
	 * one. Nothing happens unless all three strings are non-empty. The forwarded intent's extras,
	 * such as AUTOPLAY, are copied first, so the three puts below override any keys of the same
	 * name.
	 */
	private void requestSetDownloaded(final String audioCacheFilename, final String fromUri, final String toPath, final Intent forwardExtras)
	{
		if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
		{
			final Intent intent = new Intent("com.draranix.ipankfullalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (forwardExtras != null)
			{
				intent.putExtras(forwardExtras.getExtras());
			}
			intent.putExtra("com.draranix.ipankfullalbum.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
			intent.putExtra("com.draranix.ipankfullalbum.extra.KEY", fromUri);
			intent.putExtra("com.draranix.ipankfullalbum.extra.PATH", toPath);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Null or empty names are ignored. Replacing the map for the current name does not change
	 * currentCache, because only switchCache and mergeLoadedCache adopt registered maps.
	 */
	public static void registerCache(String audioCacheFilename, AudioCacheMap audioCache)
	{
		if (audioCacheFilename != null && audioCacheFilename.length() > 0)
		{
			if (AudioCacheService.audioCaches == null)
			{
				AudioCacheService.audioCaches = new ConcurrentHashMap<>();
			}
			if (audioCache != null)
			{
				AudioCacheService.audioCaches.put(audioCacheFilename, audioCache);
			}
			else
			{
				AudioCacheService.audioCaches.remove(audioCacheFilename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the first registration, or when nothing is
	 * registered under the name. switchCache relies on that null to decide whether to start a
	 * load.
	 */
	public static AudioCacheMap getCache(String audioCacheFilename)
	{
		if (audioCacheFilename != null && audioCacheFilename.length() > 0 && AudioCacheService.audioCaches != null)
		{
			return AudioCacheService.audioCaches.get(audioCacheFilename);
		}
		return null;
	}

	/**
	 * Sets the notfound_<name> flag in this service's private preferences. mergeAndDelete reads
	 * this flag and then skips starting a load for that name.
	 */
	private static void markNotFound(Context context, String audioCacheFilename)
	{
		if (audioCacheFilename != null && audioCacheFilename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putBoolean("notfound_" + audioCacheFilename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Does nothing while a save of the same filename is already in progress; the SAVED reply then
	 * saves again if anything changed since that save started. A save of a different file replaces
	 * savingFilename, so replies for the earlier save no longer match in AudioCacheSaverReceiver.
	 * The cache is registered first so the saver service can find it by name.
	 */
	private void startSaving(String audioCacheFilename, AudioCacheMap audioCache)
	{
		if (audioCacheFilename != null && audioCacheFilename.length() > 0 && audioCache != null &&
				!audioCacheFilename.equals(savingFilename))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(audioCacheFilename, audioCache);
			intent.putExtra("com.draranix.ipankfullalbum.extra.FILENAME", audioCacheFilename);
			savingFilename = audioCacheFilename;
			// markSaved later copies this start time, not the time of the reply. A status change
			// made while the saver is still writing therefore stays newer than lastSaveTime.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes audioCacheFilename the current cache. If nothing is registered under that name, a new
	 * map is registered at once and a load is started. The loader's LOADED reply then runs this
	 * again and picks up the filled map. With saveCurrent, entries of the outgoing map are moved
	 * into the one being switched to, in both cases.
	 */
	private void switchCache(String audioCacheFilename, boolean saveCurrent)
	{
		AudioCacheMap newCache = AudioCacheService.getCache(audioCacheFilename);
		if (newCache == null)
		{
			final AudioCacheMap outgoingCache = currentCache;
			currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);
			if (saveCurrent && outgoingCache != null)
			{
				currentCache.moveFrom(outgoingCache);
			}
			// Every map that becomes current needs this listener. Without it, its status changes
			// would neither be broadcast nor stamp activity for saving.
			currentCache.statusListener = broadcastStatusListener;
			// Registered before the load starts, so the LOADED reply's call to switchCache finds
			// this name and takes the else branch instead of starting a second load.
			AudioCacheService.registerCache(audioCacheFilename, currentCache);

			// start loading immediately
			loadCache(audioCacheFilename);
		}
		else
		{
			// A map registered elsewhere may carry other listeners or none. Pointing both at this
			// service makes its evictions and status changes broadcast from here.
			newCache.evictionListener = evictionListener;
			newCache.statusListener = broadcastStatusListener;
			// The identity check keeps a map from being moved into itself when the LOADED reply
			// finds the map that is already current.
			if (saveCurrent && currentCache != null && newCache != currentCache)
			{
				newCache.moveFrom(currentCache);
			}
			currentCache = newCache;
		}
		currentFilename = audioCacheFilename;
	}

	/**
	 * Folds a cache file loaded with MERGE_AND_DELETE into the current cache and retires that
	 * file. Returns false for a null or empty name, the current name, or a name with no registered
	 * map. Example: a is current and b is merged. b's map receives a's map through moveFrom,
	 * becomes currentCache and is registered as a. File b is then deleted in the background,
	 * flagged not found and unregistered.
	 */
	private boolean mergeLoadedCache(String audioCacheFilename)
	{
		if (audioCacheFilename != null && audioCacheFilename.length() > 0 && !audioCacheFilename.equals(currentFilename))
		{
			AudioCacheMap newCache = AudioCacheService.getCache(audioCacheFilename);
			if (newCache != null)
			{
				newCache.evictionListener = evictionListener;
				newCache.statusListener = broadcastStatusListener;
				if (newCache != currentCache && currentCache != null)
				{
					newCache.moveFrom(currentCache);
				}
				currentCache = newCache;
				// After this, getCache(currentFilename) and later saves use the merged map object.
				AudioCacheService.registerCache(currentFilename, currentCache);

				// clean up old cache (delete from disk).
				// Get the absolute path of the file
				File fileToDelete = getFileStreamPath(audioCacheFilename);
				// getFileStreamPath resolves the name inside the app's private files directory.
				// The deletion runs on FileDeleteTask, and its result is not acted on.
				String absolutePath = fileToDelete.getAbsolutePath();

				// Check if the file exists
				if (fileToDelete.exists())
				{
					// Perform the deletion operation here
					(new FileDeleteTask((boolean deleted) ->
					{
						// deletion complete
					})).execute(absolutePath);
				}

				// The not-found flag stops a later mergeAndDelete from loading the deleted file,
				// and unregistering drops the old name from the registry.
				AudioCacheService.markNotFound(this, audioCacheFilename);
				AudioCacheService.registerCache(audioCacheFilename, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts AudioCacheLoader with a plain startService, while saves use startForegroundService.
	 * The request is skipped for a null or empty name or while the same name is loading. The
	 * loader's replies clear loadingFilename again.
	 */
	final void loadCache(String audioCacheFilename)
	{
		if (audioCacheFilename != null && audioCacheFilename.length() > 0 && !audioCacheFilename.equals(loadingFilename))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.draranix.ipankfullalbum.extra.FILENAME", audioCacheFilename);
			loadingFilename = audioCacheFilename;
			startService(intent);
			// Starting a load that was queued as pendingLoadFilename satisfies it, so the saver
			// replies will not start it a second time.
			if (audioCacheFilename.equals(pendingLoadFilename))
			{
				pendingLoadFilename = "";
			}
		}
	}

	/**
	 * Writes the current map under the given name even when that name differs from
	 * currentFilename, which a SAVE_CACHE command can ask for.
	 */
	private void saveCache(String audioCacheFilename)
	{
		startSaving(audioCacheFilename, currentCache);
	}

	/**
	 * Always saves under currentFilename. After onDestroy has cleared currentCache, startSaving
	 * drops the request because the map is null.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentFilename, currentCache);
		}
	}

	/**
	 * Example: a save starts at 1200 while lastActivityTime is 1000. The SAVED reply sets
	 * lastSaveTime to 1200 and hasUnsavedChanges turns false. A status change at 1300, during that
	 * save, would keep it true.
	 */
	private void markSaved()
	{
		lastSaveTime = saveStartTime;
	}

	/**
	 * True when any status change came after the start of the last confirmed save. lastSaveTime is
	 * 0 until the first SAVED reply, so any recorded activity counts as unsaved.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Uses channel id audio_cache, which must match the channel created in onCreate for the
	 * notification to show on API 26 and later. setOnlyAlertOnce keeps progress updates from
	 * alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat
					.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * True only for a non-null uri in the current pending set. download uses this to avoid issuing
	 * a second request for the same uri.
	 */
	final boolean isPending(String uri)
	{
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}

	/**
	 * Dropping the set once it is empty keeps the rule that null means nothing is pending, which
	 * isPending and addPendingDownload both handle.
	 */
	private void removePendingDownload(String uri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty())
			{
				pendingDownloads = null;
			}
		}
	}

	private void addPendingDownload(String uri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Releases one foreground slot. The count is clamped at 0 because the receivers can call this
	 * more times than startForegroundNotification ran, for example for a download first seen
	 * through a DOWNLOADING broadcast. Example: two downloads give a count of 2. The first release
	 * leaves 1 and keeps the notification. The second reaches 0, saves if anything changed, and
	 * removes the notification.
	 */
	private void finishDownload()
	{
		activeDownloadCount--;
		if (activeDownloadCount <= 0)
		{
			activeDownloadCount = 0;

			// Save cache, since the file table has likely changed
			saveIfChanged();

			stopForeground(true);
		}
	}

	/**
	 * Takes the text after the last '/', or after the last '\\' when there is no '/'. Examples:
	 * "a/b/c.mp3" gives "c.mp3", "d\\x.mp3" gives "x.mp3", a name with no separator comes back
	 * unchanged, and null gives an empty string.
	 */
	private static String fileNameOf(String fileFullPath)
	{
		if (fileFullPath == null)
		{
			return "";
		}
		else
		{
			int lastSlash = fileFullPath.lastIndexOf('/');
			if (lastSlash < 0)
			{
				lastSlash = fileFullPath.lastIndexOf('\\');
			}
			if (lastSlash >= 0)
			{
				fileFullPath = fileFullPath.substring(lastSlash + 1);
			}
			return fileFullPath;
		}
	}
	/**
	 * The AudioCache broadcasts go through LocalBroadcastManager, so only receivers inside this
	 * app process see them, and each one carries CATEGORY_DEFAULT.
	 */
	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draranix.ipankfullalbum.extra.FROM_URI", fromUri);
		intent.putExtra("com.draranix.ipankfullalbum.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draranix.ipankfullalbum.extra.FROM_URI", fromUri);
		intent.putExtra("com.draranix.ipankfullalbum.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draranix.ipankfullalbum.extra.FROM_URI", fromUri);
		intent.putExtra("com.draranix.ipankfullalbum.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(final @NonNull String audioCacheFilename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draranix.ipankfullalbum.extra.FILENAME", audioCacheFilename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(final @NonNull String audioCacheFilename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draranix.ipankfullalbum.extra.FILENAME", audioCacheFilename);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends an ERROR broadcast with no message text. It is used for loader, saver and download
	 * failures that carry no text.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draranix.ipankfullalbum.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Puts the uri under FILE and the text under ERROR_MESSAGE. It is used when a cached file
	 * cannot be deleted.
	 */
	final void broadcastErrorMessage(final @NonNull String audioCacheUri, final @Nullable String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draranix.ipankfullalbum.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.draranix.ipankfullalbum.extra.FILE", audioCacheUri);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Declared before currentCache because Java runs field initializers in textual order, and the
	 * currentCache initializer passes this listener in. An evicted flag of true broadcasts
	 * DELETED; false broadcasts an unable-to-delete error that names the path.
	 */
	private AudioCacheMap.EvictionListener evictionListener = (cacheUri, filepath, evicted) ->
	{
		if (evicted)
		{
			broadcastDeleted(cacheUri, filepath);
		}
		else
		{
			broadcastErrorMessage(cacheUri, getString(R.string.unable_to_delete_file, filepath));
		}
	};

	/**
	 * Has no status listener until onCreate attaches broadcastStatusListener, which is declared
	 * below and is still null when this initializer runs.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);

	/**
	 * Stamping activity first means every item status change marks the cache as unsaved before any
	 * listener hears of it.
	 */
	private AudioCacheController.StatusListener broadcastStatusListener = (audioFile, newStatus) ->
	{
		markActivity();
		final Intent intent = new Intent();
		intent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draranix.ipankfullalbum.extra.STATUS", newStatus.name());
		intent.putExtra("com.draranix.ipankfullalbum.extra.FILE", audioFile);
		localBroadcastManager.sendBroadcast(intent);
		if (externalStatusListener != null)
		{
			externalStatusListener.onStatusChange(audioFile, newStatus);
		}
	};

	/**
	 * With a map present, there are three cases. The same name does nothing. With no name yet, the
	 * new cache takes over the existing entries through switchCache with true. Otherwise the
	 * outgoing cache is registered and saved under its old name, and the switch carries no
	 * entries. Example: a is current and b is set; a is saved, then b is looked up and, if
	 * unregistered, started empty and loaded. An empty name is ignored.
	 */
	@Override
	public void setCurrentFilename(String filenameIn)
	{
		if (filenameIn.length() > 0)
		{
			if (currentCache != null)
			{
				if (filenameIn.equals(currentFilename))
				{
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0)
				{
					switchCache(filenameIn, true);
					return;
				}
				// Registering keeps the outgoing map findable by name, both for the saver and for
				// a later switch back to it.
				AudioCacheService.registerCache(currentFilename, currentCache);
				saveCache(currentFilename);
			}
			switchCache(filenameIn, false);
		}
	}

	/**
	 * Only requests the load. The merge happens when the loader's LOADED reply, carrying
	 * MERGE_AND_DELETE, reaches mergeLoadedCache. Names flagged not found and the current name are
	 * skipped, and this load is not tracked in loadingFilename.
	 */
	@Override
	public void mergeAndDelete(String filenameIn)
	{
		if (filenameIn.length() > 0)
		{
			boolean shouldLoad = true;
			SharedPreferences prefs = this.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
			{
				shouldLoad = !prefs.getBoolean("notfound_" + filenameIn, false);
			}
			if (shouldLoad && !filenameIn.equals(currentFilename))
			{
				// Load that cache so it can be merged into the current one
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.draranix.ipankfullalbum.extra.FILENAME", filenameIn);
				intent.putExtra("com.draranix.ipankfullalbum.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * These accessors delegate to currentCache. Once onDestroy has cleared it, they fall back to
	 * an empty string, false or CacheItem.nullVal().
	 */
	@Override
	public String getCacheDirectory()
	{
		if (currentCache != null)
		{
			return currentCache.getCacheDirectory();
		}
		else
		{
			return "";
		}
	}
	@Override
	public boolean isCached(String uri)
	{
		if (currentCache != null)
		{
			return currentCache.isCached(uri);
		}
		else
		{
			return false;
		}
	}

	@Override
	public String getItemUri(String filePath)
	{
		if (currentCache != null)
		{
			return currentCache.getKeyFromPath(filePath);
		}
		else
		{
			return "";
		}
	}

	@Override
	public String getFilePath(String uri)
	{
		if (currentCache != null)
		{
			return currentCache.getCachedFilePath(uri);
		}
		else
		{
			return "";
		}
	}

	@Override
	public CacheItem getItem(String uri)
	{
		if (currentCache != null)
		{
			return currentCache.getItemIfExists(uri);
		}
		else
		{
			return CacheItem.nullVal();
		}
	}

	@Override
	public boolean hasItem(String uri)
	{
		if (currentCache != null)
		{
			return currentCache.hasItem(uri);
		}
		else
		{
			return false;
		}
	}

	@Override
	public void setItemStatus(String uri, CacheItem.CacheStatus status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(uri, status);
		}
	}

	@Override
	public void setItemFlag(String uri, boolean flag)
	{
		if (currentCache != null)
		{
			currentCache.setFlag(uri, flag);
		}
	}

	@Override
	public void setItemSize(String uri, int size)
	{
		if (currentCache != null)
		{
			currentCache.setSize(uri, size);
		}
	}

	@Override
	public void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status)
	{
		if (currentCache != null)
		{
			currentCache.setSizeAndStatus(uri, size, status);
		}
	}

	@Override
	public boolean downloadDefault(String uri)
	{
		return download(uri, false, false, null);
	}

	/**
	 * A uri already pending returns true without a second request. The foreground notification
	 * starts before validation, so a false return or an "already in cache" answer releases its
	 * foreground slot with finishDownload. The downloader is always told OVERWRITE=false; overwrite
	 * only bypasses the already-cached shortcut here.
	 */
	@Override
	public boolean download(String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayAction)
	{
		if (isPending(uri))
		{
			return true;
		}
		final NotificationCompat.Builder notifBuilder = getNotificationBuilder();
		final Notification notification = notifBuilder
				.setContentText("")
				.build();
		startForegroundNotification(notification);
		if (currentCache == null || uri == null || uri.length() <= 0)
		{
			finishDownload();
			return false;
		}
		if (!overwrite && currentCache.isCached(uri))
		{
			// Already cached
			final String filePath = currentCache.getCachedFilePath(uri);
			final File file = new File(filePath);
			// A cache entry whose file is gone falls through and is downloaded again.
			if (file.exists())
			{
				currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(uri, filePath);
				finishDownload();
				return true;
			}
			// else need to re-download it
		}
		// An offline request releases the slot and fails without touching the item's status.
		if (NetworkUtils.isConnected())
		{
			currentCache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

			final String cacheDirPath = currentCache.getCacheDirectory();
			File cacheDir = new File(cacheDirPath);
			cacheDir.mkdirs();
			// The suggested name is stored before getCachedFilePath is read for TO_PATH, so the
			// downloader writes to the path the map now records.
			final String suggestedFilename = currentCache.generateSuggestedFilename(uri);
			currentCache.setCachedFilename(uri, suggestedFilename);
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.draranix.ipankfullalbum.extra.FROM_URI", uri);
			intent.putExtra("com.draranix.ipankfullalbum.extra.TO_PATH", currentCache.getCachedFilePath(uri));
			intent.putExtra("com.draranix.ipankfullalbum.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.draranix.ipankfullalbum.extra.AUTOPLAY", autoplay);
			// The receivers compare this name with currentFilename to tell whether a reply belongs
			// to the cache still in use.
			intent.putExtra("com.draranix.ipankfullalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.draranix.ipankfullalbum.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayAction != null)
			{
				intent.putExtra("com.draranix.ipankfullalbum.extra.AUTOPLAY_INTENT", autoplayAction);
			}
			intent.putExtra("com.draranix.ipankfullalbum.extra.OVERWRITE", false);
			final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.draranix.ipankfullalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);
			// The uri is marked pending only after the request is sent. Its slot and pending entry
			// stay held until a DOWNLOADED, CANCELLED or ERROR reply releases them.
			addPendingDownload(uri);
			return true;
		}
		finishDownload();
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The slot and pending entry are
	 * released later, by the downloader's CANCELLED broadcast, not here.
	 */
	@Override
	public void cancelDownload(String uri)
	{
		if (currentCache == null || uri == null || uri.length() <= 0)
		{
			return;
		}
		final CacheItem.CacheStatus status = currentCache.getStatus(uri);
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
		{
			final Intent intent = new Intent("com.draranix.ipankfullalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.draranix.ipankfullalbum.extra.FROM_URI", uri);
			intent.putExtra("com.draranix.ipankfullalbum.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.draranix.ipankfullalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}

	/**
	 * Returns false when there is no map, the uri is empty, the device is offline or the uri is
	 * not cached. Otherwise it returns true, although the file deletion finishes later on
	 * FileDeleteTask. On success the flag is cleared, the status is set to READY and DELETED is
	 * broadcast; on failure an error names the path. A file that is already missing just resets
	 * flag and status with no broadcast. A cached uri with an empty path returns true and changes
	 * nothing.
	 */
	@Override
	public boolean deleteItem(final String uri)
	{
		if (currentCache == null || uri == null || uri.length() <= 0 || !NetworkUtils.isConnected())
		{
			return false;
		}
		if (currentCache.isCached(uri))
		{
			final String path = currentCache.getCachedFilePath(uri);
			if (path != null && path.length() > 0)
			{
				// Get the absolute path of the file
				final File fileToDelete = new File(path);

				// Check if the file exists
				if (fileToDelete.exists())
				{
					// Perform the deletion operation here
					(new FileDeleteTask((boolean deleted) ->
					{
						// deletion complete
						if (!deleted)
						{
							AudioCacheService.this.broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
						else
						{
							currentCache.setFlag(uri, false);
							currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
							broadcastDeleted(uri, path);
						}
					})).execute(path);
				}
				else
				{
					currentCache.setFlag(uri, false);
					currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		/* Binder that gives bound clients access to this
		 * AudioCacheService instance. */
		return new CacheServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set first, because the receivers registered below and every broadcast helper use this
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// NetworkUtils holds a static context, which is set here before download or deleteItem
		// call NetworkUtils.isConnected.
		NetworkUtils.context = getApplicationContext();

		notificationManager
				= (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channel for the download notification (API 26+)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final CharSequence audioManagerNotificationChannel
					= getString(R.string.audio_manager_notification_channel);
			// The id audio_cache matches getNotificationBuilder. Low importance, no lights, no
			// vibration, no badge and secret lock-screen visibility keep the ongoing download
			// notification quiet.
			final NotificationChannel channel
					= new NotificationChannel("audio_cache", audioManagerNotificationChannel, NotificationManager.IMPORTANCE_LOW);

			// Configure the notification channel.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (currentCache == null || currentCache == AudioCacheMap.NULL_VALUE)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);
		}
		currentCache.statusListener = broadcastStatusListener;

		// Each receiver is registered only when this service does not already hold it. onDestroy
		// unregisters all four and sets them to null.
		if (downloaderReceiver == null)
		{
			final IntentFilter downloaderIntentFilter = new IntentFilter("com.draranix.ipankfullalbum.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.draranix.ipankfullalbum.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.draranix.ipankfullalbum.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.draranix.ipankfullalbum.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.draranix.ipankfullalbum.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}

		if (saverReceiver == null)
		{
			final IntentFilter saverIntentFilter = new IntentFilter("com.draranix.ipankfullalbum.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.draranix.ipankfullalbum.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.draranix.ipankfullalbum.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
			// startSaving and loadCache compare incoming names against these fields. An empty
			// value matches no request, because empty names are rejected before that comparison.
			savingFilename = "";
		}

		if (loaderReceiver == null)
		{
			final IntentFilter loaderIntentFilter = new IntentFilter("com.draranix.ipankfullalbum.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.draranix.ipankfullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.draranix.ipankfullalbum.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.draranix.ipankfullalbum.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
			loadingFilename = "";
		}

		if (updaterReceiver == null)
		{
			final IntentFilter updaterIntentFilter = new IntentFilter("com.draranix.ipankfullalbum.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.draranix.ipankfullalbum.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.draranix.ipankfullalbum.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded into a cache file that is not
	 * current. SAVED fires the autoplay PendingIntent when asked and always broadcasts DOWNLOADED.
	 * The slot is released only while the uri is still pending, which holds when the current map
	 * lacked the item at download time.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.draranix.ipankfullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.draranix.ipankfullalbum.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					final String toPath = intent.getStringExtra("com.draranix.ipankfullalbum.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.draranix.ipankfullalbum.extra.AUTOPLAY", false);
					if (autoplay)
					{
						final PendingIntent autoplayAction = intent.getParcelableExtra("com.draranix.ipankfullalbum.extra.AUTOPLAY_INTENT");
						if (autoplayAction != null)
						{
							try
							{
								// A cancelled PendingIntent is ignored, and the rest of the reply
								// is still processed.
								autoplayAction.send();
							}
							catch (PendingIntent.CanceledException ce) {}
						}
					}

					// Check to see if it's expected
					if (isPending(fromUri))
					{
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						finishDownload();
					}
					else
					{
						// Not pending here, so just broadcast
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.draranix.ipankfullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.draranix.ipankfullalbum.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					removePendingDownload(fromUri);
					finishDownload();
				}
			}
			else if ("com.draranix.ipankfullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.draranix.ipankfullalbum.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					removePendingDownload(fromUri);
					finishDownload();
				}
			}
		}
	}

	/**
	 * isCurrent is true when the reply names the current cache file. Replies for other files still
	 * update the current map when it holds the same uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = ((audioCacheFilename != null) && audioCacheFilename.equals(currentFilename));
			if ("com.draranix.ipankfullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// A uri reported as DOWNLOADING becomes pending even if download never ran for
					// it here. The foreground count is not raised in that case, and
					// finishDownload's clamp absorbs the later release.
					if (isCurrent || currentCache.hasItem(fromUri))
					{
						final String toPath = intent.getStringExtra("com.draranix.ipankfullalbum.extra.TO_PATH");
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						addPendingDownload(fromUri);
						final Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.draranix.ipankfullalbum.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.draranix.ipankfullalbum.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.draranix.ipankfullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || currentCache.hasItem(fromUri))
					{
						final String toPath = intent.getStringExtra("com.draranix.ipankfullalbum.extra.TO_PATH");
						currentCache.setFlag(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.draranix.ipankfullalbum.extra.AUTOPLAY", false);
						if (autoplay)
						{
							final PendingIntent autoplayAction = intent.getParcelableExtra("com.draranix.ipankfullalbum.extra.AUTOPLAY_INTENT");
							if (autoplayAction != null)
							{
								try
								{
									autoplayAction.send();
								}
								catch (PendingIntent.CanceledException ce) {}
							}
						}

						// Pending is read before removal, so the slot is released once: either the
						// reply is for the current file, or this service was waiting on the uri.
						final boolean clearPending = isPending(fromUri);
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (isCurrent || clearPending)
						{
							finishDownload();
						}
					}
					// Example: the reply names cache b while a is current. If a holds the item, it
					// was updated and released above. b still gets the download recorded through
					// AudioCacheUpdater, and since the pending entry is already gone, that reply
					// only broadcasts DOWNLOADED again.
					if (!isCurrent)
					{
						// Let AudioCacheUpdater record the download in the cache it belongs to
						final String toPath = intent.getStringExtra("com.draranix.ipankfullalbum.extra.TO_PATH");
						requestSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
					}
				}
			}
			else if ("com.draranix.ipankfullalbum.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || currentCache.hasItem(fromUri))
					{
						// The int casts keep only the low 32 bits, so byte counts past
						// Integer.MAX_VALUE wrap. Notifying with the startForeground id updates
						// the ongoing notification in place.
						final long progress = intent.getLongExtra("com.draranix.ipankfullalbum.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra("com.draranix.ipankfullalbum.extra.TOTAL_BYTES", 0);

						final String filename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.TO_PATH");
						final String shortName = ((filename != null) ? AudioCacheService.fileNameOf(filename) : "");

						final Notification notification = getNotificationBuilder()
								.setContentText(shortName)
								.setProgress((int)total, (int)progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.draranix.ipankfullalbum.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					// The status changes only when the map holds the item. The slot is released
					// separately, when the reply is for the current file or the uri was pending.
					if (isCurrent || currentCache.hasItem(fromUri))
					{
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					}
					if (isCurrent || isPending(fromUri))
					{
						removePendingDownload(fromUri);
						finishDownload();
					}
				}
			}
			else if ("com.draranix.ipankfullalbum.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || currentCache.hasItem(fromUri))
					{
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
						// This ERROR broadcast puts the downloader's message under FILE, whereas
						// broadcastErrorMessage uses FILE for the uri.
						final String errorMessage = intent.getStringExtra("com.draranix.ipankfullalbum.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.draranix.ipankfullalbum.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}
					}
					if (isCurrent || isPending(fromUri))
					{
						removePendingDownload(fromUri);
						finishDownload();
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.draranix.ipankfullalbum.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String audioCacheFilename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.length() > 0)
				{
					final boolean mergeAndDelete = intent.getBooleanExtra("com.draranix.ipankfullalbum.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// Marking activity after a merge makes the merged cache count as unsaved,
						// so the next saveIfChanged writes it under the current name.
						if (mergeLoadedCache(audioCacheFilename))
						{
							markActivity();
							broadcastLoaded(audioCacheFilename);
						}
					}
					else
					{
						// A LOADED reply for a name that is no longer current is dropped, and
						// loadingFilename keeps that name.
						if (audioCacheFilename.equals(currentFilename))
						{
							// The name is registered by now, so switchCache adopts the registered
							// map. Passing true moves entries gathered during the load into it
							// when it is a different object.
							switchCache(audioCacheFilename, true);
							if (audioCacheFilename.equals(pendingLoadFilename))
							{
								pendingLoadFilename = "";
							}
							markActivity();
							broadcastLoaded(audioCacheFilename);
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.draranix.ipankfullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String audioCacheFilename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename))
				{
					broadcastCancelled(audioCacheFilename);
					loadingFilename = "";
				}
			}
			else if ("com.draranix.ipankfullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String audioCacheFilename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.draranix.ipankfullalbum.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge is remembered, so later mergeAndDelete calls for
				// it skip the load. No error is broadcast.
				if (mergeAndDelete)
				{
					AudioCacheService.markNotFound(AudioCacheService.this, audioCacheFilename);
				}
				else
				{
					if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.draranix.ipankfullalbum.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String audioCacheFilename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.draranix.ipankfullalbum.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are ignored entirely.
				if (!mergeAndDelete)
				{
					if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Each reply for the save in flight clears savingFilename and then starts any pending load.
	 * Only SAVED marks the save as done, so after CANCELLED or ERROR the changes stay unsaved
	 * until the next save request.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.draranix.ipankfullalbum.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String audioCacheFilename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.equals(savingFilename))
				{
					markSaved();
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.draranix.ipankfullalbum.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.draranix.ipankfullalbum.extra.FILENAME", audioCacheFilename);
					localBroadcastManager.sendBroadcast(savedIntent);
					// Cleared before saveIfChanged because startSaving refuses a name equal to
					// savingFilename and would otherwise skip the follow-up save.
					savingFilename = "";
					saveIfChanged();

					// now kick off pending load
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.draranix.ipankfullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String audioCacheFilename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.equals(savingFilename))
				{
					broadcastCancelled(audioCacheFilename);
					savingFilename = "";

					// now kick off pending load
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.draranix.ipankfullalbum.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String audioCacheFilename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";

					// now kick off pending load
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Receivers are removed first, so the save that saveIfChanged sends below gets a reply this
	 * instance never receives; savingFilename is reset so that save is not blocked. Listeners are
	 * detached because the map can stay in the static registry after the service is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.evictionListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given, and an empty
	 * result is dropped by startSaving or loadCache. START_NOT_STICKY means the system does not
	 * recreate the service after killing it unless start requests are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.draranix.ipankfullalbum.AudioCache.action.START"))
		{
			// nothing to do, starting the service is enough
		}
		else if (action.equals("com.draranix.ipankfullalbum.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.draranix.ipankfullalbum.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped when no status change came after the start
			// of the last confirmed save.
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(filename);
			}
			// else not changed, no need to save
		}
		else if (action.equals("com.draranix.ipankfullalbum.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.draranix.ipankfullalbum.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			// Its LOADED reply is applied only if this name is still current by the time the reply
			// arrives.
			loadCache(filename);
		}
		else if (action.equals("com.draranix.ipankfullalbum.AudioCache.action.SET_ITEM"))
		{
			// not handled
		}
		else if (action.equals("com.draranix.ipankfullalbum.AudioCache.action.DOWNLOAD"))
		{
			download(intent.getStringExtra("com.draranix.ipankfullalbum.extra.FROM_URI"), intent.getBooleanExtra("com.draranix.ipankfullalbum.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.draranix.ipankfullalbum.extra.AUTOPLAY", false), intent.getParcelableExtra("com.draranix.ipankfullalbum.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.draranix.ipankfullalbum.AudioCache.action.DELETE"))
		{
			deleteItem(intent.getStringExtra("com.draranix.ipankfullalbum.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind instead of onBind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
}
