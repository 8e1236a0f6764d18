/*
 * Lists the data rows whose status is "unentschuldigt" from the CSV lines shared through
 * AnwesenheitsApp, and marks them "anwesend" on a double tap or when a matching NFC-A card is read
 * while the screen is resumed. Every change works on a copy of app.csvData and stores the new list
 * back into app.csvData. It then rewrites the "-neu" file in Downloads through savecsvdata and
 * rebuilds the table through refreshTable. A card that matches no row is appended with status
 * "ohne Anmeldung". The image buttons switch to the other list screens and finish this one.
 */
package com.example.anwesenheitsappandroid

import android.media.SoundPool
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Environment
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.nio.charset.StandardCharsets

/**
 * File-private, so each activity file keeps its own adapter without clashing names.
 * NFC-Adapter des Geräts, wird in onCreate gesetzt
 */
private var nfcAdapter: NfcAdapter? = null

class activity_1_offen : AppCompatActivity() {

    /**
     * Created in onCreate and released in onDestroy. soundId and soundFailId hold the sample ids
     * returned by load, which play later uses for the success and the no-match feedback.
     */
    private lateinit var soundPool: SoundPool
    private var soundId = 0
    private var soundFailId = 0

    /**
     * Empty, so the back key does nothing here; the image buttons are the way to move between
     * screens.
     */
    override fun onBackPressed() {
        // Zurück-Taste ohne Funktion
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces the night theme app-wide; setting it before super.onCreate lets this activity be
        // created in that mode.
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_YES
        )
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContentView(R.layout.activity_activity1_offen)

        // With edge-to-edge the layout draws behind the system bars, so the root is padded by
        // their sizes; returning the insets passes them on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // 🔊 Sound vorbereiten
        soundPool = SoundPool.Builder()
            .setMaxStreams(2)
            .build()

        soundId = soundPool.load(this, R.raw.soundok, 1)
        soundFailId = soundPool.load(this, R.raw.soundfail, 1)

        val button2 = findViewById<ImageView>(R.id.offen_button2)
        // Each button starts another list screen and finishes this one, so the list screens do not
        // pile up on the back stack.
        button2.setOnClickListener {
            val intent = Intent(this, activity_2_anwesend::class.java)
            startActivity(intent)
            finish()
        }

        val button3 = findViewById<ImageView>(R.id.offen_button3)
        button3.setOnClickListener {
            val intent = Intent(this, activity_3_ohneAnmeldung::class.java)
            startActivity(intent)
            finish()
        }

        val button4 = findViewById<ImageView>(R.id.offen_button4)
        button4.setOnClickListener {
            val intent = Intent(this, activity_4_manuell::class.java)
            startActivity(intent)
            finish()
        }

        // 🔄 Tabelle neu aufbauen
        refreshTable()

        // 🧩 NFC vorbereiten
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
    }

    /**
     * Clears the table, then adds a row with last name and first name for each data line that has
     * at least five fields and a trimmed status equal to "unentschuldigt", ignoring case.
     */
    fun refreshTable() {
        val app = applicationContext as AnwesenheitsApp
        // Each row's double-tap handler captures this mutable copy. Both change paths call
        // refreshTable after writing, so the handlers built then hold a copy of the new list.
        val csvContent = app.csvData?.toMutableList()
        val tableLayout = findViewById<TableLayout>(R.id.tableLayoutOffen)
        tableLayout.removeAllViews()

        if (csvContent == null) {
            Toast.makeText(this, "❌ Keine CSV-Daten gefunden", Toast.LENGTH_LONG).show()
            return
        }

        // drop(1) skips the header, so i is shifted by one: the third data line has i = 2 and is
        // written back to csvContent[3].
        for ((i, zeile) in csvContent.drop(1).withIndex()) {
            // Kept mutable so the status field can be replaced; the other fields are joined back
            // with ";" untrimmed, as read.
            val felder = zeile.split(";").toMutableList()
            if (felder.size >= 5 && felder[4].trim().equals("unentschuldigt", true)) {
                val zeileView = TableRow(this)

                val nachnameView = TextView(this).apply {
                    text = felder[0].trim()
                    setPadding(16, 8, 16, 8)
                    textSize = 20f  // 👈 In SP! (Voraussetzung für *Skalierung* des Systems, siehe unter: Einstellungen -> Anzeige -> Anzeigegröße & Text -> ...)
                }

                val vornameView = TextView(this).apply {
                    text = felder[1].trim()
                    setPadding(16, 8, 16, 8)
                    textSize = 20f  // 👈 In SP! (Voraussetzung für *Skalierung* des Systems, siehe unter: Einstellungen -> Anzeige -> Anzeigegröße & Text -> ...)
                }

                zeileView.addView(nachnameView)
                zeileView.addView(vornameView)

                // 🎯 Double Tap-Erkennung auf ganze Zeile
                val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onDoubleTap(e: MotionEvent): Boolean {
                        // app.csvData must be set before refreshTable and savecsvdata run, because
                        // both read it rather than this copy.
                        felder[4] = "anwesend"
                        val neueZeile = felder.joinToString(";")
                        csvContent[i + 1] = neueZeile
                        app.csvData = csvContent // speichern

                        val kurzanzeige = "${felder[1].trim()} ${felder[0].trim()}"
                        Toast.makeText(this@activity_1_offen, "✅ $kurzanzeige", Toast.LENGTH_SHORT).show()
                        soundPool.play(soundId, 1f, 1f, 1, 0, 1f)

                        refreshTable()
                        savecsvdata()  // 🔥 Datei sofort aktualisieren!
                        return true
                    }
                })

                // Returning true claims every event of the touch, including the down event that
                // GestureDetector needs to detect a double tap.
                zeileView.setOnTouchListener { _, event ->
                    gestureDetector.onTouchEvent(event)
                    true
                }

                tableLayout.addView(zeileView)
            }
        }
    }

    /**
     * Writes app.csvData to public Downloads under the picked name with "-neu" before the last
     * dot. For example, "kurs.csv" gives "kurs-neu.csv", "a.b.csv" gives "a.b-neu.csv", "liste"
     * gives "liste-neu.csv", and no picked name gives "datei-neu.csv". An old file of that name is
     * deleted, then a UTF-8 BOM and every line plus "\n" are written, so the result passes
     * MainActivity's BOM and header checks. Failures only show a toast.
     */
    fun savecsvdata() {
        val app = applicationContext as AnwesenheitsApp
        val csvContent = app.csvData  // ⬅ Hier nimmst du deinen geänderten Inhalt
        val originalFileName = app.selectedCsvFileName ?: "datei.csv"  // Sicherheitshalber Fallback

        if (csvContent == null) {
            Toast.makeText(this, "❌ Keine CSV-Daten zum Speichern gefunden", Toast.LENGTH_LONG).show()
            return
        }

        // Neuer Dateiname mit "-neu"
        val newFileName = originalFileName.substringBeforeLast(".") + "-neu.csv"

        try {
            // Download-Ordner verwenden 📥
            val downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val newFile = File(downloadFolder, newFileName)

            // Datei neu anlegen/überschreiben
            if (newFile.exists()) {
                newFile.delete()
            }

            val outputStream = FileOutputStream(newFile)

            // BOM (Byte Order Mark) für UTF-8
            outputStream.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))

            // Neue CSV-Daten reinschreiben
            for (zeile in csvContent) {
                val zeileMitNewline = zeile + "\n"
                outputStream.write(zeileMitNewline.toByteArray(StandardCharsets.UTF_8))
            }

            outputStream.flush()
            outputStream.close()

        } catch (e: Exception) {
            Toast.makeText(this, "⚠️ Fehler beim Speichern: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reader mode is on only between onResume and onPause. It polls NFC-A tags only and skips the
     * NDEF check because only the tag ID is used. Platform sounds are muted so the SoundPool clips
     * give the feedback, and the presence check runs every 100 ms.
     */
    override fun onResume() {
        super.onResume()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val options = Bundle().apply {
            // This key sets the presence-check delay in milliseconds for reader mode.
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 100)
        }

        nfcAdapter?.enableReaderMode(
            this,
            { tag ->
                val uid = tag.id
                if (uid != null && uid.isNotEmpty()) {
                    // The ID bytes are reversed, printed as two-digit hex and read as a positive
                    // number: bytes 04 A1 give "A104" and then "41220".
                    val reversedUid = uid.reversedArray()
                    val hexUid = reversedUid.joinToString("") { "%02X".format(it) }
                    val dezimalUid = BigInteger(hexUid, 16).toString()

                    // Handed to the UI thread because handleUIDScan updates views, shows toasts
                    // and replaces the shared list.
                    runOnUiThread {
                        handleUIDScan(dezimalUid)
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, "❌ UID konnte nicht gelesen werden", Toast.LENGTH_LONG).show()
                    }
                }
            },
            NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
            options
        )
    }

    override fun onPause() {
        super.onPause()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        nfcAdapter?.disableReaderMode(this)
    }

    /**
     * Finds the first data row whose trimmed Matrikelnummer equals eingabe or whose trimmed UID
     * column equals "UID" + eingabe. Only a match with status "unentschuldigt" changes, to
     * "anwesend"; any other status just gives the "bereits erfasst" toast. Rows with fewer than
     * five fields are never matched.
     */
    fun handleUIDScan(eingabe: String) {
        val app = applicationContext as AnwesenheitsApp
        val csvContent = app.csvData?.toMutableList()

        // A header-only list counts as no data, so even an unknown card is not appended then.
        if (csvContent == null || csvContent.size < 2) {
            Toast.makeText(this, "❌ Keine CSV-Daten vorhanden", Toast.LENGTH_LONG).show()
            return
        }

        val kopfzeile = csvContent[0]
        val daten = csvContent.drop(1).toMutableList()

        var eintragGefunden = false

        for (i in daten.indices) {
            val zeile = daten[i].split(";").toMutableList()
            if (zeile.size >= 5) {
                val matrikel = zeile[2].trim()
                val uid = zeile[3].trim()
                val status = zeile[4].trim()

                if (eingabe == matrikel || ("UID$eingabe" == uid)) {
                    eintragGefunden = true

                    if (status.equals("unentschuldigt", true)) {
                        zeile[4] = "anwesend"
                        daten[i] = zeile.joinToString(";")
                        app.csvData = listOf(kopfzeile) + daten  // ✅ WICHTIG: neu setzen!
                        savecsvdata()
                        val kurzanzeige = "${zeile[1].trim()} ${zeile[0].trim()}"  // Index 0 = Nachname, Index 1 = Vorname
                        Toast.makeText(this, "✅ $kurzanzeige", Toast.LENGTH_SHORT).show()
                        soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
                        refreshTable()
                    } else {
                        Toast.makeText(this, "⚠️ Daten bereits erfasst", Toast.LENGTH_SHORT).show()
                    }
                    break
                }
            }
        }

        if (!eintragGefunden && eingabe.isNotBlank()) {
            // Unknown input fills name, Matrikelnummer and UID: "41220" gives
            // "41220;nn.;41220;UID41220;ohne Anmeldung". A second scan of that card then matches
            // this row and is reported as already recorded instead of being added again.
            val neueZeile = "$eingabe;nn.;$eingabe;UID$eingabe;ohne Anmeldung"
            daten.add(neueZeile)
            app.csvData = listOf(kopfzeile) + daten  // ✅ WICHTIG: neu setzen!
            savecsvdata()
            Toast.makeText(this, "❌ $eingabe", Toast.LENGTH_SHORT).show()
            soundPool.play(soundFailId, 1f, 1f, 1, 0, 1f)
            refreshTable()
        }
    }
}
