/*
 * Covers screen 3, which lists the ohne Anmeldung rows and takes NFC cards, and screen 4, where a
 * Matrikelnummer is typed by hand. Known numbers mark their row anwesend, and unknown ones append
 * an ohne Anmeldung row. Each change saves a -neu copy with a BOM, which the import screen accepts
 * again.
 */
package com.example.anwesenheitsappandroid

import android.net.Uri
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Screens3And4Test {

    /**
     * Enters text the way the keyboard's Done key would submit it.
     */
    private fun type(screen: activity_4_manuell, text: String) {
        val feld = screen.findViewById<EditText>(R.id.eingabefeld)
        feld.setText(text)
        feld.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    @Test
    fun cardOnScreen3MarksUnentschuldigtRowAnwesend() {
        load("Adenauer;Anton;1234567;UID3283263748;unentschuldigt", "Bach;Berta;1234568;UID7;unentschuldigt")
        val screen = start(activity_3_ohneAnmeldung::class.java)

        // Read reversed, the bytes give 0xC3B2A104 = 3283263748, which matches Adenauer's UID
        // column, not a Matrikelnummer.
        scan(screen, 0x04, 0xA1, 0xB2, 0xC3)

        assertEquals(listOf(HEADER, "Adenauer;Anton;1234567;UID3283263748;anwesend",
            "Bach;Berta;1234568;UID7;unentschuldigt"), app.csvData)
        assertTrue(played(screen, R.raw.soundok))
    }

    @Test
    fun unknownNumberTypedOnScreen4ShowsOnScreen3() {
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Eastwood;Emil;1234571;UID2;ohne Anmeldung")

        type(start(activity_4_manuell::class.java), "4711")

        // A typed number has no card, so the new row gets UID followed by 17 zeros instead of a
        // number built from bytes.
        assertEquals("4711;nn.;4711;UID00000000000000000;ohne Anmeldung", app.csvData!!.last())
        assertEquals(listOf("Eastwood Emil", "4711 nn."),
            rows(start(activity_3_ohneAnmeldung::class.java), R.id.tableLayoutoA))
    }

    @Test
    fun changesOnScreens3And4SaveNeuCsvWithBomThatImportsAgain() {
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Bach;Berta;1234568;UID2;unentschuldigt")

        type(start(activity_4_manuell::class.java), "1234567")
        assertEquals(app.csvData, savedRows("kurs-neu.csv"))
        // A card on screen 3 that matches nothing appends a UID5 row and saves again to the same
        // file.
        scan(start(activity_3_ohneAnmeldung::class.java), 0x05)
        assertEquals("5;nn.;5;UID5;ohne Anmeldung", app.csvData!!.last())
        assertEquals(app.csvData, savedRows("kurs-neu.csv"))

        // Clearing the list shows the import really reads the saved file: the header, Adenauer,
        // Bach and the card row make 4 lines.
        app.csvData = null
        val main = import(Uri.fromFile(saved("kurs-neu.csv")))
        assertEquals(activity_1_offen::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(4, app.csvData!!.size)
    }

    @Test
    fun numberTypedOnScreen4WithEnterMarksRowAnwesend() {
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Bach;Berta;1234568;UID2;unentschuldigt")
        val screen = start(activity_4_manuell::class.java)
        val feld = screen.findViewById<EditText>(R.id.eingabefeld)

        feld.setText("1234568")
        // The Enter key submits like Done; afterwards the field is emptied and the toast shows
        // Vorname Nachname without a mark.
        feld.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))

        assertEquals("Bach;Berta;1234568;UID2;anwesend", app.csvData!![2])
        assertEquals("Berta Bach", toast())
        assertTrue(played(screen, R.raw.soundok))
        assertEquals("", feld.text.toString())
    }

    @Test
    fun manualEntryIgnoresBlanksDropsSemicolonsAndKeeps30Characters() {
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Bach;Berta;1234568;UID2;unentschuldigt")
        val screen = start(activity_4_manuell::class.java)
        val before = app.csvData

        type(screen, "   ")
        assertEquals(before, app.csvData)
        // Semicolons are stripped, so this reads as 1234567; the next input of 40 characters is
        // cut to its first 30.
        type(screen, "12;345;67")
        assertEquals("Adenauer;Anton;1234567;UID1;anwesend", app.csvData!![1])
        type(screen, "1234567890".repeat(4))
        assertEquals("1234567890".repeat(3) + ";nn.;" + "1234567890".repeat(3) +
            ";UID00000000000000000;ohne Anmeldung", app.csvData!!.last())
    }
}
