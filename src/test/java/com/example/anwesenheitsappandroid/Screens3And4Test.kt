package com.example.anwesenheitsappandroid

import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Screens3And4Test {

    private fun type(screen: activity_4_manuell, text: String) {
        val feld = screen.findViewById<EditText>(R.id.eingabefeld)
        feld.setText(text)
        feld.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    @Test
    fun cardOnScreen3MarksUnentschuldigtRowAnwesend() {
        load("Adenauer;Anton;1234567;UID3283263748;unentschuldigt", "Bach;Berta;1234568;UID7;unentschuldigt")
        val screen = start(activity_3_ohneAnmeldung::class.java)

        scan(screen, 0x04, 0xA1, 0xB2, 0xC3)

        assertEquals(listOf(HEADER, "Adenauer;Anton;1234567;UID3283263748;anwesend",
            "Bach;Berta;1234568;UID7;unentschuldigt"), app.csvData)
        assertTrue(played(screen, R.raw.soundok))
    }

    @Test
    fun unknownNumberTypedOnScreen4ShowsOnScreen3() {
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Eastwood;Emil;1234571;UID2;ohne Anmeldung")

        type(start(activity_4_manuell::class.java), "4711")

        assertEquals("4711;nn.;4711;UID00000000000000000;ohne Anmeldung", app.csvData!!.last())
        assertEquals(listOf("Eastwood Emil", "4711 nn."),
            rows(start(activity_3_ohneAnmeldung::class.java), R.id.tableLayoutoA))
    }

    @Test
    fun changesOnScreens3And4SaveNeuCsvWithBomThatImportsAgain() {
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Bach;Berta;1234568;UID2;unentschuldigt")
        val file = saved("kurs-neu.csv")

        type(start(activity_4_manuell::class.java), "1234567")
        assertEquals(app.csvData, String(file.readBytes().drop(3).toByteArray()).lines().dropLast(1))
        scan(start(activity_3_ohneAnmeldung::class.java), 0x05)
        val bytes = file.readBytes()
        assertArrayEquals(BOM, bytes.copyOf(3))
        assertEquals(app.csvData, String(bytes, 3, bytes.size - 3).lines().dropLast(1))
        assertEquals("5;nn.;5;UID5;ohne Anmeldung", app.csvData!!.last())

        app.csvData = null
        val main = import(Uri.fromFile(file))
        assertEquals(activity_1_offen::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(4, app.csvData!!.size)
    }
}
