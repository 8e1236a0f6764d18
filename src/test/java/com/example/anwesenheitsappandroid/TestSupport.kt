package com.example.anwesenheitsappandroid

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.media.SoundPool
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

const val HEADER = "Name;Vorname;Matrikelnummer;UIDKartennummer;Status"
val BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

val app: AnwesenheitsApp get() = RuntimeEnvironment.getApplication() as AnwesenheitsApp

/** Puts a list into the app as an import would leave it. */
fun load(vararg rows: String, name: String? = "kurs.csv") {
    app.csvData = listOf(HEADER) + rows
    app.selectedCsvFileName = name
}

/** Starts a screen as the app does, on a device with NFC. */
fun <T : Activity> start(screen: Class<T>): T {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    return Robolectric.buildActivity(screen).setup().get()
}

/** Nachname and Vorname of each row that a screen's table shows. */
fun rows(activity: Activity, table: Int): List<String> =
    (0 until activity.findViewById<TableLayout>(table).childCount).map { i ->
        val row = activity.findViewById<TableLayout>(table).getChildAt(i) as TableRow
        "${(row.getChildAt(0) as TextView).text} ${(row.getChildAt(1) as TextView).text}"
    }

/** Holds a card with this UID to the screen's NFC reader. */
fun scan(activity: Activity, vararg uid: Int) {
    val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java,
        Array<Bundle>::class.java, Long::class.javaPrimitiveType)
        .invoke(null, ByteArray(uid.size) { uid[it].toByte() }, intArrayOf(), arrayOf<Bundle>(), 0L) as Tag
    shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag)
}

fun played(activity: Activity, sound: Int): Boolean {
    val pool = activity.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(activity)
    return shadowOf(pool as SoundPool).wasResourcePlayed(sound)
}

fun saved(name: String) = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)

/** Picks this file in the import screen's picker; returns the import screen. */
fun import(uri: Uri): MainActivity {
    val main = start(MainActivity::class.java)
    main.findViewById<Button>(R.id.button2).performClick()
    val picker = shadowOf(main).nextStartedActivityForResult
    shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    return main
}

/** The content URI of the Testdatensatz that MainActivity wrote through MediaStore. */
fun testFileUri(): Uri {
    app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
        null, null, null)!!.use {
        it.moveToLast()
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
    }
}

fun readDownload(uri: Uri): ByteArray = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
