/*
 * Room entity for one localized string per language and key in the string_cache table, whose
 * primary key is the "lang|key" string from createComposite. create fills in composite from lang
 * and key, so the key cannot disagree with those columns. The unique index on lang and key also
 * rejects a second row for the same pair. The column defaults give deleted 0 and version 1 when
 * SQL leaves those columns out.
 */
package com.solrinia.sdk.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * String 缓存实体
 */
@Entity(
    tableName = "string_cache",
    indices = [
        Index(value = ["lang", "key"], unique = true),
        Index(value = ["lang"]),
        Index(value = ["lastUpdated"]),
        Index(value = ["deleted"]),
        Index(value = ["version"])
    ]
)
data class CachedString(
    @PrimaryKey
    val composite: String,
    val lang: String,
    val key: String,
    val value: String,
    val lastUpdated: Long,
    @ColumnInfo(defaultValue = "0")
    val deleted: Boolean = false,
    val etag: String? = null,
    val description: String? = null,
    @ColumnInfo(defaultValue = "1")
    val version: Int = 1
) {
    companion object {
        fun createComposite(lang: String, key: String): String {
            // For example, "fr" and "welcome" give "fr|welcome".
            return "$lang|$key"
        }
        
        fun create(
            lang: String,
            key: String,
            value: String,
            lastUpdated: Long = System.currentTimeMillis(),
            deleted: Boolean = false,
            etag: String? = null,
            description: String? = null
        ): CachedString {
            // version is not a parameter here, so every row made by create gets version 1.
            return CachedString(
                composite = createComposite(lang, key),
                lang = lang,
                key = key,
                value = value,
                lastUpdated = lastUpdated,
                deleted = deleted,
                etag = etag,
                description = description
            )
        }
    }
}
