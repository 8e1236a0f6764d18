/*
 * Checks the import screen's start state: dark mode forced, import button visible and no toast. It
 * also checks that a Testdatensatz is written to Downloads with a UTF-8 BOM, the five-column
 * header and 26 rows.
 */
package com.example.anwesenheitsappandroid

import android.widget.Button
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsImportButtonAndWritesTestFileThroughMediaStore() {
        val activity = start(MainActivity::class.java)

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(activity.findViewById<Button>(R.id.button2).isShown)
        assertEquals(null, toast())
        val bytes = readDownload(testFileUri())
        assertArrayEquals(BOM, bytes.copyOf(3))
        // Decoded after skipping the 3 BOM bytes.
        val lines = String(bytes, 3, bytes.size - 3, Charsets.UTF_8).lines()
        assertEquals("Name;Vorname;Matrikelnummer;UIDKartennummer;Status", lines[0])
        // lines() would end with an empty entry after a trailing newline, so the Zeiss row being
        // last shows the file has none.
        assertEquals(26, lines.drop(1).size)
        assertEquals("Zeiss;Zacharias;1234592;UID12345678901234525;offen", lines.last())
    }
}
