package com.solrinia.sdk

/**
 * Placeholder type of StringProvider's unused experiment resolver property; it has no members.
 */
internal class ExperimentResolver
