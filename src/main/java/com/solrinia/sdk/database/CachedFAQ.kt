/*
 * Maps FAQ model objects to rows of the faq_cache Room table and back, with each row keyed by a
 * "lang|tag|id" string. fromFAQ builds that key, serializes subTags to JSON with Gson and turns
 * the timestamp strings into UTC milliseconds. toFAQ reverses each step, so a row read back yields
 * a FAQ again. matchesSubTagFilter parses the stored JSON, so sub-tag filtering happens in memory
 * on rows that are already loaded rather than in a query.
 */
package com.solrinia.sdk.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.solrinia.sdk.models.FAQ
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * FAQ 缓存实体
 * 支持按语言和标签查询
 */
@Entity(
    tableName = "faq_cache",
    indices = [
        Index(value = ["composite"], unique = true),
        Index(value = ["lang", "tag"]),
        Index(value = ["lang", "tag", "deleted"]),
        Index(value = ["lastUpdated"])
    ]
)
data class CachedFAQ(
    @PrimaryKey
    val composite: String,  // "lang|tag|id"
    val id: Int,            // FAQ ID
    val lang: String,
    val question: String,
    val answer: String,
    val tag: String,
    val subTags: String,    // JSON 序列化的数组
    val appId: String,
    val createdAt: Long,    // 毫秒时间戳
    val lastUpdated: Long,  // 毫秒时间戳
    val deleted: Boolean = false
) {
    companion object {
        /**
         * 从 FAQ 对象创建 CachedFAQ
         */
        fun fromFAQ(faq: FAQ): CachedFAQ {
            // Without a language code the composite key cannot be formed, so the conversion throws
            // instead of storing a row.
            val lang = faq.languageCode ?: throw IllegalArgumentException("FAQ languageCode cannot be null")
            val appId = faq.appId ?: "unknown"
            
            return CachedFAQ(
                composite = createCompositeKey(lang, faq.tag, faq.id),
                id = faq.id,
                lang = lang,
                question = faq.question,
                answer = faq.answer,
                tag = faq.tag,
                subTags = Gson().toJson(faq.subTags),
                appId = appId,
                createdAt = parseTimestampToMillis(faq.createdAt),
                lastUpdated = parseTimestampToMillis(faq.updatedAt),
                deleted = faq.deleted
            )
        }
        
        /**
         * 创建复合主键
         */
        fun createCompositeKey(lang: String, tag: String, id: Int): String {
            // Parts are joined as they are, e.g. lang "en", tag "billing", id 7 gives
            // "en|billing|7".
            return "$lang|$tag|$id"
        }
        
        /**
         * 解析时间戳为毫秒
         */
        private fun parseTimestampToMillis(timestamp: String?): Long {
            // Null or blank input falls back to the current time, as does every parse failure
            // below, so a row always gets a timestamp.
            if (timestamp.isNullOrBlank()) return System.currentTimeMillis()
            
            return try {
                // Rewrites the ISO form to match the pattern below: the Z is dropped, T becomes a
                // space and dashes become slashes. Input without fractional seconds does not fit
                // the pattern and falls back to the current time.
                val dateStr = timestamp
                    .replace("Z", "")
                    .replace("T", " ")
                    .replace("-", "/")
                
                val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                // The trailing Z was removed above, so the zone must be set to UTC here for the
                // result to match.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                sdf.parse(dateStr)?.time ?: System.currentTimeMillis()
            } catch (e: Exception) {
                System.currentTimeMillis()
            }
        }
    }
    
    /**
     * 转换为 FAQ 对象
     */
    fun toFAQ(): FAQ {
        return FAQ(
            id = id,
            question = question,
            answer = answer,
            tag = tag,
            subTags = parseSubTags(subTags),
            languageCode = lang,
            appId = appId,
            createdAt = formatMillisToTimestamp(createdAt),
            updatedAt = formatMillisToTimestamp(lastUpdated),
            deleted = deleted
        )
    }
    
    /**
     * 检查是否匹配子标签过滤
     */
    fun matchesSubTagFilter(subTagsFilter: List<String>): Boolean {
        // An empty filter matches every row.
        if (subTagsFilter.isEmpty()) return true
        
        val myTags = parseSubTags(subTags)
        // A row matches when any filter tag equals any stored tag, ignoring case, e.g. the filter
        // ["Billing"] matches stored ["billing","refund"].
        return subTagsFilter.any { filterTag ->
            myTags.any { it.equals(filterTag, ignoreCase = true) }
        }
    }
    
    /**
     * 解析子标签 JSON
     */
    private fun parseSubTags(json: String): List<String> {
        return try {
            // Malformed JSON gives an empty list, and so does a stored "null", because the null
            // result makes toList throw and that exception is caught too.
            Gson().fromJson(json, Array<String>::class.java).toList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * 格式化毫秒时间戳
     */
    private fun formatMillisToTimestamp(millis: Long): String {
        // Always formats in UTC with milliseconds and a literal Z, the same shape that
        // parseTimestampToMillis reads.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(millis))
    }
}
