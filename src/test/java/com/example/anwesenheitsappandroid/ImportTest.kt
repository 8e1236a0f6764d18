/*
 * Drives the import screen through file picks: the Testdatensatz written at start is accepted and
 * opens screen 1, while each refused file must show its own toast, keep the list and file name
 * loaded before, and leave the screen open. It also checks that the picked stream is closed after
 * both accepted and refused picks.
 */
package com.example.anwesenheitsappandroid

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream

@RunWith(RobolectricTestRunner::class)
class ImportTest {

    @Test
    fun pickedTestFileOpensScreen1WithOffenTurnedUnentschuldigt() {
        // Without a URI the picker returns the Testdatensatz from MediaStore.
        val main = import()

        assertEquals(activity_1_offen::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertEquals("Testdatensatz.csv.csv", app.selectedCsvFileName)
        val data = app.csvData!!
        // Header plus 26 rows, so data[1] is the first row.
        assertEquals(27, data.size)
        assertEquals("Adenauer;Anton;1234567;UID12345678901234500;unentschuldigt", data[1])
        assertEquals("Darwin;Dora;1234570;UID12345678901234503;anwesend", data[4])
        assertEquals("Eastwood;Emil;1234571;UID12345678901234504;ohne Anmeldung", data[5])
    }

    @Test
    fun refusedFilesKeepEarlierDataAndShowTheirToast() {
        // Joins the lines with \n behind a UTF-8 BOM unless bom is false; with no lines only the
        // BOM remains, which fails the header check.
        fun file(vararg lines: String, bom: Boolean = true): Uri {
            val f = File.createTempFile("liste", ".csv", app.cacheDir)
            f.writeBytes((if (bom) BOM else ByteArray(0)) + lines.joinToString("\n").toByteArray())
            return Uri.fromFile(f)
        }
        val row = "Bach;Berta;1234568;UID2;offen"
        val headerToast = "❌ Dies ist keine gültige Anmeldeliste der Kursverwaltung KVHMZM."
        val refused = listOf(
            file(HEADER, row, bom = false) to "❌ Datei ist nicht in UTF-8 mit BOM kodiert",
            file("Name;Vorname;Matrikelnummer;UIDKartennummer", row) to headerToast,
            file(HEADER, *Array(501) { row }) to "❌ Datei enthält mehr als 500 Einträge",
            file() to headerToast,
            Uri.fromFile(File(app.cacheDir, "fehlt.csv")) to "Fehler beim Lesen der Datei",
        )
        for ((uri, message) in refused) {
            // Reloaded each round so every refusal is checked against the same list named
            // kurs.csv.
            load("Adenauer;Anton;1234567;UID1;anwesend", "Darwin;Dora;1234570;UID3;unentschuldigt")
            val main = import(uri)
            assertEquals(message, toast())
            assertEquals(listOf(HEADER, "Adenauer;Anton;1234567;UID1;anwesend",
                "Darwin;Dora;1234570;UID3;unentschuldigt"), app.csvData)
            assertEquals("kurs.csv", app.selectedCsvFileName)
            assertFalse(main.isFinishing)
        }

        import(file(HEADER, *Array(500) { row }))
        // 500 rows are still accepted: with the header that gives 501.
        assertEquals(501, app.csvData!!.size)

        // Registering the stream makes the resolver return this exact stream, so its channel shows
        // whether the import closed it.
        for (picked in listOf(file(HEADER, row), file(HEADER, row, bom = false))) {
            val stream = FileInputStream(picked.path)
            shadowOf(app.contentResolver).registerInputStream(picked, stream)
            import(picked)
            assertFalse("the picked file stays open", stream.channel.isOpen)
        }
    }
}
