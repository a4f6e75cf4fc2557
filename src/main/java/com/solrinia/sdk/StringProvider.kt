package com.solrinia.sdk

import androidx.collection.LruCache
import com.solrinia.sdk.utils.SolriniaLogger
import java.util.concurrent.ConcurrentHashMap

object StringProvider {
    
    /**
     * LRU cache that tracks access frequency, recency and language priority per key.
     * Tracking maps are pruned of old entries once they grow to twice the cache size.
     */
    class SmartStringCache(
        private val maxSizeValue: Int
    ) : LruCache<String, String>(maxSizeValue) {
        
        // Track access patterns - bounded with cleanup
        private val accessFrequency = object : ConcurrentHashMap<String, Int>() {
            override fun put(key: String, value: Int): Int? {
                // Clean up every 2x cache size
                if (size >= maxSizeValue * 2) {
                    cleanupOldEntries()
                }
                return super.put(key, value)
            }
        }

        private val lastAccessTime = object : ConcurrentHashMap<String, Long>() {
            override fun put(key: String, value: Long): Long? {
                // Clean up every 2x cache size
                if (size >= maxSizeValue * 2) {
                    cleanupOldEntries()
                }
                return super.put(key, value)
            }
        }
        
        // Priority tracking per language, cleaned up when a language has no cached entries left
        private val languagePriority = ConcurrentHashMap<String, Int>(16)
        
        @Volatile private var currentLanguage: String? = null
        
        // Drops tracking data older than an hour for keys no longer cached
        private fun cleanupOldEntries() {
            val cutoff = System.currentTimeMillis() - 3600_000 // 1 hour ago
            val iterator = lastAccessTime.entries.iterator()
            var removed = 0
            
            // At most a quarter of the cache size is removed per pass, for example 25 for a size
            // of 100; below 4 that limit is zero.
            while (iterator.hasNext() && removed < maxSizeValue / 4) {
                val entry = iterator.next()
                if (entry.value < cutoff && !snapshot().containsKey(entry.key)) {
                    iterator.remove()
                    accessFrequency.remove(entry.key)
                    removed++
                }
            }
            if (removed > 0) {
                SolriniaLogger.d("Cleaned up $removed old tracking entries")
            }
        }
        
        fun putWithTracking(key: String, value: String) {
            // If the key is already cached, put calls entryRemoved for the old value, and that
            // clears the tracking data recorded just above.
            trackAccess(key)
            put(key, value)
        }
        
        fun setCurrentLanguage(language: String) {
            if (currentLanguage != language) {
                currentLanguage = language
                // The counter grows only when the language actually changes.
                languagePriority[language] = (languagePriority[language] ?: 0) + 1
                SolriniaLogger.d("Smart cache prioritizing language: $language")
            }
        }
        
        // Removes tracking data for entries leaving the cache
        override fun entryRemoved(evicted: Boolean, key: String, oldValue: String, newValue: String?) {
            super.entryRemoved(evicted, key, oldValue, newValue)
            
            if (evicted) {
                SolriniaLogger.d("Smart cache evicted: $key")
            }
            
            // Clean up tracking data
            accessFrequency.remove(key)
            lastAccessTime.remove(key)
            
            // Clean up empty language priority entries
            val prefix = key.substringBefore("|", "")
            // Keys are read as "language|name"; a key without "|" leaves language priority
            // untouched.
            if (prefix.isNotEmpty() && !snapshot().keys.any { it.startsWith("$prefix|") }) {
                languagePriority.remove(prefix)
            }
        }
        
        // Each entry counts as one unit
        override fun sizeOf(key: String, value: String): Int = 1
        
        // Higher score means the entry is more worth keeping
        private fun calculateImportanceScore(key: String): Float {
            // A key without "|" yields the whole key, which then only matches a language equal to
            // that key.
            val keyLanguage = key.substringBefore("|")
            val isCurrentLang = keyLanguage == currentLanguage
            val freq = accessFrequency[key] ?: 0
            val isRecent = (lastAccessTime[key] ?: 0L) > System.currentTimeMillis() - 300_000 // 5 min
            
            // A current-language key read 3 times within five minutes scores 100 + 30 + 50 = 180.
            return (if (isCurrentLang) 100f else 0f) + (freq * 10f) + (if (isRecent) 50f else 0f)
        }
        
        // Force eviction method for emergency cleanup
        fun evictLeastImportant(count: Int) {
            val entries = snapshot().entries.toList()
            
            // Ascending order puts the lowest scores first; take throws on a negative count and
            // stops at the list size.
            entries.sortedWith { first, second ->
                calculateImportanceScore(first.key).compareTo(calculateImportanceScore(second.key))
            }
                .take(count)
                .forEach { entry ->
                    remove(entry.key)
                    SolriniaLogger.d("Force evicted low-importance entry: ${entry.key}")
                }
        }
        
        fun trackAccess(key: String) {
            val now = System.currentTimeMillis()
            // For ConcurrentHashMap, use compute method
            accessFrequency.compute(key) { _, oldValue ->
                val newValue = (oldValue ?: 0) + 1
                // Counts above 10,000 drop to 100, which still ranks well above newly seen keys.
                if (newValue > 10_000) 100 else newValue // Simple increase + safety reset
            }
            lastAccessTime[key] = now // put triggers cleanup when the map grows too large
        }
    }
}
