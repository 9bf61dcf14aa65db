/*
 * On each creation, asks BackgroundLocationService to resume a saved trip, if one is configured.
 */
package ru.pellavo.driveforward

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackgroundLocationService.resumeIfConfigured(this)
    }
}
