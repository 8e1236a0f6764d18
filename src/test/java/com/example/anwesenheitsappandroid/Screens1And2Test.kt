/*
 * Covers screen 1, which lists rows with status unentschuldigt, and screen 2, which lists rows
 * with status anwesend. It checks how a double tap or an NFC card marks a row anwesend and how an
 * unknown card adds an ohne Anmeldung row. Every change is written to Downloads under the loaded
 * file name with -neu added, or as datei-neu.csv when no name is set.
 */
package com.example.anwesenheitsappandroid

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Screens1And2Test {

    @Test
    fun doubleTapOnScreen1MarksRowAnwesendAndSaves() {
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Bach;Berta;1234568;UID2;unentschuldigt",
            "Darwin;Dora;1234570;UID3;anwesend")
        val screen = start(activity_1_offen::class.java)
        // Screen 1 lists only the unentschuldigt rows, as Nachname Vorname; Darwin is already
        // anwesend.
        assertEquals(listOf("Adenauer Anton", "Bach Berta"), rows(screen, R.id.tableLayoutOffen))

        val row = screen.findViewById<android.widget.TableLayout>(R.id.tableLayoutOffen).getChildAt(0)
        val t = SystemClock.uptimeMillis()
        // Two taps of 50 ms each with 100 ms between them, all sharing the first down time, so the
        // screen's gesture handling sees a double tap.
        for ((at, action) in listOf(0 to MotionEvent.ACTION_DOWN, 50 to MotionEvent.ACTION_UP,
                150 to MotionEvent.ACTION_DOWN, 200 to MotionEvent.ACTION_UP)) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, 10f, 10f, 0))
        }

        assertEquals("✅ Anton Adenauer", toast())
        assertTrue(played(screen, R.raw.soundok))
        assertEquals(listOf("Bach Berta"), rows(screen, R.id.tableLayoutOffen))
        assertEquals("Adenauer;Anton;1234567;UID1;anwesend", app.csvData!![1])
        assertEquals(app.csvData, savedRows("kurs-neu.csv"))
    }

    @Test
    fun screen2ListsTheAnwesendRows() {
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Darwin;Dora;1234570;UID3;anwesend",
            "Eastwood;Emil;1234571;UID4;ohne Anmeldung", "Federer;Friedrich;1234572;UID5;anwesend")

        assertEquals(listOf("Darwin Dora", "Federer Friedrich"),
            rows(start(activity_2_anwesend::class.java), R.id.tableLayoutAnwesend))
    }

    @Test
    fun cardOnScreen1MatchesMatrikelnummerFromReversedUidBytes() {
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Bach;Berta;1234568;UID2;unentschuldigt")
        val screen = start(activity_1_offen::class.java)

        scan(screen, 0x87, 0xD6, 0x12) // read reversed: 0x12D687 = 1234567

        // The card number is matched against the Matrikelnummer, the row's status becomes
        // anwesend, and the toast names Vorname before Nachname.
        assertEquals("Adenauer;Anton;1234567;UID1;anwesend", app.csvData!![1])
        assertEquals("✅ Anton Adenauer", toast())
        assertTrue(played(screen, R.raw.soundok))
        assertEquals(listOf("Bach Berta"), rows(screen, R.id.tableLayoutOffen))
        assertEquals(app.csvData, savedRows("kurs-neu.csv"))
    }

    @Test
    fun unknownCardOnScreen2AddsOhneAnmeldungRowSavedAsDateiNeu() {
        // name = null makes the save go to datei-neu.csv instead of kurs-neu.csv.
        load("Darwin;Dora;1234570;UID3;anwesend", "Bach;Berta;1234568;UID2;unentschuldigt", name = null)
        val screen = start(activity_2_anwesend::class.java)

        // Bytes 01 02 read reversed give 0x0201 = 513, which matches no row, so a row with 513 as
        // name and Matrikelnummer is appended.
        scan(screen, 0x01, 0x02)

        assertEquals("513;nn.;513;UID513;ohne Anmeldung", app.csvData!!.last())
        assertEquals("❌ 513", toast())
        assertTrue(played(screen, R.raw.soundfail))
        assertEquals(app.csvData, savedRows("datei-neu.csv"))
    }

    @Test
    fun recordedCardAndEmptyUidChangeNothing() {
        load("Darwin;Dora;1234570;UID3;anwesend", "Eastwood;Emil;1234571;UID4;ohne Anmeldung")
        val before = app.csvData
        val screen = start(activity_2_anwesend::class.java)

        // 0x04 gives UID4, Eastwood's card, which is already recorded as ohne Anmeldung; the scan
        // after it has no bytes and so an empty UID.
        scan(screen, 0x04)
        assertEquals("⚠️ Daten bereits erfasst", toast())
        scan(screen)
        assertEquals("❌ UID konnte nicht gelesen werden", toast())
        assertEquals(before, app.csvData)
    }
}
