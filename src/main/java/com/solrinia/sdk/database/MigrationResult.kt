/*
 * Holds the outcome of a migration: the moved count and an optional timestamp, or the caught
 * error.
 */
package com.solrinia.sdk.database

sealed class MigrationResult {
    data class Success(
        val migratedCount: Int,
        val lastUpdateTimestamp: Long?
    ) : MigrationResult()
    
    data class Failure(
        val error: Throwable
    ) : MigrationResult()
}
