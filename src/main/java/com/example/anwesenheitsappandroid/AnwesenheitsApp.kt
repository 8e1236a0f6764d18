package com.example.anwesenheitsappandroid

import android.app.Application

/**
 * MainActivity casts applicationContext to this, so it must be the manifest's application class.
 */
class AnwesenheitsApp : Application() {
    // Globale Variablen für die App
    var selectedCsvFileName: String? = null
    var csvData: List<String>? = null
}
