package com.solrinia.sdk.analytics

/**
 * Analytics callback that the app hands to initialize; the SDK keeps no reference to it yet.
 */
interface SolriniaAnalyticsHandler
