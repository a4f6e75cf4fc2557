package com.solrinia.sdk.utils

import android.util.Log

object SolriniaLogger {
    
    private var isDebugEnabled = false
    private const val TAG = "SolriniaSDK"
    
    fun setDebugEnabled(enabled: Boolean) {
        isDebugEnabled = enabled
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
    
    fun w(message: String) {
        Log.w(TAG, message)
    }
    
    fun e(message: String) {
        Log.e(TAG, message)
    }
    
    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
    
    fun isDebugEnabled(): Boolean = isDebugEnabled
}
