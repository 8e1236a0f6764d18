package com.example.anwesenheitsappandroid

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment

val app: AnwesenheitsApp get() = RuntimeEnvironment.getApplication() as AnwesenheitsApp

/** The content URI of the Testdatensatz that MainActivity wrote through MediaStore. */
fun testFileUri(): Uri {
    app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
        null, null, null)!!.use {
        it.moveToLast()
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
    }
}

fun readDownload(uri: Uri): ByteArray = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
