/*
 * Checks that the four list screens are linked by buttons, each of which starts the chosen screen
 * and finishes the current one. It also checks that Back is swallowed on those screens and on the
 * import screen.
 */
package com.example.anwesenheitsappandroid

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    private val offen = activity_1_offen::class.java
    private val anwesend = activity_2_anwesend::class.java
    private val ohneAnmeldung = activity_3_ohneAnmeldung::class.java
    private val manuell = activity_4_manuell::class.java

    @Test
    fun eachScreensButtonsOpenTheOtherScreensAndCloseIt() {
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Darwin;Dora;1234570;UID3;anwesend")
        // Each screen maps to its three buttons and the screen each one opens; the digit in a
        // button ID is the number of the screen it leads to.
        val buttons = mapOf(
            offen to listOf(R.id.offen_button2 to anwesend, R.id.offen_button3 to ohneAnmeldung, R.id.offen_button4 to manuell),
            anwesend to listOf(R.id.anwesend_button1 to offen, R.id.anwesend_button3 to ohneAnmeldung, R.id.anwesend_button4 to manuell),
            ohneAnmeldung to listOf(R.id.oA_button1 to offen, R.id.oA_button2 to anwesend, R.id.oA_button4 to manuell),
            manuell to listOf(R.id.manuell_button1 to offen, R.id.manuell_button2 to anwesend, R.id.manuell_button3 to ohneAnmeldung),
        )
        for ((screen, targets) in buttons) for ((button, target) in targets) {
            // A fresh activity per button, since a click finishes the one that was clicked.
            val activity = start(screen)
            activity.findViewById<View>(button).performClick()
            assertEquals(target.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun backDoesNothingOnEveryScreen() {
        // The list screens are started with a loaded list, as after an import.
        load("Adenauer;Anton;1234567;UID1;unentschuldigt", "Darwin;Dora;1234570;UID3;anwesend")
        for (screen in listOf(MainActivity::class.java, offen, anwesend, ohneAnmeldung, manuell)) {
            val activity = start(screen)
            // Finishing is the default Back behaviour, so isFinishing staying false shows each
            // screen overrides it.
            activity.onBackPressed()
            assertFalse(activity.isFinishing)
        }
    }
}
