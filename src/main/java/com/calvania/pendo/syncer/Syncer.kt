/*
 * Keeps notes, media records and media data files in step between the local LaDB database and the
 * private cloud database reached through DroidNubeKit, called CK here. A single CK record of type
 * Meta lists every known record info with an update time and a deleted flag. sync reads that list
 * into ckRecordInfoUpdates and deletes locally whatever it marks deleted. It then compares update
 * times to the whole second to pick the newer side, pulls newer CK records in batches of 30 and
 * pushes newer local ones. Each push, whether from sync or from a single local upsert or delete,
 * sets its meta map entries first. The Meta record is rewritten only after the note, media and
 * data writes all report success.
 */
package com.calvania.pendo.syncer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair

import com.google.common.collect.Lists
import com.google.gson.JsonParser
import com.calvania.pendo.MainActivity
import com.calvania.pendo.components.TaskCounter
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Data
import com.calvania.pendo.model.Media
import com.calvania.pendo.model.Meta
import com.calvania.pendo.model.Note
import com.calvania.pendo.syncer.Record.deleteLocalRecord
import com.calvania.pendo.syncer.Record.makeName
import com.calvania.pendo.syncer.Record.makeRecordInfo
import com.calvania.pendo.syncer.Record.parseName
import com.calvania.pendo.utils.BaseUtil
import com.calvania.pendo.utils.BaseUtil.Callback
import com.calvania.pendo.utils.BaseUtil.TypedCallback
import com.calvania.pendo.utils.BaseUtil.convertUpdateFromSecs
import com.calvania.pendo.utils.DownloadFileAsyncTask
import com.calvania.pendo.utils.ImageUtil

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

import net.moddity.droidnubekit.DroidNubeKit
import net.moddity.droidnubekit.DroidNubeKitConstants.kDatabaseType
import net.moddity.droidnubekit.objects.DNKObject
import net.moddity.droidnubekit.requests.DNKCallback
import net.moddity.droidnubekit.requests.DNKRecordQueryRequest
import net.moddity.droidnubekit.responsemodels.DNKAssetField
import net.moddity.droidnubekit.utils.DNKOperationType

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Retrofit

/**
 * Singleton holding the shared sync state: the cached CK meta record and the map of CK record
 * infos. A full sync and single-record pushes both use that state, so work started from different
 * places ends up in the same meta record.
 */
object Syncer {
    private var TAG = "Syncer"
    /**
     * Debug logging under TAG, used for the step trace and for each fetched or written item.
     */
    fun pr(msg: String) {
        Log.d(TAG, msg)
    }

    /**
     * Record type queried at the start of sync to find the meta record listing every synced
     * record.
     */
    private var META_RECORD_TYPE = "Meta"
    /**
     * Record name given to a Meta object that updateCKMeta creates when sync found no meta record
     * in CK.
     */
    private var META_RECORD_NAME = "meta"
    // Local to CK scales image geometry down by half, CK to Local scales it back up.
    private var LOCAL_TO_CK_IMAGE_SCALE_FACTOR = 0.5
    /**
     * Main-thread handler; sync posts syncCallback results through it because the CK and timer
     * callbacks that finish a sync may run on other threads.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Tags each entry in consolidateRecords with the side whose update time won, LOCAL or CK;
     * fetchNonLocalRecordsAndWrite only fetches the CK-tagged ones.
     */
    enum class SyncProvider(internal var value: String) {
        LOCAL("local"), CK("ck")
    }

    // local copy will update with lastest CK cpy
    private var existingCKMetaRecord: Meta? = null
    /**
     * Maps each record info to (update in ms, deleted flag), as listed in the CK meta record. Both
     * sync, from timer threads too, and single-record pushes write into it, hence a concurrent map.
     */
    private val ckRecordInfoUpdates = ConcurrentHashMap<String, Pair<Long, Boolean>>()
    /**
     * Runs the whole sync: collect local update times, read the CK meta list, delete locally what
     * CK marks deleted, decide per record which side is newer, fetch newer CK records, then push
     * newer local ones. syncCallback is told the outcome once fetching finishes; the push in step
     * 6 runs afterwards and its result is not reported to syncCallback.
     */
    fun sync(context: Context, laDB: LaDB, syncCallback: MainActivity.SyncCallback) {
        // Without a CK login nothing runs and syncCallback is never called.
        if (!DroidNubeKit.isLoggedIn()) {
            return
        }
        pr("Step 1 downloadRecordListFromProviders")
        // Record info to local update time. A note gives one key; a media gives two: its record
        // with update, and its data record (last flag true) with dataUpdate, so geometry and image
        // bytes sync separately.
        val localRecordInfoUpdates = HashMap<String, Long>()
        laDB.selectNotes().forEach {
            localRecordInfoUpdates.put(makeRecordInfo(it.id, null, false), it.update)
        }
        laDB.selectMedias().forEach {
            localRecordInfoUpdates.put(
                makeRecordInfo(it.noteID, it.id, false), it.update)
            localRecordInfoUpdates.put(makeRecordInfo(it.noteID, it.id, true), it.dataUpdate)
        }
        // Cleared so entries from an earlier sync cannot survive; the map is refilled below from
        // the meta record just fetched.
        ckRecordInfoUpdates.clear()
        val ckDeletedRecordInfos = HashSet<String>()
        // Fetches every Meta record from the private database; only the first one returned is used
        // below.
        DroidNubeKit.fetchRecordsByQuery(DNKRecordQueryRequest.queryWithRecordType(META_RECORD_TYPE),
            kDatabaseType.kPrivateDatabase, object : DNKCallback<List<Meta>> {
                override fun success(records: List<Meta>?) {
                    synchronized(this) {
                        var ckRecordInfos: List<String> = listOf()
                        // With no meta record in CK the list stays empty, so every local record
                        // counts as new and will be pushed in step 6.
                        if (!records.isNullOrEmpty()) {
                            // only the first CK meta record is used
                            existingCKMetaRecord = records.get(0)
                            ckRecordInfos = existingCKMetaRecord!!.parseMeta()
                        }
                        // Entries that parseName cannot read are skipped and left out of both
                        // maps.
                        ckRecordInfos.forEach {
                            val parse = parseName(it)
                            if (parse != null) {
                                // The third field is the deleted flag. Deleted entries also go
                                // into ckDeletedRecordInfos; ckRecordInfoUpdates keeps them as
                                // marks, so a rewritten meta record still lists them.
                                if (parse.third) {
                                    ckDeletedRecordInfos.add(parse.first)
                                }
                                ckRecordInfoUpdates.put(parse.first, Pair(parse.second, parse.third))
                            }
                        }

                        pr("Step 2 deleteMarkedRecordsOnLocal")
                        // Must run before consolidation, because it removes the deleted keys from
                        // localRecordInfoUpdates, which keeps them from being compared or pushed
                        // back to CK.
                        deleteMarkedRecordsOnLocal(laDB, localRecordInfoUpdates, ckDeletedRecordInfos)
                        pr("Step 3 consolidateRecordInfos")
                        // first is the per-record winner map, second is whether any record needs
                        // fetching from CK.
                        val consolidatedRecordInfos = consolidateRecords(localRecordInfoUpdates)
                        val consolidatedRecordInfoToProviders = consolidatedRecordInfos.first
                        val needsToFetchNonLocalRecords = consolidatedRecordInfos.second
                        pr("Step 4 & 5 fetchNonLocalRecordsAndWrite")
                        // The Boolean passed to the success callback is ignored here; any success
                        // moves on to step 6.
                        fetchNonLocalRecordsAndWrite(context, laDB, needsToFetchNonLocalRecords, consolidatedRecordInfoToProviders,
                            object : DNKCallback<Boolean> {
                                override fun success(aBoolean: Boolean) {
                                    pr("Step 6 propogateLocalObjsToProviders")
                                    // Uses the same local map as consolidation. Records that CK
                                    // marks deleted, or where CK is as new or newer to the second,
                                    // are skipped, so only records where local won get written.
                                    propogateLocalObjsToCK(laDB, localRecordInfoUpdates, false)
                                    // Reported as soon as the push is started; CK writes and the
                                    // meta update finish later on their own.
                                    handler.post(Runnable { syncCallback.success() })
                                }

                                // Reached when the batch that finishes last reports failure; step
                                // 6 is then skipped and syncCallback gets the exception.
                                override fun failure(exception: Throwable) {
                                    pr("!!! fetchNonLocalRecords shouldn't fail")
                                    handler.post(Runnable { syncCallback.failure(exception) })
                                }
                            })
                    }
                }

                // Failing to read the meta list ends the sync before any local delete, fetch or
                // push.
                override fun failure(exception: Throwable) {
                    pr("ck error downloading");
                    handler.post(Runnable { syncCallback.failure(exception) })
                }

            })


    }

    /**
     * Deletes local records whose keys CK lists as deleted. It also removes them from
     * localRecordInfoUpdates, and from then on that map is what consolidation and the push see. A
     * key CK marks deleted but that does not exist locally is ignored.
     */
    fun deleteMarkedRecordsOnLocal(
        laDB: LaDB, localRecordInfoUpdates: MutableMap<String, Long>, ckDeletedRecordInfos: MutableSet<String>) {
        // Nothing to match when either side is empty; the set is then left as it is.
        if (ckDeletedRecordInfos.isEmpty() || localRecordInfoUpdates.isEmpty()) {
            return
        }
        ckDeletedRecordInfos.forEach {
            if (localRecordInfoUpdates.containsKey(it)) {
                pr("Sync to delete on Local:" + it)
                // Record.deleteLocalRecord works out from the record info whether a note, media or
                // data entry is removed.
                deleteLocalRecord(laDB, it)
                localRecordInfoUpdates.remove(it)
            }
        }
        // Empties the caller's set once every key in it has been looked at.
        ckDeletedRecordInfos.clear()
    }

    /**
     * Merges both sides into one map of record info to (update time, winning provider). Every
     * local entry goes in first as LOCAL, and a CK entry replaces it only when it is strictly
     * newer. The Boolean result is true when at least one entry ended up as CK.
     */
    fun consolidateRecords(
        localRecordInfoUpdates: Map<String, Long>): Pair<Map<String, Pair<Long, SyncProvider>>, Boolean> {
        val consolidatedRecordInfoToProviders =
            hashMapOf<String, Pair<Long, SyncProvider>>()
        var needsToFetchNonLocalRecords = false
        // Seeds the map with every local record as LOCAL, so a record known only locally stays
        // LOCAL.
        localRecordInfoUpdates.entries.forEach { (recordInfo, localUpdate) ->
            consolidatedRecordInfoToProviders.put(recordInfo, Pair(localUpdate, SyncProvider.LOCAL))
        }
        // Reads the shared map filled by sync from the meta record.
        ckRecordInfoUpdates.forEach { (recordInfo, cloudUpdateRecord) ->
            val ckUpdate = cloudUpdateRecord.first
            val ckDelete = cloudUpdateRecord.second
            // Deleted CK entries never win; local copies of them were already removed in step 2.
            if (ckDelete) {
                return@forEach
            }
            var localUpdateProvider = consolidatedRecordInfoToProviders.get(recordInfo)
            // Times are compared in whole seconds, so sub-second differences do not count.
            // Example: CK 5_999 vs local 5_001 gives 5 vs 5, so LOCAL stays; CK 6_000 vs local
            // 5_999 gives 6 > 5, so CK wins. A record missing locally always goes to CK.
            if (localUpdateProvider == null || ckUpdate / 1000 > localUpdateProvider.first / 1000) {
                needsToFetchNonLocalRecords = true
                consolidatedRecordInfoToProviders.put(recordInfo, Pair(ckUpdate, SyncProvider.CK))
            }
        }
        // The map includes the LOCAL entries too; callers filter by provider.
        return Pair(consolidatedRecordInfoToProviders, needsToFetchNonLocalRecords)
    }

    /**
     * Fetches every CK-tagged record and writes it into laDB, reporting on callback once all
     * batches are done. When nothing needs fetching it reports success(false) right away and makes
     * no CK call.
     */
    fun fetchNonLocalRecordsAndWrite(
        context: Context,
        laDB: LaDB,
        needsToFetchNonLocalRecords: Boolean,
        consolidatedRecordInfoToProviders: Map<String, Pair<Long, SyncProvider>>,
        callback: DNKCallback<Boolean>) {
        if (!needsToFetchNonLocalRecords) {
            callback.success(false)
            return
        }
        val ckRecordInfos = mutableListOf<String>()
        // Keeps only the record infos where CK won; those are the names fetched from CK.
        consolidatedRecordInfoToProviders.forEach { (recordInfos, pair) ->
            if (pair.second == SyncProvider.LOCAL) {
                return@forEach
            }
            ckRecordInfos.add(recordInfos)
        }

        val taskCounter = TaskCounter()
        // Batches of 30 names per CK request; for example 65 names give 3 batches of 30, 30 and 5.
        val ckRecordsPartitions = Lists.partition(ckRecordInfos, 30)
        pr("fetch partitions:"+ckRecordsPartitions.size)
        // Starts the first batch. fetchPartitions increments taskCounter before returning, so the
        // check below sees a task whenever there was at least one batch.
        fetchPartitions(taskCounter, ckRecordsPartitions, 0, context, laDB, callback)
        // Only true when the CK-tagged list was empty, so no batch exists and success is reported
        // here instead of by the last batch.
        if (!taskCounter.hasTasks) {
            callback.success(true)
        }
    }

    /**
     * Fetches batch partitionIdx, then 1 s after it finishes starts the next one, so batches run
     * one at a time. The next batch is started, and counted, before the current one is discounted,
     * so the counter reaches zero only after the last batch. Trace with two batches: batch 0 makes
     * it 1; its timer starts batch 1, making it 2, then drops it to 1; batch 1's timer finds no
     * batch 2 and drops it to 0, which reports. The final outcome follows the last batch only.
     */
    fun fetchPartitions(taskCounter: TaskCounter,
                        ckRecordsPartitions: List<List<String>>, partitionIdx: Int,
                                                        context: Context,
                        laDB: LaDB,
                        callback: DNKCallback<Boolean>) {
        // Past the last batch: nothing to start, and the caller's decrement then finishes the
        // count.
        if (partitionIdx >= ckRecordsPartitions.size) {
            return
        }
        val ckRecordInfosPartition = ckRecordsPartitions.get(partitionIdx)
        taskCounter.increment()
        pr("fetching partition:"+partitionIdx)
        fetchPartition(context, laDB, ckRecordInfosPartition, object : DNKCallback<Boolean> {
            override fun success(aBoolean: Boolean) {
                pr("fetched success partition:"+partitionIdx)
                // A new Timer per batch spaces CK requests 1000 ms apart; the continuation runs on
                // that timer's thread.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        fetchPartitions(taskCounter, ckRecordsPartitions,
                            partitionIdx + 1, context, laDB, callback)
                        // Only the decrement that reaches zero reports, which is the last batch's.
                        if (taskCounter.decrement() == 0) {
                            callback.success(true)
                        }

                    }
                }, 1000)
            }

            override fun failure(exception: Throwable) {
                pr("fetched failure partition:"+partitionIdx)
                // A failed batch still goes on to the next one instead of stopping the run.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        fetchPartitions(taskCounter, ckRecordsPartitions,
                            partitionIdx + 1, context, laDB, callback)
                        if (taskCounter.decrement() == 0) {
                            // Reported only when this failing batch was the last one to finish;
                            // earlier failures are only logged.
                            callback.failure(exception)
                        }

                    }
                }, 1000)
            }
        })
    }

    /**
     * Wraps fetchCKRecordsAndWrite for one batch and always reports true on success.
     */
    private fun fetchPartition(
        context: Context,
        laDB: LaDB,
        ckRecordInfosPartition: List<String>,
        callback: DNKCallback<Boolean>) {
        fetchCKRecordsAndWrite(context, laDB, ckRecordInfosPartition, object : DNKCallback<Boolean> {
            override fun success(aBoolean: Boolean) {
                callback.success(true)
            }

            override fun failure(exception: Throwable) {
                callback.failure(exception)
            }
        })
    }

    /**
     * Fetches the named CK records in one request and writes each one to laDB according to its
     * type: Note, Media or Data. Notes and media are upserted at once. Data records download their
     * bytes to a file first, and the callback waits for every download. Null and unknown items are
     * skipped.
     */
    private fun fetchCKRecordsAndWrite(
        context: Context, laDB: LaDB, ckRecordInfos: List<String>,
        callback: DNKCallback<Boolean>) {
        DroidNubeKit.getRecordByName(ckRecordInfos,
            kDatabaseType.kPrivateDatabase,
            object : DNKCallback<List<DNKObject?>> {
                override fun success(items: List<DNKObject?>) {
                    // Counts the Data downloads started in this batch so the callback fires once,
                    // after the last one.
                    val counter = TaskCounter()
                    items.forEach {
                        if (it == null) {
                            return@forEach
                        }
                        // The CK update time is converted from seconds before it is stored,
                        // matching the conversion to seconds used when pushing.
                        if (it is Note) {
                            pr("CK note:"+it)
                            laDB.upsertNote(
                                id = it.id,
                                title = it.title,
                                date = it.date,
                                update = convertUpdateFromSecs(it.update),
                                meta = it.meta,
                                mediaIDs = it.mediaIDs,
                                summary = it.summary,
                                text = it.text,
                                fontSize = it.fontSize,
                                type = it.type,
                                tags = it.tags,
                                repeatRule = it.repeatRule,
                                repeatMeta = it.repeatMeta,
                                endDate = it.endDate
                            )
                        } else if (it is Media) {
                            pr("CK media:"+it)
                            // A media without a thumb is stored with an empty thumb instead of
                            // being skipped.
                            var thumbFile = if (it.thumb == null) {
                                run {
                                    pr("CK media non-data but has no thumb")
                                    return@run ""
                                }
                            } else {
                                it.thumb!!
                            }
                            var dataFilePath = ""
                            var dataUpdate = convertUpdateFromSecs(it.dataUpdate)
                            // An existing local media keeps its own data file path and dataUpdate,
                            // because the media record and its image bytes sync as separate
                            // records. A new media gets an empty path and CK's dataUpdate until
                            // its Data record is fetched.
                            var curMedia: Media? = laDB.selectMediaWithId(it.id)
                            if (curMedia != null) {
                                dataFilePath = curMedia.dataFilePath
                                dataUpdate = curMedia.dataUpdate
                            }
                            // Geometry is divided by the 0.5 factor, doubling it back to local
                            // scale: CK x = 50 becomes local x = 100.
                            laDB.upsertMedia(
                                id = it.id,
                                update = convertUpdateFromSecs(it.update),
                                title = it.title,
                                date = it.date,
                                meta = it.meta,
                                dataFilePath = dataFilePath,
                                dataUpdate = dataUpdate,
                                x = it.x / LOCAL_TO_CK_IMAGE_SCALE_FACTOR,
                                y = it.y / LOCAL_TO_CK_IMAGE_SCALE_FACTOR,
                                width = it.width / LOCAL_TO_CK_IMAGE_SCALE_FACTOR,
                                height = it.height / LOCAL_TO_CK_IMAGE_SCALE_FACTOR,
                                noteID = it.noteID,
                                type = it.type,
                                thumb = thumbFile
                            )

                        } else if (it is Data) {
                            pr("CK data:"+it)
                            // The media id comes from the Data record's id, or failing that from
                            // the media part of its record name; without either the item is
                            // skipped.
                            var mediaId = it.id
                            if (mediaId == null || mediaId.isEmpty()) {
                                val recordName = it.recordName ?: return@forEach
                                mediaId = Record.Info.getInstance(recordName).mediaId
                            }
                            if (mediaId == null || mediaId.isEmpty()) {
                                pr("mediaId should exist")
                                return@forEach
                            }
                            // A dataUpdate of 0 or a missing asset means there are no bytes to
                            // fetch, so nothing is written for this item.
                            if (it.dataUpdate == 0L || it.data == null) {
                                pr("CK data has no val:" + it)
                                return@forEach
                            }
                            val dataUpdate = convertUpdateFromSecs(it.dataUpdate)
                            // The target file is chosen per media id; with no file or an empty
                            // path the item is skipped before any download is counted.
                            var saveFile = ImageUtil.genImageFile(context, mediaId)
                            if (saveFile == null) {
                                return@forEach
                            }
                            val dataFilePath = saveFile.absolutePath
                            if (dataFilePath.isEmpty()) {
                                return@forEach
                            }
                            // Counted before the download starts, so this batch cannot report
                            // until the download's callback drops the count.
                            counter.increment()
                            downloadData(it, saveFile, object : Callback {
                                override fun success() {
                                    // Runs after the bytes are saved. If the media row is still
                                    // missing, a bare Media with only this id is created to carry
                                    // the data path and time.
                                    var media: Media? = laDB.selectMediaWithId(mediaId)
                                    if (media == null) {
                                        media = Media(mediaId)
                                    }
                                    media.dataFilePath = dataFilePath
                                    media.dataUpdate = dataUpdate
                                    laDB.upsertMedia(media)
                                    // The last download to finish reports the batch result;
                                    // success or failure depends on that one only.
                                    if (counter.decrement() == 0) {
                                        callback.success(true)
                                    }
                                }

                                override fun failure(t: Exception) {
                                    if (counter.decrement() == 0) {
                                        callback.failure(Exception(t))
                                    }
                                }
                            })
                        }
                        else {
                            pr("CK unknown item:" + it)
                        }
                    }
                    // With no downloads started (a batch of only notes and media), the batch
                    // reports success straight away.
                    if (!counter.hasTasks) {
                        callback.success(true)
                    }
                }

                // A failed CK request fails the whole batch, and nothing from it is written.
                override fun failure(t: Throwable) {
                    pr("CK failed download notes"+ t)
                    callback.failure(Exception(t))
                }

            })
    }

    /**
     * Downloads a Data record's asset from its downloadURL into targetFile and reports through
     * callback. A missing URL fails at once without any request.
     */
    fun downloadData(data: Data, targetFile: File?, callback: Callback) {
        if (data.data.downloadURL == null) {
            callback.failure(Exception("no data.downloadURL"))
            return
        }
        // Retrofit's builder will not build without a base URL; the request itself is given the
        // asset's downloadURL.
        val service = Retrofit.Builder()
            .baseUrl("https://stub.url/")
            .build()
            .create(com.calvania.pendo.utils.RequestService::class.java)
        val downloadURL = data.data.downloadURL
        // Asynchronous; the result arrives in one of the two callbacks below.
        val call = service.requestFile(downloadURL)
        call.enqueue(object : retrofit2.Callback<ResponseBody?> {
            override fun onResponse(
                call: retrofit2.Call<ResponseBody?>,
                response: retrofit2.Response<ResponseBody?>
            ) {
                // A non-2xx HTTP status counts as failure and no file is written.
                if (!response.isSuccessful) {
                    callback.failure(Exception("Download image unSuccessful"))
                } else {
                    // The response byte stream is handed to DownloadFileAsyncTask with the target
                    // file, and its outcome is passed on unchanged.
                    DownloadFileAsyncTask(targetFile!!, object : Callback {
                        override fun success() {
                            callback.success()
                        }

                        override fun failure(t: Exception) {
                            callback.failure(t)
                        }

                    }).execute(response.body()!!.byteStream())
                }
            }

            override fun onFailure(call: retrofit2.Call<ResponseBody?>, t: Throwable) {
                callback.failure(Exception("Download image failed" + t))
            }
        })
    }

    /**
     * Uploads an image file to a CK upload URL and turns the JSON reply into the DNKAssetField
     * that a Data record points to. Each failure path calls callback.failure exactly once: bad
     * HTTP status, empty body, unexpected JSON or an IOException while reading the body.
     */
    fun uploadData(uploadUrl: String, imageFile: File, callback: TypedCallback<DNKAssetField>) {
        val service = Retrofit.Builder()
            .baseUrl("https://stub.url/")
            .build()
            .create(com.calvania.pendo.utils.RequestService::class.java)
        // The file is sent as the raw request body with content type image/jpeg.
        val mediaType: MediaType? = MediaType.parse("image/jpeg")
        val requestFile = RequestBody.create(mediaType, imageFile)
        val call = service.uploadFile(uploadUrl, requestFile)
        call.enqueue(object : retrofit2.Callback<ResponseBody?> {
            override fun onResponse(
                call: retrofit2.Call<ResponseBody?>,
                response: retrofit2.Response<ResponseBody?>) {
                if (!response.isSuccessful) {
                    callback.failure(Exception("Upload image unSuccessful"))
                } else {
                    val responseBody = response.body()
                    if (responseBody == null) {
                        callback.failure(Exception("Upload image response body null"))
                        return
                    }
                    try {
                        // The body is read and parsed; a reply that is not a JSON object reports
                        // failure and leaves onResponse.
                        val responseJson = JsonParser().parse(responseBody.string())?.asJsonObject ?: return run {
                            callback.failure(Exception("Upload image got nulls parsing"))
                        }
                        // The asset description is expected under the singleFile key; without it
                        // the upload counts as failed.
                        val asset = responseJson["singleFile"]?.asJsonObject ?: return run {
                            callback.failure(Exception("Upload image got nulls parsing"))
                        }
                        callback.success(DNKAssetField(asset))
                    } catch (e: IOException) {
                        callback.failure(Exception("Upload image failed" + e))
                    }
                }
            }

            override fun onFailure(call: retrofit2.Call<ResponseBody?>, t: Throwable) {
                callback.failure(Exception("Upload image failed" + t))
            }
        })
    }

    /**
     * Pushes local records to CK, as updates or, with isDelete, as deletions. Each record info is
     * loaded from laDB and sorted into notes, media records or media data. Every record info that
     * gets through the filter is set in ckRecordInfoUpdates with its local update and isDelete.
     * The three groups are written at once, and the meta record is rewritten only after all three
     * report success. If any write fails, the counter never reaches zero and the meta record is
     * left as it was in CK.
     */
    fun propogateLocalObjsToCK(
        laDB: LaDB,
        localRecordInfoUpdates: Map<String, Long>,
        isDelete: Boolean
    ) {
        if (localRecordInfoUpdates.isEmpty()) {
            return
        }
        var notesToSend = ArrayList<Note>()
        var mediasToSend = ArrayList<Media>()
        var dataItemsToSend = ArrayList<Media>()

        var hasItems = false
        localRecordInfoUpdates.entries.forEach { (recordInfo, localUpdate) ->
            if (!isDelete) {
                // For updates, records that CK marks deleted are never re-sent.
                val ckUpdate = ckRecordInfoUpdates.get(recordInfo)
                if (ckUpdate != null) {
                    val ckDelete = ckUpdate.second
                    if (ckDelete) {
                        return@forEach
                    }
                    val ckFirst: Long? = ckUpdate.first
                    // Skips records where CK is as new or newer to the whole second. Example:
                    // local 12_300 vs CK 12_000 gives 12 >= 12, so it is skipped; local 13_000
                    // gives 13 > 12, so it is sent.
                    if (ckFirst != null && ckFirst / 1000 >= localUpdate / 1000) {
                        return@forEach
                    }
                }
            }
            // The record info gives a note id, an optional media id and the data flag; these pick
            // which kind of record is sent.
            val info: Record.Info? = Record.Info.getInstance(recordInfo)
            // a missing local record still counts as an item to send
            run writeInfo@{
                if (info != null && info.noteId != null) {
                    if (info.mediaId == null) {
                        var note = laDB.selectNoteWithId(info.noteId)
                        if (note == null) {
                            pr("!! note not existing")
                            return@writeInfo
                        }
                        // The recordName is rebuilt from the ids so the CK record is keyed the
                        // same way as in the meta list.
                        note.recordName = makeRecordInfo(note.id, null, false)
                        // The update time is converted to seconds on the object loaded from laDB
                        // before it goes to CK.
                        note.update = BaseUtil.convertUpdateToSecs(note.update)
                        notesToSend.add(note)
                    } else {
                        if (!info.isData) {
                            var media = laDB.selectMediaWithId(info.mediaId!!)
                            if (media == null) {
                                pr("!! media not existing")
                                return@writeInfo
                            }
                            media.recordName = makeRecordInfo(media.noteID, media.id, false)
                            media.update = BaseUtil.convertUpdateToSecs(media.update)
                            // Geometry is halved for CK: local x = 200 goes up as 100, and
                            // fetchCKRecordsAndWrite doubles it back.
                            media.x *= LOCAL_TO_CK_IMAGE_SCALE_FACTOR
                            media.y *= LOCAL_TO_CK_IMAGE_SCALE_FACTOR
                            media.width *= LOCAL_TO_CK_IMAGE_SCALE_FACTOR
                            media.height *= LOCAL_TO_CK_IMAGE_SCALE_FACTOR
                            mediasToSend.add(media)
                        } else {
                            var media = laDB.selectMediaWithId(info.mediaId!!)
                            if (media == null) {
                                pr("!! media not existing")
                                return@writeInfo
                            }
                            // Only the dataUpdate is converted here; writeMediaDatasToCK builds
                            // the Data record from this media and its file path.
                            media.dataUpdate = BaseUtil.convertUpdateToSecs(media.dataUpdate)
                            dataItemsToSend.add(media)
                        }
                    }
                    // The meta map entry is set before any CK write and whether or not one
                    // succeeds; with isDelete it becomes a deletion mark.
                    ckRecordInfoUpdates.put(recordInfo, Pair(localUpdate, isDelete))
                } else {
                    Log.e("", "info note id null:" + info)
                }
            }
            // Set for every entry that passes the filter, including ones whose local record was
            // missing, so those still lead to the writes and the meta update below.
            hasItems = true
        }
        // When the filter skipped everything, no CK write or meta update happens.
        if (!hasItems) {
            return
        }
        // One count for each of the three write calls below; writes with an empty list report
        // success at once.
        val counter = TaskCounter()
        counter.increment()
        counter.increment()
        counter.increment()

        // Each success drops the count, and only the third one rewrites the meta record. A failure
        // only logs and leaves the count above zero.
        writeNotesToCK(notesToSend, isDelete, object : Callback {
            override fun success() {
                if (counter.decrement() == 0) {
                    updateCKMeta(ckRecordInfoUpdates)
                }
            }

            override fun failure(t: Exception) {
                Log.e("", "syncer writeNotesToCK:" + t)
            }
        })
        writeMediasToCK(mediasToSend, isDelete, object : Callback {
            override fun success() {
                if (counter.decrement() == 0) {
                    updateCKMeta(ckRecordInfoUpdates)
                }
            }

            override fun failure(t: Exception) {
                Log.e("", "syncer writeMediasToCK:" + t)
            }
        })
        writeMediaDatasToCK(dataItemsToSend, isDelete, object : Callback {
            override fun success() {
                if (counter.decrement() == 0) {
                    updateCKMeta(ckRecordInfoUpdates)
                }
            }

            override fun failure(t: Exception) {
                Log.e("", "syncer writeMediaDatasToCK:" + t)
            }
        })
    }

    /**
     * Pushes one record right after a local upsert, with the same newer-than-CK filter that sync
     * uses; skipped when not logged in.
     */
    fun localRecordUpserted(laDB: LaDB, recordInfo: String, update: Long) {
        if (!DroidNubeKit.isLoggedIn()) {
            return
        }
        val localRecordInfoUpdates = HashMap<String, Long>()
        localRecordInfoUpdates.put(recordInfo, update)
        propogateLocalObjsToCK(laDB, localRecordInfoUpdates, false)
    }

    /**
     * Pushes one deletion to CK. It must run while the local record still exists, because
     * propogateLocalObjsToCK loads it from laDB to build the delete request.
     */
    fun localRecordWillDelete(laDB: LaDB, recordInfo: String) {
        if (!DroidNubeKit.isLoggedIn()) {
            return
        }
        val localRecordInfoUpdates = HashMap<String, Long>()
        // Stamped with the current time, which the meta entry keeps alongside its deleted flag.
        localRecordInfoUpdates.put(recordInfo, BaseUtil.curUpdate())
        // isDelete skips the newer-than-CK filter and marks the entry deleted in the meta list.
        propogateLocalObjsToCK(laDB, localRecordInfoUpdates, isDelete = true)
    }

    /**
     * Sends all notes in one request, as a forced delete or a forced update. An empty or null list
     * reports success without calling CK.
     */
    private fun writeNotesToCK(notes: List<Note>?, isDelete: Boolean, callback: Callback) {
        if (notes != null && !notes.isEmpty()) {
            DroidNubeKit.modifyRecord(notes,
                if (isDelete) DNKOperationType.FORCE_DELETE else DNKOperationType.FORCE_UPDATE,
                kDatabaseType.kPrivateDatabase, object : DNKCallback<List<Note>?> {
                    override fun success(notes: List<Note>?) {
                        pr("CK write notes succeeded")
                        callback.success()
                    }

                    override fun failure(t: Throwable?) {
                        pr("CK write notes failed:" + t)
                        callback.failure(Exception(t))
                    }

                })
        } else {
            callback.success()
        }
    }

    /**
     * Same as writeNotesToCK for media records, whose geometry and times were already converted to
     * CK form by the caller.
     */
    private fun writeMediasToCK(medias: List<Media>?, isDelete: Boolean, callback: Callback) {
        if (medias != null && !medias.isEmpty()) {
            DroidNubeKit.modifyRecord(medias,
                if (isDelete) DNKOperationType.FORCE_DELETE else DNKOperationType.FORCE_UPDATE,
                kDatabaseType.kPrivateDatabase, object : DNKCallback<List<Media>?> {
                    override fun success(medias: List<Media>?) {
                        pr("CK write medias succeeded")
                        callback.success()
                    }

                    override fun failure(t: Throwable?) {
                        pr("CK write medias failed:" + t)
                        callback.failure(Exception(t))
                    }

                })
        } else {
            callback.success()
        }
    }

    /**
     * Writes one Data record per media. For a delete only the record is removed. Otherwise a CK
     * upload URL is requested, the file is uploaded, and the Data record is written pointing to
     * the returned asset. The callback fires once, when the last media's chain finishes, and its
     * result follows that last chain.
     */
    private fun writeMediaDatasToCK(medias: List<Media>?, isDelete: Boolean, callback: Callback) {
        if (medias != null && !medias.isEmpty()) {
            val counter = TaskCounter()
            // Counted per media before its chain starts, so the count stays above zero until every
            // chain has reported.
            for (media in medias) {
                counter.increment()
                val dataFilePath = media.dataFilePath
                val data = Data()
                data.id = media.id
                data.recordName = makeRecordInfo(media.noteID, media.id, true)
                data.dataUpdate = media.dataUpdate
                // Deleting needs no bytes, so the record is removed right away.
                if (isDelete) {
                    DroidNubeKit.modifyRecord(data, DNKOperationType.FORCE_DELETE,
                        kDatabaseType.kPrivateDatabase, object : DNKCallback<List<Data>?> {
                            override fun success(datas: List<Data>?) {
                                pr("CK write medias succeeded")
                                if (counter.decrement() == 0) {
                                    callback.success()
                                }
                            }

                            override fun failure(t: Throwable?) {
                                pr("CK write medias failed:" + t)
                                if (counter.decrement() == 0) {
                                    callback.failure(Exception(t))
                                }
                            }

                        })
                } else {
                    // First step of an upload: CK returns a URL that the file bytes are sent to.
                    DroidNubeKit.uploadAsset("Data", "data",
                        kDatabaseType.kPrivateDatabase, object : DNKCallback<String?> {
                            override fun success(uploadUrl: String?) {
                                pr("CK upload data asset succeeded")
                                if (uploadUrl == null) {
                                    assert(false)
                                    return
                                }
                                // The file comes from the media's local data path, read when the
                                // loop ran.
                                Syncer.uploadData(
                                    uploadUrl,
                                    File(dataFilePath), object : TypedCallback<DNKAssetField> {
                                        override fun success(assetField: DNKAssetField) {
                                            pr("CK upload data bytes succeeded")
                                            data.data = assetField
                                            // The record is written only after the bytes are
                                            // uploaded, so it always points to an uploaded asset.
                                            DroidNubeKit.modifyRecord(
                                                data,
                                                DNKOperationType.FORCE_UPDATE,
                                                kDatabaseType.kPrivateDatabase,
                                                object : DNKCallback<List<Data>?> {
                                                    override fun success(datas: List<Data>?) {
                                                        pr("CK write data record succeeded")
                                                        if (counter.decrement() == 0) {
                                                            callback.success()
                                                        }
                                                    }

                                                    override fun failure(t: Throwable?) {
                                                        pr("CK write data record  failed:" + t)
                                                        if (counter.decrement() == 0) {
                                                            callback.failure(Exception(t))
                                                        }
                                                    }

                                                })
                                        }

                                        override fun failure(t: Exception) {
                                            pr("CK upload data bytes failed")
                                            if (counter.decrement() == 0) {
                                                callback.failure(t)
                                            }
                                        }
                                    })
                            }

                            override fun failure(t: Throwable?) {
                                pr("CK upload data asset failed:" + t)
                                if (counter.decrement() == 0) {
                                    callback.failure(Exception(t))
                                }
                            }
                        })

                }
            }
            // Reached only when no media chain was started; otherwise the last chain reports.
            if (!counter.hasTasks) {
                callback.success()
            }
        } else {
            callback.success()
        }
    }

    /**
     * Rewrites the single CK meta record from the given map, one line per record info with its
     * update time and deleted flag. Deleted entries stay listed, so later syncs still see them as
     * deleted.
     */
    fun updateCKMeta(ckRecordInfoUpdates: Map<String, Pair<Long, Boolean>>) {
        // When sync found no meta record in CK, a new one named meta is created and cached, and
        // later calls update it.
        if (existingCKMetaRecord == null) {
            existingCKMetaRecord = Meta()
            existingCKMetaRecord!!.recordName = META_RECORD_NAME
        }

        var recordNames = StringBuilder()
        var size = ckRecordInfoUpdates.size
        ckRecordInfoUpdates.forEach { (recordInfo, cloudUpdateRecord) ->
            val update = cloudUpdateRecord.first
            val isDeleted = cloudUpdateRecord.second
            // The entry text comes from makeName with an empty first argument and the record info,
            // time and flag.
            recordNames.append(makeName("", recordInfo, update, isDeleted))
            if (size - 1 > 0) {
                recordNames.append("\n")
            }
        }
        // The whole list replaces the record's previous contents instead of being merged with
        // them.
        existingCKMetaRecord!!.recordNames = recordNames.toString()
        // A forced update of the record; its result is only logged and nothing retries on failure.
        DroidNubeKit.modifyRecord(existingCKMetaRecord, DNKOperationType.FORCE_UPDATE,
            kDatabaseType.kPrivateDatabase, object : DNKCallback<List<Meta>?> {
                override fun success(metas: List<Meta>?) {
                    pr("CK meta update succeeded")
                }

                override fun failure(exception: Throwable) {
                    pr("CK meta update failed:" + exception)
                }

            })
    }
}
