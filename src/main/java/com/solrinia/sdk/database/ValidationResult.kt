package com.solrinia.sdk.database

/**
 * Outcome of MigrationHelper.validateMigration; Failure carries the caught exception.
 */
sealed class ValidationResult {
    data class Success(
        val totalStrings: Int,
        val languageCount: Int,
        val languages: List<String>
    ) : ValidationResult()

    data class Failure(
        val error: Throwable
    ) : ValidationResult()
}
