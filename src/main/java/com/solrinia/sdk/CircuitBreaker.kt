package com.solrinia.sdk

/**
 * Placeholder type of StringProvider's unused circuitBreaker property; it has no members.
 */
internal class CircuitBreaker
