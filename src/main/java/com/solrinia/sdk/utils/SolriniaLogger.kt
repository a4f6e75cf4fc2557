/*
 * Writes to android.util.Log under one tag. One process-wide flag controls verbose, debug and info
 * output, while warnings and errors always print. The flag can be set directly, through init, or
 * from a ProductionConfig, and getProductionConfig returns its current value.
 */
package com.solrinia.sdk.utils

import android.content.Context
import android.util.Log

object SolriniaLogger {
    
    /**
     * Starts false, so v, d and i print nothing until a setter turns it on.
     */
    private var isDebugEnabled = false
    private const val TAG = "SolriniaSDK"
    
    /**
     * Logging settings for release builds: only whether debug output is on
     */
    data class ProductionConfig(val debugEnabled: Boolean)
    
    fun setDebugEnabled(enabled: Boolean) {
        isDebugEnabled = enabled
    }
    
    /**
     * The context is never read; init only sets the debug flag.
     */
    fun init(context: Context, enabled: Boolean) {
        setDebugEnabled(enabled)
    }
    
    fun getProductionConfig(): ProductionConfig = ProductionConfig(isDebugEnabled)
    
    fun setProductionConfig(config: ProductionConfig) {
        setDebugEnabled(config.debugEnabled)
    }
    
    fun logProductionReadiness() {
        Log.i(TAG, "Logging ready (debug output ${if (isDebugEnabled) "on" else "off"})")
    }
    
    fun v(message: String) {
        if (isDebugEnabled) {
            Log.v(TAG, message)
        }
    }
    
    fun d(message: String) {
        if (isDebugEnabled) {
            Log.d(TAG, message)
        }
    }
    
    fun i(message: String) {
        if (isDebugEnabled) {
            Log.i(TAG, message)
        }
    }
    
    /**
     * Warnings and errors skip the debug check, so these messages reach the log even when debug
     * output is off.
     */
    fun w(message: String) {
        Log.w(TAG, message)
    }
    
    fun w(message: String, throwable: Throwable) {
        Log.w(TAG, message, throwable)
    }
    
    fun e(message: String) {
        Log.e(TAG, message)
    }
    
    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
    
    fun isDebugEnabled(): Boolean = isDebugEnabled
}
