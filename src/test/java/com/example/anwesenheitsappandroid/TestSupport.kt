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
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

const val HEADER = "Name;Vorname;Matrikelnummer;UIDKartennummer;Status"
val BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

/**
 * Every test reaches the list and the file name through this Application instance.
 */
val app: AnwesenheitsApp get() = RuntimeEnvironment.getApplication() as AnwesenheitsApp

/** Puts a list into the app as an import would leave it. */
fun load(vararg rows: String, name: String? = "kurs.csv") {
    app.csvData = listOf(HEADER) + rows
    app.selectedCsvFileName = name
}

/** Starts a screen as the app does, on a device with NFC. */
fun <T : Activity> start(screen: Class<T>): T {
    // The NFC feature has to be set before setup() runs the activity's lifecycle.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    return Robolectric.buildActivity(screen).setup().get()
}

/** Nachname and Vorname of each row that a screen's table shows. */
fun rows(activity: Activity, table: Int): List<String> {
    val layout = activity.findViewById<TableLayout>(table)
    return (0 until layout.childCount).map { i ->
        val row = layout.getChildAt(i) as TableRow
        "${(row.getChildAt(0) as TextView).text} ${(row.getChildAt(1) as TextView).text}"
    }
}

/** Holds a card with this UID to the screen's NFC reader. */
fun scan(activity: Activity, vararg uid: Int) {
    // createMockTag is hidden API, so it is reached through reflection. The tag carries no tech
    // list and no extras.
    val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java,
        Array<Bundle>::class.java, Long::class.javaPrimitiveType)
        .invoke(null, ByteArray(uid.size) { uid[it].toByte() }, intArrayOf(), arrayOf<Bundle>(), 0L) as Tag
    shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag)
}

fun played(activity: Activity, sound: Int): Boolean {
    // This reads the private field "soundPool" by name, so renaming that field breaks these
    // checks.
    val pool = activity.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(activity)
    return shadowOf(pool as SoundPool).wasResourcePlayed(sound)
}

fun saved(name: String) = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)

/** The rows of a list saved to Downloads, one a line, after its BOM. */
fun savedRows(name: String): List<String> {
    val bytes = saved(name).readBytes()
    assertArrayEquals(BOM, bytes.copyOf(3))
    // dropLast(1) removes the empty string that lines() yields after the saved file's final
    // newline.
    return String(bytes, 3, bytes.size - 3).lines().dropLast(1)
}

/** Picks a file (by default the Testdatensatz) in the import screen's picker; returns that screen. */
fun import(file: Uri? = null): MainActivity {
    val main = start(MainActivity::class.java)
    main.findViewById<Button>(R.id.button2).performClick()
    val picker = shadowOf(main).nextStartedActivityForResult
    // The import button has to open a picker for any type. receiveResult then hands back the
    // chosen URI as if the user had picked it.
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
    assertEquals("*/*", picker.intent.type)
    shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file ?: testFileUri()))
    return main
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** The content URI of the Testdatensatz that MainActivity wrote through MediaStore. */
fun testFileUri(): Uri {
    app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
        null, null, null)!!.use {
        // The last row is taken to be the newest download, which is the file MainActivity just
        // inserted.
        it.moveToLast()
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
    }
}

fun readDownload(uri: Uri): ByteArray = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
