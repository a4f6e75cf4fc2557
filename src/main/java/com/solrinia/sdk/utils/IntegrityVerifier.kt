package com.solrinia.sdk.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object IntegrityVerifier {
    
    private const val HASH_ALGORITHM = "SHA-256"
    
    /**
     * Calculate checksum for a string using SHA-256
     */
    fun calculateChecksum(data: String): String {
        return try {
            val digest = MessageDigest.getInstance(HASH_ALGORITHM)
            val hashBytes = digest.digest(data.toByteArray())
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: NoSuchAlgorithmException) {
            SolriniaLogger.e("SHA-256 algorithm not available: ${e.message}")
            // Fallback to simple hash
            data.hashCode().toString()
        }
    }
    
    /**
     * Calculate checksum for strings catalog (entries sorted by key, joined as "key:value")
     */
    fun calculateCatalogChecksum(strings: Map<String, String>): String {
        val sortedStrings = strings.toSortedMap()
        val concatenated = sortedStrings.entries.joinToString("") { "${it.key}:${it.value}" }
        return calculateChecksum(concatenated)
    }
    
    /**
     * Verify checksum against calculated hash
     */
    fun verifyChecksum(data: String, expectedChecksum: String): Boolean {
        if (expectedChecksum.isBlank()) {
            SolriniaLogger.w("Empty checksum provided for verification")
            return true // Empty checksums are accepted
        }
        
        val calculatedChecksum = calculateChecksum(data)
        val isValid = calculatedChecksum.equals(expectedChecksum, ignoreCase = true)
        
        if (!isValid) {
            SolriniaLogger.e("Checksum mismatch - Expected: $expectedChecksum, Actual: $calculatedChecksum")
        }
        
        return isValid
    }
    
    /**
     * Verify catalog checksum against calculated hash
     */
    fun verifyCatalogChecksum(strings: Map<String, String>, expectedChecksum: String): Boolean {
        if (expectedChecksum.isBlank()) {
            SolriniaLogger.w("Empty catalog checksum provided for verification")
            return true // Empty checksums are accepted
        }
        
        val calculatedChecksum = calculateCatalogChecksum(strings)
        val isValid = calculatedChecksum.equals(expectedChecksum, ignoreCase = true)
        
        if (!isValid) {
            SolriniaLogger.e("Catalog checksum mismatch - Expected: $expectedChecksum, Actual: $calculatedChecksum")
        }
        
        return isValid
    }
    
    /**
     * Generate ETag from data
     */
    fun generateETag(data: String): String {
        val checksum = calculateChecksum(data)
        return "\"${checksum.take(16)}\"" // Use first 16 chars of checksum as ETag
    }
    
    /**
     * Generate ETag from catalog
     */
    fun generateCatalogETag(strings: Map<String, String>): String {
        val checksum = calculateCatalogChecksum(strings)
        return "\"${checksum.take(16)}\"" // Use first 16 chars of checksum as ETag
    }
    
    /**
     * Clean ETag for comparison (remove quotes)
     */
    fun cleanETag(etag: String?): String? {
        return if (etag != null && etag.startsWith("\"") && etag.endsWith("\"")) {
            etag.substring(1, etag.length - 1)
        } else {
            etag
        }
    }
    
    /**
     * Compare two ETags (with or without quotes)
     */
    fun etagsMatch(etag1: String?, etag2: String?): Boolean {
        if (etag1 == null || etag2 == null) return false
        val clean1 = cleanETag(etag1)
        val clean2 = cleanETag(etag2)
        return clean1.equals(clean2, ignoreCase = true)
    }
}
