/*
 * Keeps an on-disk cache of downloaded assets keyed by source path, and stores it as a JSON
 * manifest so entries survive a restart. enqueueDownload creates a cache entry and its storage
 * file, puts a pending entry into a priority-sorted waiting queue and submits a loader to a
 * fixed-size thread pool. Each loader takes whatever is at the head of the queue when it runs,
 * streams the response body into the file and posts the result to a handler on the project's main
 * looper. There cacheEntryLoaded posts EventBus events, counts preload progress and schedules a
 * delayed manifest save. Where both locks are held, the map lock is always taken before the queue
 * lock.
 */
package com.braririx.iviewercore.managers

import android.os.Handler
import android.os.Message
import android.util.SparseArray
import com.braririx.iviewercore.element.GuiViewer
import com.braririx.iviewercore.util.ParamMap
import com.braririx.iviewercore.util.NumberParser
import com.braririx.iviewercore.util.URLHelpers
import com.braririx.iviewercore.event.EventBus
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import okhttp3.Request
import okio.Okio
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * threadCount sets both the core and the maximum size of the loader pool. aStoragePath is the root
 * folder; the per-kind subfolders are created under it.
 */
class AssetsCache(private val project: GuiViewer, aStoragePath: String, threadCount: Int) {
    /**
     * One cached asset as it is written to the manifest under the short JSON keys. status is
     * changed by loader threads and by lookups. filename is relative to the storage folder of
     * assetKind. flags holds ENTRY_* bits tested with and.
     */
    data class CacheEntry(
        @JsonProperty("S")
        var status: Int = LoadStatus_LOADING,
        @JsonProperty("P")
        val sourcePath: String,
        @JsonProperty("N")
        val filename: String? = null,
        @JsonProperty("K")
        val assetKind: Int,
        @JsonProperty("F")
        val flags: Int = 0,
        @JsonProperty("W")
        val width: Int = 0,
        @JsonProperty("H")
        val height: Int = 0
    )

    /**
     * Used by changeQueuePriorities. INCREASE and DECREASE step by one within
     * PRIORITY_LOW..PRIORITY_IMMEDIATE, while MINIMUM and MAXIMUM jump to those bounds.
     */
    enum class PriorityChange {
        INCREASE, DECREASE, MAXIMUM, MINIMUM
    }

    private inner class CacheEntryLoader : Runnable {
        /**
         * Null when the loader is created; run fills it from the queue head, so a loader is not
         * tied to the entry whose enqueue scheduled it.
         */
        internal var entry: PendingCacheEntry? = null

        override fun run() {
            try {
                if (entry == null) {
                    synchronized(waitingQueue) {
                        if (waitingQueue.isEmpty()) {
                            // The queue can be empty here after removeCachedDataWithSourcePath or
                            // tearDown removed items that already had a loader scheduled.
                            // Returning inside try skips sendResult, so nothing is reported.
                            return
                        }
                        entry = waitingQueue.removeAt(0)
                    }
                }

                entry?.let { download(it) }
            } catch (e: Exception) {
                entry?.entry?.status = LoadStatus_FAILED
            }
            sendResult()
        }

        /**
         * Runs on a pool thread and sets the entry's final status to LOADED or FAILED. The caller
         * reports that status to the main thread.
         */
        private fun download(pending: PendingCacheEntry) {
            // make the request to the given url
            val pair = URLHelpers.createRequest(project.httpClient, pending.downloadURL, pending.credentials)
            val client = pair.first
            val builder: Request.Builder = pair.second

            // add application specific headers
            pending.additionalHeaders?.forEach { (key, value) -> builder.header(key, value) }

            val response = client.newCall(builder.build()).execute()
            if (!response.isSuccessful) {
                // A non-2xx response leaves any existing file untouched. The response is closed so
                // its connection is released.
                pending.entry.status = LoadStatus_FAILED
                response.close()
                return
            }

            val file = getStorageFolderForAssetKind(pending.entry.assetKind)
            // Every entry that enqueueDownload creates has a filename, so the non-null assertion
            // holds for queued entries.
            val outgoing = File(file, pending.entry.filename!!)
            val body = response.body()
            val stream = body?.source()
            // If the body is null, nothing is written, yet the entry is still marked LOADED below.
            if (stream != null) {
                val fout = Okio.buffer(Okio.sink(outgoing))
                fout.writeAll(stream)
                fout.close()
            }

            pending.entry.status = LoadStatus_LOADED
        }

        /**
         * The message type tells the main thread whether to count this result as preload progress.
         * After tearDown the handler is null and the result is dropped.
         */
        private fun sendResult() {
            val pending = entry ?: return
            val handler = cacheHandler ?: return
            handler.sendMessage(
                handler.obtainMessage(
                    if (pending.preloadedAsset) MSG_PRELOAD_RESULT else MSG_LOAD_RESULT,
                    pending.entry
                )
            )
        }
    }

    /**
     * Queue item that pairs a cache entry with its download details. loadPriority and loadHint
     * change while it waits, so the queue must be re-sorted after they change.
     */
    private inner class PendingCacheEntry(
        val entry: CacheEntry,
        val downloadURL: String,
        cred: Map<String, String>?,
        val additionalHeaders: Map<String, String>?,
        var loadPriority: Int,
        var loadHint: Int
    ) : Comparable<PendingCacheEntry> {
        /**
         * With no explicit credentials, they are looked up for the download URL.
         */
        val credentials = cred ?: URLHelpers.credentialsFor(downloadURL)
        var preloadedAsset: Boolean = false

        /**
         * Sorts in descending priority. Example: for this=1 and other=3 the result is 3-1=2, so
         * the priority 3 item sorts first. Collections.sort is stable, so items with equal
         * priority keep their order.
         */
        override fun compareTo(other: PendingCacheEntry): Int {
            // higher priorities first
            return other.loadPriority - loadPriority
        }
    }

    /**
     * Runs on the project's main looper, so load results and manifest saves are handled on the
     * main thread. The cache is held weakly; once it is collected, messages are ignored.
     */
    class CacheMessageHandler(cache: AssetsCache, project: GuiViewer) : Handler(project.mainHandler.looper) {
        val assetsCache: WeakReference<AssetsCache> = WeakReference(cache)

        override fun handleMessage(msg: Message) {
            val cache = assetsCache.get()

            if (cache != null) {
                if (msg.what == MSG_LOAD_RESULT) {
                    cache.cacheEntryLoaded(msg.obj as CacheEntry, false)
                } else if (msg.what == MSG_PRELOAD_RESULT) {
                    cache.cacheEntryLoaded(msg.obj as CacheEntry, true)
                } else if (msg.what == MSG_SAVE_CACHE) {
                    cache.saveCacheManifest()
                }
            }
        }
    }

    /**
     * Source path to entry. Its monitor also guards storageFolders and the manifest write.
     */
    private val cache = HashMap<String, CacheEntry>(32)
    /**
     * Kept sorted by descending loadPriority; its own monitor guards every access.
     */
    private val waitingQueue = ArrayList<PendingCacheEntry>(32)
    private val cachePath = File(aStoragePath)

    private val loaderService: ThreadPoolExecutor

    /**
     * Reported as "storage" by getMonitorSummary.
     */
    private var currentSize: Long = 0

    /**
     * Set to null by tearDown, which turns sendResult and scheduleSaveCacheManifest into no-ops.
     */
    private var cacheHandler: Handler? = CacheMessageHandler(this, project)

    private var jsonMapper: ObjectMapper? = null
    private val loaderQueue = LinkedBlockingQueue<Runnable>()
    /**
     * Memo of the folder for each asset kind, filled by getStorageFolderForAssetKind.
     */
    private val storageFolders = SparseArray<File>(5)

    /**
     * Read from the project config key "showCacheLoad", with false as the default.
     */
    private val showPreloadProgress: Boolean = project.config.getBooleanOrDefault("showCacheLoad", false)
    private var totalPreloadingAssets: Int = 0
    private var preloadingDone: Int = 0
    /**
     * While true, enqueueDownload flags new downloads as preloads and counts them in
     * totalPreloadingAssets.
     */
    private var preloadingCacheFill: Boolean = false

    init {
        // mkdir creates only the last path segment, so the parent of aStoragePath must already
        // exist.
        if (!cachePath.exists()) {
            cachePath.mkdir()
        }

        loaderService = ThreadPoolExecutor(threadCount, threadCount, 10, TimeUnit.SECONDS, loaderQueue)

        // Reads the manifest synchronously on the thread that constructs the cache.
        loadCacheManifest()
    }

    /**
     * Inserts before the first item whose priority is less than or equal to the new one, so a
     * newcomer goes ahead of items with equal priority. Example: with priorities [3,2,1,1], a new
     * 1 lands at index 2. Exactly one loader is submitted for each insertion.
     */
    private fun addPendingEntryToWaitingQueue(newEntry: PendingCacheEntry) {
        synchronized(waitingQueue) {
            // insert entry with priority in line
            val index = newEntry.loadPriority
            val size = waitingQueue.size
            var i = 0
            while (i < size) {
                if (waitingQueue[i].loadPriority <= index)
                    break
                i++
            }

            // must be inserted at i
            waitingQueue.add(i, newEntry)
        }
        // schedule loading entry
        loaderService.execute(CacheEntryLoader())
    }

    /**
     * Called on the main thread. Temporary entries do not trigger a manifest save, because loading
     * drops them anyway.
     */
    private fun cacheEntryLoaded(entry: CacheEntry, preloadedAsset: Boolean) {
        if (0 == entry.flags and ENTRY_TEMPORARY) {
            scheduleSaveCacheManifest()
        }

        // The event name follows assetKind. Any kind without a name of its own, such as
        // ASSET_UNKNOWN, gets "assetLoaded".
        EventBus.post(
            when (entry.assetKind) {
                ASSET_IMAGE -> "imageLoaded"
                ASSET_VIDEO -> "videoLoaded"
                ASSET_SOUND -> "soundLoaded"
                ASSET_SCRIPT -> "scriptLoaded"
                ASSET_FONT -> "fontLoaded"
                else -> "assetLoaded"
            }, entry, null
        )

        if (preloadedAsset) {
            preloadingDone++
            if (showPreloadProgress) {
                EventBus.post(
                    "assetsPreloadProgress", this@AssetsCache,
                    ParamMap.of(
                        "Caching assets...", "message",
                        preloadingDone, "progress",
                        totalPreloadingAssets, "progressMax"
                    )
                )
            }

            // Fires when the number of finished preloads, failed ones included, reaches the number
            // counted by enqueueDownload.
            if (preloadingDone == totalPreloadingAssets) {
                EventBus.post("assetsEndPreload", project, null)
            }
        }
    }

    /**
     * A loadHint of 0 matches every queued item; otherwise only items with that hint change. The
     * queue is re-sorted afterwards so the head is again the highest priority.
     */
    private fun changeQueuePriorities(loadHint: Int, change: PriorityChange) {
        synchronized(waitingQueue) {
            for (pe in waitingQueue) {
                if (loadHint == 0 || pe.loadHint == loadHint) {
                    when (change) {
                        PriorityChange.INCREASE -> if (pe.loadPriority < PRIORITY_IMMEDIATE) pe.loadPriority++
                        PriorityChange.DECREASE -> if (pe.loadPriority > PRIORITY_LOW) pe.loadPriority--
                        PriorityChange.MINIMUM -> pe.loadPriority = PRIORITY_LOW
                        PriorityChange.MAXIMUM -> pe.loadPriority = PRIORITY_IMMEDIATE
                    }
                }
            }

            Collections.sort(waitingQueue)
        }
    }

    /**
     * Returns the file the download will be written to, or null if any step throws. A given
     * storageName is used as-is and no file is created for it. Otherwise createTempFile makes a
     * new unique empty file.
     */
    private fun createStorageFileForSourcePath(
        sourcePath: String,
        storageName: String?,
        suffix: String?,
        temporary: Boolean,
        assetKind: Int
    ): File? {
        try {
            val p = getStorageFolderForAssetKind(assetKind)
            if (storageName != null) {
                return File(p, storageName)
            }

            // Without a suffix, the one to use is taken from the source path after trimming
            // spaces, tabs and line breaks at both ends. "asset" is the fallback.
            var sfx = suffix
            if (sfx == null || sfx.isEmpty()) {
                // try to extract suffix from the sourcePath
                var start = 0
                var end = sourcePath.length
                var c: Char
                while (end > 0) {
                    c = sourcePath[end - 1]
                    if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                        break
                    }
                    end--
                }

                while (start < end) {
                    c = sourcePath[start]
                    if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                        break
                    }
                    start++
                }

                val tempname = if (start < end)
                    sourcePath.substring(start, end)
                else
                    ""

                sfx = NumberParser.sanitizeExtension(tempname)

                if (sfx == null || sfx.isEmpty())
                    sfx = "asset"
            }

            val prefix = if (temporary) "_uncached" else "_cached"
            // createTempFile puts generated digits between the prefix and ".sfx". Example: a
            // non-temporary file with suffix "png" gets a name that starts with "_cached" and ends
            // with ".png".
            return File.createTempFile(prefix, ".$sfx", p)
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Maps each known kind to its CacheManager subfolder, and any other kind (ASSET_UNKNOWN
     * included) to cachePath itself. It creates the folder on first use and memoizes it under the
     * map lock.
     */
    private fun getStorageFolderForAssetKind(assetKind: Int): File? {
        synchronized(cache) {
            var folder: File? = storageFolders.get(assetKind)
            if (folder == null) {
                val name = when (assetKind) {
                    ASSET_IMAGE -> CacheManager.imagesFolder
                    ASSET_SCRIPT -> CacheManager.jsFolder
                    ASSET_SOUND -> CacheManager.soundsFolder
                    ASSET_VIDEO -> CacheManager.videosFolder
                    ASSET_FONT -> CacheManager.fontsFolder
                    else -> null
                }

                folder = if (name == null) cachePath else File(cachePath, name)

                if (!folder.exists()) {
                    folder.mkdir()
                }

                storageFolders.put(assetKind, folder)
            }

            return folder
        }
    }

    /**
     * Any read or parse error is swallowed and the cache starts empty. Only LOADED or UNVERIFIED
     * entries without ENTRY_TEMPORARY are kept, and they keep their saved status.
     */
    private fun loadCacheManifest() {
        try {
            if (jsonMapper == null) {
                jsonMapper = ObjectMapper().apply { registerKotlinModule() }
            }

            val mapper = jsonMapper
            if (mapper != null) {
                val manifest = File(cachePath, MANIFEST_FILE)
                if (manifest.exists()) {
                    val map = mapper.readValue<Map<String, CacheEntry>>(manifest)
                    if (map != null) {
                        for ((key, value) in map) {
                            if (value.status == LoadStatus_LOADED || value.status == LoadStatus_UNVERIFIED) {
                                if (0 == value.flags and ENTRY_TEMPORARY) {
                                    cache[key] = value
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }

    }

    private fun setTotalPreloadingAssets(totalPreloadingAssets: Int) {
        this.totalPreloadingAssets = totalPreloadingAssets
    }

    /**
     * Registers an existing file as LOADED with flags 0. It never replaces an entry already
     * present for the path.
     */
    fun addCacheEntry(aSourcePath: String, aStoragePath: String, kind: Int) {
        synchronized(cache) {
            if (!cache.containsKey(aSourcePath)) {
                val entry = CacheEntry(LoadStatus_LOADED, aSourcePath, aStoragePath, kind)
                cache[aSourcePath] = entry
                scheduleSaveCacheManifest()
            }
        }
    }

    /**
     * Replaces any previous entry and its file, then writes the bytes to a new "_cached" file in
     * the root folder. The entry is registered only if the write succeeds.
     */
    fun cacheData(sourcePath: String, data: ByteArray) {
        removeCachedDataWithSourcePath(sourcePath)

        val file = createStorageFileForSourcePath(sourcePath, null, null, false, ASSET_UNKNOWN)
        if (file != null)
        // save requested file into cache
            try {
                val fio = FileOutputStream(file, false)
                if (data.isNotEmpty()) {
                    fio.write(data)
                }
                fio.close()

                addCacheEntry(sourcePath, file.name, ASSET_UNKNOWN)
            } catch (e: Exception) {
            }
    }

    /**
     * @return the cached file or null
     */
    fun cachedDataWithSourcePath(aSourcePath: String): File? {
        // A file is returned only when the entry is LOADED, or UNVERIFIED and its file exists, in
        // which case it is promoted to LOADED. An UNVERIFIED entry whose file is gone is dropped.
        synchronized(cache) {
            val entry = cache[aSourcePath] ?: return null

            if (entry.filename != null) {
                val storageFolder = getStorageFolderForAssetKind(entry.assetKind) ?: return null
                val outgoing = File(storageFolder, entry.filename)

                if (entry.status == LoadStatus_UNVERIFIED) {
                    if (!outgoing.exists()) {
                        cache.remove(aSourcePath)
                        return null
                    }
                    entry.status = LoadStatus_LOADED
                }

                if (entry.status == LoadStatus_LOADED) {
                    return outgoing
                }
            }

            // While the entry is still LOADING, a lookup raises its queued priority by one, up to
            // PRIORITY_IMMEDIATE, and still returns null.
            if (entry.status != LoadStatus_LOADING) {
                return null
            }

            synchronized(waitingQueue) {
                for (pe in waitingQueue) {
                    if (pe.entry === entry) {
                        // increase priority
                        if (pe.loadPriority < PRIORITY_IMMEDIATE) pe.loadPriority++
                        break
                    }
                }
            }

            return null
        }
    }

    fun endPreloadingCacheFill() {
        preloadingCacheFill = false
    }

    fun enqueueDownload(
        sourcePath: String,
        downloadURL: String,
        loadIfMissing: Boolean,
        uncached: Boolean,
        suffix: String?,
        storageName: String?,
        loadPriority: Int,
        loadHint: Int,
        assetKind: Int,
        credentials: Map<String, String>?,
        headers: Map<String, String>?
    ) {
        // Local file URLs are never downloaded.
        val url = URLHelpers.stringURLByNormalizingString(downloadURL)
        if (url.startsWith("file://"))
        // if this is a local file it's already available in the cache hopefully
            return

        synchronized(cache) {
            var entry: CacheEntry? = cache.get(sourcePath)
            if (entry != null) {
                // The existence check uses the folder of the passed assetKind. If the file is
                // missing, the entry is removed while the local variable keeps UNVERIFIED, so no
                // branch below matches and a new entry is made when loadIfMissing is set.
                if (entry.status == LoadStatus_UNVERIFIED) {
                    val outgoing = File(getStorageFolderForAssetKind(assetKind), entry.filename!!)
                    if (!outgoing.exists()) {
                        // invalid cached entry
                        cache.remove(sourcePath)
                    } else
                        entry.status = LoadStatus_LOADED
                }

                if (entry.status == LoadStatus_LOADED) {
                    // A LOADED entry is downloaded again only when uncached is requested and it
                    // lacks ENTRY_BUILTIN. The refetch reuses the same entry and file name.
                    if (!uncached || 0 != entry.flags and ENTRY_BUILTIN) {
                        return
                    }

                    // entry is cached but we want temporary entry this time around
                    entry.status = LoadStatus_LOADING

                    // schedule download
                    val pending = PendingCacheEntry(
                        entry, url, credentials, headers, loadPriority, loadHint
                    )
                    if (preloadingCacheFill) {
                        totalPreloadingAssets++
                        pending.preloadedAsset = true
                        if (totalPreloadingAssets == 1 && showPreloadProgress) {
                            EventBus.post(
                                "assetsStartPreload",
                                this@AssetsCache,
                                ParamMap.of("Caching Assets...", "message")
                            )
                        }
                    }

                    addPendingEntryToWaitingQueue(pending)
                    return
                } else if (entry.status == LoadStatus_FAILED) {
                    return
                } else if (entry.status == LoadStatus_LOADING) {
                    synchronized(waitingQueue) {
                        var hasUpdated = false
                        for (pe in waitingQueue) {
                            if (pe.entry === entry) {
                                if (loadHint != 0 && pe.loadHint != loadHint) {
                                    pe.loadHint = 0
                                }

                                if (pe.loadPriority != PRIORITY_IMMEDIATE) {
                                    if (pe.loadPriority < loadPriority) {
                                        pe.loadPriority = loadPriority
                                        hasUpdated = true
                                    } else if (pe.loadPriority == loadPriority) {
                                        pe.loadPriority = loadPriority + 1

                                        hasUpdated = true
                                    }
                                }
                                break
                            }
                        }

                        if (hasUpdated) {
                            Collections.sort(waitingQueue)
                        }
                    }
                    return
                }
            }

            // Creates the entry in LOADING state, with ENTRY_TEMPORARY when uncached, and saves
            // the manifest before the download starts.
            if (loadIfMissing) // file is not in the cache
            {
                try {
                    val file = createStorageFileForSourcePath(sourcePath, storageName, suffix, uncached, assetKind) ?: return

                    entry = CacheEntry(
                        LoadStatus_LOADING,
                        sourcePath,
                        file.name,
                        assetKind,
                        if (uncached) ENTRY_TEMPORARY else 0
                    )
                    cache[sourcePath] = entry

                    scheduleSaveCacheManifest()

                    // schedule download
                    val pending = PendingCacheEntry(entry, url, credentials, headers, loadPriority, loadHint)
                    if (preloadingCacheFill) {
                        totalPreloadingAssets++
                        pending.preloadedAsset = true
                        if (totalPreloadingAssets == 1 && showPreloadProgress) {
                            EventBus.post(
                                "assetsStartPreload", this@AssetsCache,
                                ParamMap.of("Caching Assets...", "message")
                            )
                        }
                    }

                    addPendingEntryToWaitingQueue(pending)
                } catch (e: Exception) {
                }
            }
        }
    }

    fun getCachePath(): String = cachePath.absolutePath

    /**
     * Throws if the entry has no filename.
     */
    fun getCachedEntryPath(entry: CacheEntry): String? {
        val storageFolder = getStorageFolderForAssetKind(entry.assetKind) ?: return null
        val f = File(storageFolder, entry.filename!!)
        return f.absolutePath
    }

    /**
     * Each item is "ok" unless it FAILED. "memory" is always 0.
     */
    fun getMonitorSummary(): ParamMap {
        synchronized(cache) {
            val items = ArrayList<Any>(cache.size)

            for ((_, value) in cache) {
                items.add(
                    ParamMap.of(
                        value.sourcePath, "name",
                        value.status != LoadStatus_FAILED, "ok"
                    )
                )
            }

            return ParamMap.of(
                items, "items",
                currentSize, "storage",
                0, "memory"
            )
        }
    }

    fun getTotalPreloadingAssets(): Int {
        return totalPreloadingAssets
    }

    /**
     * True for any entry present, including ones still loading or failed.
     */
    fun hasCachedDataWithSourcePath(aSourcePath: String): Boolean {
        synchronized(cache) {
            return cache.containsKey(aSourcePath)
        }
    }

    /**
     * Raises only the first queued item with this source path, by one up to PRIORITY_IMMEDIATE,
     * and re-sorts only if something changed.
     */
    fun increaseQueuePriority(sourcePath: String) {
        synchronized(waitingQueue) {
            var hasUpdated = false

            for (pe in waitingQueue) {
                if (pe.entry.sourcePath == sourcePath) {
                    // increase priority
                    if (pe.loadPriority < PRIORITY_IMMEDIATE) {
                        pe.loadPriority++
                        hasUpdated = true
                    }
                    break
                }
            }

            if (hasUpdated) {
                Collections.sort(waitingQueue)
            }
        }
    }

    /**
     * The first queued item for the path is dropped. Its loader still runs, but then it takes the
     * next item or finds the queue empty.
     */
    fun removeCachedDataWithSourcePath(aSourcePath: String) {
        synchronized(waitingQueue) {
            for (i in waitingQueue.indices) {
                val pending = waitingQueue[i]
                if (pending.entry.sourcePath == aSourcePath) {
                    waitingQueue.removeAt(i)
                    break
                }
            }
        }

        synchronized(cache) {
            val entry = cache.remove(aSourcePath)
            if (entry != null) {
                // Files named by an absolute path are not deleted; only files inside the storage
                // folder are.
                if (entry.filename != null && !entry.filename.startsWith(File.separator)) {
                    val storageFolder = getStorageFolderForAssetKind(entry.assetKind)
                    if (storageFolder != null) {
                        val file = File(storageFolder, entry.filename)
                        file.delete()
                    }
                }
                scheduleSaveCacheManifest()
            }
        }
    }

    /**
     * Writes the whole map as UTF-8 JSON, temporary entries included, which loadCacheManifest
     * filters out. Write errors are ignored.
     */
    fun saveCacheManifest() {
        synchronized(cache) {
            if (jsonMapper == null) {
                jsonMapper = ObjectMapper().apply { registerKotlinModule() }
            }

            val manifest = File(cachePath, MANIFEST_FILE)

            try {
                val json = NumberParser.toJson(cache, jsonMapper)
                val fio = FileOutputStream(manifest, false)
                fio.write(json.toByteArray(Charset.forName("utf-8")))
                fio.close()
            } catch (e: Exception) {
            }

        }

        // Cancels a pending delayed save, because this write already covers it.
        cacheHandler?.removeMessages(MSG_SAVE_CACHE)
    }

    /**
     * Debounced: at most one save message is pending, and it fires 10 seconds after the first
     * change that requested it.
     */
    fun scheduleSaveCacheManifest() {
        val handler = cacheHandler ?: return
        if (!handler.hasMessages(MSG_SAVE_CACHE)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_SAVE_CACHE), 10000)
        }
    }

    fun startPreloadingCacheFill() {
        preloadingCacheFill = true
    }

    /**
     * Empties both queues and interrupts running loaders with shutdownNow. Entries and files on
     * disk are left in place, and only the in-memory map is cleared.
     */
    fun tearDown() {
        synchronized(waitingQueue) {
            waitingQueue.clear()
        }
        loaderQueue.clear()
        loaderService.shutdownNow()

        synchronized(cache) {
            cache.clear()
        }

        cacheHandler = null
    }

    companion object {
        val ASSET_IMAGE = 0
        val ASSET_VIDEO = 1
        val ASSET_SOUND = 2
        val ASSET_SCRIPT = 3
        val ASSET_UNKNOWN = 4
        val ASSET_FONT = 5

        /**
         * Bit values combined in CacheEntry.flags.
         */
        val ENTRY_TEMPORARY = 1
        val ENTRY_BUILTIN = 2
        val ENTRY_ORIGINAL_SIZE = 4

        /**
         * Values of CacheEntry.status. UNVERIFIED is checked against the file's existence on first
         * use.
         */
        val LoadStatus_UNVERIFIED = 0
        val LoadStatus_LOADING = 1
        val LoadStatus_LOADED = 2
        val LoadStatus_FAILED = 3


        private const val CONNECTION_TIMEOUT = 30 * 1000       // 30s
        private const val SOCKET_TIMEOUT = 50 * 1000       // 50s

        /**
         * Name of the manifest inside cachePath.
         */
        val MANIFEST_FILE = "assets_v2.json"

        private val MSG_LOAD_RESULT = 1
        private val MSG_SAVE_CACHE = 2
        private val MSG_PRELOAD_RESULT = 3


        /**
         * Higher values load first; changes are clamped to PRIORITY_LOW..PRIORITY_IMMEDIATE.
         */
        val PRIORITY_LOW = 0
        val PRIORITY_NORMAL = 1
        val PRIORITY_HIGH = 2
        val PRIORITY_IMMEDIATE = 3
    }
}
