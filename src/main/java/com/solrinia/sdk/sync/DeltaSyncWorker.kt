/*
 * Runs as a WorkManager job that brings one language's cached strings in line with the server,
 * choosing a delta or a full sync from its input data. doWork first removes languages the server
 * no longer lists, then dispatches to performDeltaSync or performFullSync. Those fetch through
 * StringProvider.networkClient, write to the Room DAO, invalidate StringProvider's cache and
 * record sync metadata. Per-language SharedPreferences keys (last_sync_, etag_, retry_count_) are
 * shared state across runs. The delta timestamp, the full-sync ETag and the retry counter carry
 * from one run to the next.
 */
package com.solrinia.sdk.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.database.CachedString
import com.solrinia.sdk.database.StringDao
import com.solrinia.sdk.database.SolriniaDatabase
import com.solrinia.sdk.datastore.SolriniaDataStore
import com.solrinia.sdk.models.ActiveLanguage
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.CatalogData
import com.solrinia.sdk.models.DeltaData
import com.solrinia.sdk.models.DeltaOperation
import com.solrinia.sdk.models.StringDelta
import com.solrinia.sdk.utils.SolriniaLogger
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlin.math.pow

/**
 * Background worker for performing delta sync operations
 */
class DeltaSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(
    context, params
) {

    /**
     * Room DAO that every database write in this worker goes through, both the delta batches and
     * the full-catalog replacement.
     */
    private val stringDao: StringDao = SolriniaDatabase.getInstance(context).stringDao()
    /**
     * Holds the per-language keys last_sync_<lang>, etag_<lang> and retry_count_<lang>. They are
     * read at the start of a sync and rewritten by updateSyncMetadata, doWork's catch block and
     * handleRetryableError.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("solrinia_prefs", Context.MODE_PRIVATE)
    /**
     * Remembers which language codes were known on the previous run, so that removed languages can
     * be detected.
     */
    private val dataStore = SolriniaDataStore.getInstance(context)

    /**
     * Turns every outcome into a WorkManager Result. Success and client-error failures come from
     * the sync methods, and thrown exceptions fall to the catch block. A missing languageCode
     * fails at once, before any network or database access.
     */
    override suspend fun doWork(): Result {
        val languageCode = inputData.getString("languageCode") ?: return Result.failure(
            Data.Builder().put("error", "Missing languageCode").build()
        ).also {
            SolriniaLogger.e("DeltaSyncWorker: languageCode is required")
        }
        val currentETag = inputData.getString("etag")
        // Defaults to a delta sync. Only the literal values "delta" and "full" are accepted, and
        // anything else fails without retry.
        val syncType = inputData.getString("syncType") ?: "delta"

        SolriniaLogger.i("DeltaSyncWorker started - Language: $languageCode, Type: $syncType, ETag: $currentETag")

        // Any exception thrown by the calls below reaches the catch block, including the
        // NullPointerException from networkClient!! when StringProvider was never initialized.
        try {
            // First, check for deleted languages
            checkAndHandleDeletedLanguages()
            
            // Dispatched only after the deleted-language cleanup, which swallows its own errors
            // and so cannot stop the sync.
            return when (syncType) {
                "delta" -> performDeltaSync(languageCode)
                "full" -> performFullSync(languageCode)
                else -> {
                    SolriniaLogger.e("Unknown sync type: $syncType")
                    Result.failure(Data.Builder().put("error", "Unknown sync type: $syncType").build())
                }
            }
        } catch (e: Exception) {
            SolriniaLogger.e("DeltaSyncWorker failed: ${e.message}", e)
            SolriniaLogger.e("Sync failed for $languageCode: ${e.message}", e)

            // Count this attempt before deciding whether to retry
            val retryCount = preferences.getInt("retry_count_$languageCode", 0)
            // The increment is written before the limit is checked. With a stored 0 the key
            // becomes 1 and the work retries. With a stored 3 it becomes 4, the branch below
            // removes it, and the work fails reporting retryCount 3.
            preferences.edit().putInt("retry_count_$languageCode", retryCount + 1).apply()
            // This counter key is shared with handleRetryableError, so thrown exceptions and
            // server errors draw on the same budget of attempts for the language.
            if (retryCount < 3) { // Max 3 retries
                SolriniaLogger.i("Will retry sync for $languageCode (attempt ${retryCount + 1}/3)")
                return Result.retry()
            } else {
                SolriniaLogger.e("Max retry attempts exceeded for $languageCode")
            }

            // Reset retry count on permanent failure
            preferences.edit().remove("retry_count_$languageCode").apply()

            // e.message can be null, in which case the error key carries a null value.
            return Result.failure(
                Data.Builder()
                    .put("error", e.message)
                    .put("retryCount", retryCount)
                    .build()
            )
        }
    }

    /**
     * Check for deleted languages and handle cleanup
     */
    private suspend fun checkAndHandleDeletedLanguages() {
        // Every failure path here is logged and dropped, so an unreachable or failing language
        // endpoint never changes the sync Result.
        try {
            SolriniaLogger.i("Checking for deleted languages...")
            
            // The SDK's own client, set up by StringProvider.initialize
            val result: ApiResult<List<ActiveLanguage>> = StringProvider.networkClient!!.getActiveLanguages()
            // NotModified leaves the known-language set in the DataStore untouched, because it is
            // only rewritten in the Success branch.
            when (result) {
                is ApiResult.Success -> {
                    // Only the codes matter here; the comparison is set-based, so duplicate codes
                    // from the server collapse.
                    val currentLanguages = result.data.map { it.code }.toSet()
                    SolriniaLogger.d("Current active languages: ${currentLanguages.joinToString(", ")}")
                    
                    // Check for deleted languages
                    val deletedLanguages = dataStore.detectDeletedLanguages(currentLanguages)
                    
                    // Whatever detectDeletedLanguages returns is acted on directly, with no
                    // further filtering of the language being synced.
                    if (deletedLanguages.isEmpty()) {
                        SolriniaLogger.d("No deleted languages detected")
                    } else {
                        SolriniaLogger.w("Found ${deletedLanguages.size} deleted languages: ${deletedLanguages.joinToString(", ")}")
                        
                        // Delete all data for each removed language
                        for (deletedLanguage in deletedLanguages) {
                            // Deleting the rows and invalidating the in-memory cache are both
                            // needed. Otherwise StringProvider could keep serving strings for a
                            // language whose rows are gone.
                            SolriniaLogger.i("Deleting all cached strings for language: $deletedLanguage")
                            stringDao.deleteLanguage(deletedLanguage)
                            
                            // Also clear the StringProvider cache
                            StringProvider.invalidateCache(deletedLanguage)
                        }
                        
                        SolriniaLogger.i("Successfully cleaned up ${deletedLanguages.size} deleted languages")
                    }
                    
                    // Update our known languages in DataStore
                    dataStore.setKnownLanguages(currentLanguages)
                }
                is ApiResult.Error -> {
                    SolriniaLogger.e("Failed to fetch languages for deletion check: ${result.message}")
                    // Don't fail the entire sync because of this
                }
                is ApiResult.NetworkError -> {
                    SolriniaLogger.e("Network error while checking languages: ${result.exception.message}")
                    // Don't fail the entire sync because of this
                }
                is ApiResult.NotModified -> {
                    SolriniaLogger.d("Languages not modified")
                }
            }
        } catch (e: Exception) {
            SolriniaLogger.e("Error checking for deleted languages: ${e.message}", e)
            // Don't fail the entire sync because of this
        }
    }

    /**
     * Perform delta sync for a language
     */
    private suspend fun performDeltaSync(language: String): Result {
        // The since-value sent to the server is the device clock time stored by updateSyncMetadata
        // on the last successful or not-modified run. It is 0 when none is stored, which asks for
        // all changes.
        SolriniaLogger.i("Performing delta sync for language: $language")

        // Every change since this language's last sync by this worker
        val result: ApiResult<DeltaData> = StringProvider.networkClient!!
            .getAllDeltaUpdatesWithExperiments(language, preferences.getLong("last_sync_$language", 0L), 1000)

        // Success and NotModified both end in updateSyncMetadata. That advances last_sync_, stores
        // any new ETag and clears the retry counter.
        return when (result) {
            is ApiResult.Success -> {
                val deltaData = result.data
                // changesApplied below reports the size of the received diff, which includes
                // INSERT or UPDATE entries that applyDeltaChanges skips for lacking a value.
                SolriniaLogger.i("Received ${deltaData.diff.size} delta changes for $language")

                // Apply delta changes to local database
                applyDeltaChanges(deltaData.diff)

                // Invalidate cache for the language
                StringProvider.invalidateCache(language)

                // Update sync metadata
                updateSyncMetadata(language, result.etag)

                SolriniaLogger.i("Delta sync completed successfully for $language")

                Result.success(
                    Data.Builder()
                        .put("changesApplied", deltaData.diff.size)
                        .put("etag", result.etag ?: "")
                        .put("syncType", "delta")
                        .build()
                )
            }

            is ApiResult.NotModified -> {
                SolriniaLogger.i("No changes detected for $language")
                updateSyncMetadata(language, result.etag)

                Result.success(
                    Data.Builder()
                        .put("changesApplied", 0)
                        .put("etag", result.etag ?: "")
                        .put("syncType", "delta")
                        .build()
                )
            }

            is ApiResult.Error -> {
                SolriniaLogger.e("Delta sync API error: ${result.message}")

                // A 4xx result fails at once and leaves retry_count_ untouched. Other codes go
                // through handleRetryableError, which may wait and retry or fail for good.
                if (result.code in 400..499) {
                    // Client error - don't retry
                    Result.failure(Data.Builder().put("error", result.message).build())
                } else {
                    // Server error - retry
                    handleRetryableError(language, result.message)
                }
            }

            is ApiResult.NetworkError -> {
                SolriniaLogger.e("Delta sync network error: ${result.exception.message}")
                // A null exception message is replaced so the failure data always carries some
                // error text.
                handleRetryableError(language, result.exception.message ?: "Network error")
            }
        }
    }

    /**
     * Perform full catalog sync for a language
     */
    private suspend fun performFullSync(language: String): Result {
        // Unlike the delta path, the request is conditioned on the stored ETag rather than the
        // last-sync time.
        SolriniaLogger.i("Performing full sync for language: $language")

        // Sent with the ETag this worker stored for the language
        val result: ApiResult<CatalogData> = StringProvider.networkClient!!
            .getFullCatalog(language, preferences.getString("etag_$language", null))

        // On NotModified nothing is written to the database, and stringsLoaded is reported as 0.
        return when (result) {
            is ApiResult.Success -> {
                val catalogData = result.data
                // The catalog is a key-to-value map for this one language, so each key can appear
                // only once in the replacement.
                SolriniaLogger.i("Received catalog with ${catalogData.strings.size} strings for $language")

                // Replace all strings for the language
                replaceAllStrings(language, catalogData.strings)

                // Invalidate cache
                StringProvider.invalidateCache(language)

                // Update sync metadata
                updateSyncMetadata(language, result.etag)

                SolriniaLogger.i("Full sync completed successfully for $language")

                Result.success(
                    Data.Builder()
                        .put("stringsLoaded", catalogData.strings.size)
                        .put("etag", result.etag ?: "")
                        .put("syncType", "full")
                        .build()
                )
            }

            is ApiResult.NotModified -> {
                SolriniaLogger.i("Catalog not modified for $language")
                updateSyncMetadata(language, result.etag)

                Result.success(
                    Data.Builder()
                        .put("stringsLoaded", 0)
                        .put("etag", result.etag ?: "")
                        .put("syncType", "full")
                        .build()
                )
            }

            is ApiResult.Error -> {
                SolriniaLogger.e("Full sync API error: ${result.message}")

                // Same policy as the delta path: client errors fail permanently, while server and
                // network errors share the retry counter.
                if (result.code in 400..499) {
                    Result.failure(Data.Builder().put("error", result.message).build())
                } else {
                    handleRetryableError(language, result.message)
                }
            }

            is ApiResult.NetworkError -> {
                SolriniaLogger.e("Full sync network error: ${result.exception.message}")
                handleRetryableError(language, result.exception.message ?: "Network error")
            }
        }
    }

    /**
     * Apply delta changes to the local database
     */
    private suspend fun applyDeltaChanges(deltas: List<StringDelta>) {
        // Changes are sorted into three lists so the DAO receives them in a single applyDelta call
        // rather than one write per delta.
        val insertions = mutableListOf<CachedString>()
        val updates = mutableListOf<CachedString>()
        val deletions = mutableListOf<Pair<String, String>>()

        for (delta in deltas) {
            // Parse timestamp in UTC and convert to milliseconds
            val updatedAt = try {
                // The parse turns an ISO form like yyyy-MM-ddTHH:mm:ss.SSSZ into yyyy/MM/dd
                // HH:mm:ss.SSS, read in UTC. It drops the Z, replaces T with a space, and swaps
                // '-' for '/' on the next lines. A timestamp without milliseconds does not match
                // the pattern, so it throws and the catch uses the current time.
                val timestampStr = delta.timestamp.replace("Z", "").replace("T", " ")
                val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                val date = dateFormat.parse(timestampStr.replace("-", "/"))
                // A null parse result also falls back to the device's current time. The stored
                // lastUpdated is then the time of this sync, not the server's change time.
                date?.time ?: System.currentTimeMillis()
            } catch (e: Exception) {
                SolriniaLogger.e("Failed to parse timestamp: ${delta.timestamp} - ${e.message}")
                System.currentTimeMillis()
            }

            // Each delta's language comes from the delta itself, not from the language passed to
            // the worker, so rows are written under delta.lang.
            when (delta.operation) {
                DeltaOperation.INSERT -> {
                    // Only entries with a value are stored
                    delta.value?.let {
                        // The composite id is "<lang>|<key>". The same format is built in the
                        // UPDATE fallback and in replaceAllStrings, so the paths agree on row
                        // identity.
                        val cachedString = CachedString(
                            composite = "${delta.lang}|${delta.key}",
                            lang = delta.lang,
                            key = delta.key,
                            value = it,
                            lastUpdated = updatedAt,
                            deleted = false
                        )
                        insertions.add(cachedString)
                        SolriniaLogger.d("Delta INSERT: ${delta.key} = ${delta.value}")
                    }
                }

                // An UPDATE whose value is null is dropped, as an INSERT would be.
                DeltaOperation.UPDATE -> {
                    // Only entries with a value are stored
                    delta.value?.let {
                        // For updates, we need to get the existing record ID
                        val existingString = stringDao.getCachedString(delta.lang, delta.key)
                        // copy keeps the existing row's id and any other fields. Only value,
                        // lastUpdated and deleted change.
                        if (existingString != null) {
                            // existingString is read from the database, not from the pending
                            // lists. An INSERT then an UPDATE for the same key in one batch
                            // therefore yields two insertions, because the first has not been
                            // written yet.
                            val updatedString = existingString.copy(
                                value = it,
                                lastUpdated = updatedAt,
                                deleted = false
                            )
                            updates.add(updatedString)
                            SolriniaLogger.d("Delta UPDATE: ${delta.key} = ${delta.value}")
                        } else {
                            // If doesn't exist locally, treat as insertion
                            val cachedString = CachedString(
                                composite = "${delta.lang}|${delta.key}",
                                lang = delta.lang,
                                key = delta.key,
                                value = it,
                                lastUpdated = updatedAt,
                                deleted = false
                            )
                            insertions.add(cachedString)
                            SolriniaLogger.d("Delta UPDATE->INSERT: ${delta.key} = ${delta.value}")
                        }
                    }
                }

                // DELETE needs no value and no lookup; only the language and key pair are passed
                // on.
                DeltaOperation.DELETE -> {
                    deletions.add(Pair(delta.lang, delta.key))
                    SolriniaLogger.d("Delta DELETE: ${delta.key}")
                }
            }
        }

        // Apply all collected changes at once
        stringDao.applyDelta(
            toInsert = insertions,
            toUpdate = updates,
            toDelete = deletions
        )

        SolriniaLogger.i("Applied delta changes: ${insertions.size} insertions, ${updates.size} updates, ${deletions.size} deletions")
    }

    /**
     * Replace all strings for a language (full catalog sync)
     */
    private suspend fun replaceAllStrings(language: String, strings: Map<String, String>) {
        // Every row written in this replacement shares this one timestamp, which is also passed to
        // clearLanguage.
        val currentTime = System.currentTimeMillis()

        // Clear existing strings for the language
        stringDao.clearLanguage(language, currentTime)

        // Insert new strings
        val cachedStrings = strings.map { (key, value) ->
            CachedString(
                composite = "$language|$key",
                lang = language,
                key = key,
                value = value,
                lastUpdated = currentTime,
                deleted = false,
            )
        }

        // An empty catalog still runs clearLanguage above. The language is cleared and nothing is
        // inserted.
        if (cachedStrings.isNotEmpty()) {
            stringDao.insertStrings(cachedStrings)
        }

        SolriniaLogger.i("Replaced catalog for $language with ${cachedStrings.size} strings")
    }

    /**
     * Update sync metadata after successful sync
     */
    private fun updateSyncMetadata(language: String, etag: String?) {
        // The device clock, not the server time, becomes the next delta request's since-value for
        // this language.
        val currentTime = System.currentTimeMillis()

        // The three changes are committed together by one asynchronous apply. The retry_count_
        // removal means later failures start counting from zero again.
        preferences.edit().apply {
            putLong("last_sync_$language", currentTime)

            // Update ETag if provided
            etag?.let { putString("etag_$language", it) }

            // Reset retry count on successful sync
            remove("retry_count_$language")

            apply()
        }

        SolriniaLogger.d("Updated sync metadata for $language - ETag: $etag")
    }

    /**
     * Handle retryable errors with exponential backoff
     */
    private suspend fun handleRetryableError(language: String, error: String?): Result {
        // A stored count of 0, 1 or 2 allows another attempt. At 3 the key is removed and the work
        // fails, so each retry budget ends after three waits.
        val retryCount = preferences.getInt("retry_count_$language", 0)

        if (retryCount >= 3) {
            SolriniaLogger.e("Max retry attempts reached for $language")
            // Reset retry count and fail permanently
            preferences.edit().remove("retry_count_$language").apply()

            return Result.failure(
                Data.Builder()
                    .put("error", "Max retries exceeded: $error")
                    .put("retryCount", retryCount)
                    .build()
            )
        }

        // Implement exponential backoff
        val delay = (2.0.pow(retryCount.toDouble()) * 1000).toLong() // 1s, 2s, 4s

        // The attempt number logged is the count after this increment, matching the value written
        // to preferences below.
        SolriniaLogger.w("Retrying sync for $language in ${delay}ms (attempt ${retryCount + 1}/3)")

        // Update retry count
        preferences.edit().putInt("retry_count_$language", retryCount + 1).apply()

        // Add delay before retry
        kotlinx.coroutines.delay(delay)

        // The worker suspends for the delay above and only then returns retry. Any WorkManager
        // backoff configured for the request comes on top of this wait.
        return Result.retry()
    }

    companion object {
        private val formatter = DateTimeFormatter.ISO_INSTANT
    }
}
