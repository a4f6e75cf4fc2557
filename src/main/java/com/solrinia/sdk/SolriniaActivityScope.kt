package com.solrinia.sdk

import androidx.appcompat.app.AppCompatActivity

/**
 * Activity-scoped wrapper.
 */
class SolriniaActivityScope(activity: AppCompatActivity) {

}
