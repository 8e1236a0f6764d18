/*
 * Lists the data rows whose status is "ohne Anmeldung", which includes each number that
 * handleUIDScan could not match and therefore appended. Data comes from and goes back to
 * app.csvData in AnwesenheitsApp. Each change is written to the "-neu" file in Downloads by
 * savecsvdata and followed by refreshTable. NFC-A reader mode runs only between onResume and
 * onPause, and the image buttons switch to the other list screens and finish this one.
 */
package com.example.anwesenheitsappandroid

import android.content.Intent
import android.media.SoundPool
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.math.BigInteger

private var nfcAdapter: NfcAdapter? = null

class activity_3_ohneAnmeldung : AppCompatActivity() {

    /**
     * Set up in onCreate and released in onDestroy; soundId and soundFailId are the sample ids
     * that load returned.
     */
    private lateinit var soundPool: SoundPool
    private var soundId = 0
    private var soundFailId = 0

    /**
     * Empty, so the back key has no effect on this screen.
     */
    override fun onBackPressed() {
        // Back-Button deaktivieren
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the forced dark mode applies when this activity is
        // built.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_activity3_ohne_anmeldung)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Sound initialisieren
        soundPool = SoundPool.Builder().setMaxStreams(2).build()
        soundId = soundPool.load(this, R.raw.soundok, 1)
        soundFailId = soundPool.load(this, R.raw.soundfail, 1)
        val button1: ImageView = findViewById(R.id.oA_button1)
        button1.setOnClickListener {
            val intent = Intent(this, activity_1_offen::class.java)
            startActivity(intent)
            finish() // aktuelle Activity schließen
        }

        val button2: ImageView = findViewById(R.id.oA_button2)
        button2.setOnClickListener {
            val intent = Intent(this, activity_2_anwesend::class.java)
            startActivity(intent)
            finish()
        }

        val button4: ImageView = findViewById(R.id.oA_button4)
        button4.setOnClickListener {
            val intent = Intent(this, activity_4_manuell::class.java)
            startActivity(intent)
            finish()
        }
        refreshTable()
    }

    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
    }

    /**
     * Rebuilds the whole table: after clearing it, every line after the header with at least five
     * fields and a trimmed status of "ohne Anmeldung" (case ignored) gets a row with last name and
     * first name. For an appended unknown card, that row is the scanned number followed by "nn.".
     */
    fun refreshTable() {
        val globalData = applicationContext as AnwesenheitsApp
        val csvContent = globalData.csvData
        val tableLayout = findViewById<TableLayout>(R.id.tableLayoutoA)

        tableLayout.removeAllViews() // Vorherige Anzeige entfernen

        if (csvContent == null) {
            Toast.makeText(this, "\u274c Keine CSV-Daten gefunden", Toast.LENGTH_LONG).show()
            return
        }

        for (line in csvContent.drop(1)) {
            val werte = line.split(";")
            // Lines with fewer than five fields are skipped rather than failing on werte[4].
            if (werte.size < 5) continue

            val status = werte[4].trim()

            if (status.equals("ohne Anmeldung", ignoreCase = true)) {
                val row = TableRow(this)

                val nachname = TextView(this).apply {
                    text = werte[0].trim()
                    setPadding(16, 8, 16, 8)
                    textSize = 20f
                }

                val vorname = TextView(this).apply {
                    text = werte[1].trim()
                    setPadding(16, 8, 16, 8)
                    textSize = 20f
                }

                row.addView(nachname)
                row.addView(vorname)
                tableLayout.addView(row)
            }
        }
    }

    /**
     * A picked "kurs.csv" is saved as "kurs-neu.csv" in public Downloads, replacing an earlier
     * one; without a picked name, "datei-neu.csv" is used. The BOM and the "\n" after every line
     * keep the file in the form MainActivity accepts on import. Errors are shown in a toast and
     * not rethrown.
     */
    fun savecsvdata() {
        val globalData = applicationContext as AnwesenheitsApp
        val csvContent = globalData.csvData
        val orignalfileName = globalData.selectedCsvFileName ?: "datei.csv"

        if (csvContent == null) {
            Toast.makeText(this, "\u274c Keine CSV-Daten zum Speichern gefunden", Toast.LENGTH_LONG).show()
            return
        }

        val filename = orignalfileName.substringBeforeLast(".") + "-neu.csv"

        try {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = java.io.File(downloadDir, filename)
            if (file.exists()) {
                file.delete()
            }
            val outputStream = java.io.FileOutputStream(file)

            outputStream.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))

            for (line in csvContent) {
                outputStream.write((line + "\n").toByteArray(Charsets.UTF_8))
            }

            outputStream.flush()
            outputStream.close()

        } catch (e: Exception) {
            Toast.makeText(this, "\u26a0\ufe0f Fehler beim Speichern: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }    //region NFC reading
    /**
     * Matches the first data row with at least five fields, either by trimmed Matrikelnummer or by
     * "UID" + eingabe against the trimmed UID column, then stops. "unentschuldigt" turns into
     * "anwesend", which moves the person to the present list without changing this table. Any
     * other status only gives the "bereits erfasst" toast.
     */
    fun handleUIDScan(eingabe: String) {
        val globalData = applicationContext as AnwesenheitsApp
        val csvOriginal = globalData.csvData?.toMutableList()

        // Fewer than two lines means no data rows, and then even an unknown number is not
        // appended.
        if (csvOriginal == null || csvOriginal.size < 2) {
            Toast.makeText(this, "\u274c Keine CSV-Daten vorhanden", Toast.LENGTH_LONG).show()
            return
        }

        val header = csvOriginal[0]
        // Working copy without the header; the shared list changes only when header plus daten are
        // assigned to csvData.
        val daten = csvOriginal.drop(1).toMutableList()

        var eintragGefunden = false

        for (i in daten.indices) {
            val zeile = daten[i].split(";").toMutableList()
            if (zeile.size < 5) continue

            val matrikel = zeile[2].trim()
            val uid = zeile[3].trim()
            val status = zeile[4].trim()

            if (eingabe == matrikel || "UID" + eingabe == uid) {
                eintragGefunden = true

                if (status.equals("unentschuldigt", ignoreCase = true)) {
                    zeile[4] = "anwesend"
                    daten[i] = zeile.joinToString(";")

                    // CSV speichern + global setzen
                    globalData.csvData = mutableListOf(header) + daten
                    // Saving comes after the assignment because savecsvdata reads
                    // globalData.csvData.
                    savecsvdata()

                    val nachname = zeile[0].trim()
                    val vorname = zeile[1].trim()
                    Toast.makeText(this, vorname + " " + nachname, Toast.LENGTH_SHORT).show()
                    soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
                    refreshTable()

                } else {
                    Toast.makeText(this, "\u26a0\ufe0f Daten bereits erfasst", Toast.LENGTH_SHORT).show()
                }
                break
            }
        }

        // Falls kein Eintrag gefunden wurde → als "ohne Anmeldung" hinzufügen
        if (!eintragGefunden && eingabe.isNotBlank()) {
            // Input "41220" adds "41220;nn.;41220;UID41220;ohne Anmeldung", which shows up here
            // after refreshTable. A second scan of the same card matches it by Matrikelnummer and
            // is reported as already recorded.
            val neueZeile = eingabe + ";nn.;" + eingabe + ";UID" + eingabe + ";ohne Anmeldung"
            daten.add(neueZeile)

            // CSV speichern + global setzen
            globalData.csvData = mutableListOf(header) + daten
            savecsvdata()

            Toast.makeText(this, eingabe, Toast.LENGTH_SHORT).show()
            soundPool.play(soundFailId, 1f, 1f, 1, 0, 1f)
            refreshTable()
        }
    }
    override fun onResume() {
        super.onResume()
        // NFC aktivieren
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val options = Bundle()
        // The presence check runs every 100 ms. Together with polling NFC-A only, skipping the
        // NDEF check and muting platform sounds, only the tag ID is used and the app's own clips
        // replace the system sound.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 100) // in ms

        nfcAdapter?.enableReaderMode(
            this,
            { tag: Tag ->
                val uidBytes = tag.id
                if (uidBytes != null && uidBytes.isNotEmpty()) {
                    // Reversed bytes to hex to decimal: A1 04 reversed is "04A1", which is 1185.
                    val reversedBytes = uidBytes.reversedArray()
                    val uidHex = reversedBytes.joinToString("") { "%02X".format(it) }
                    val uidDecimal = BigInteger(uidHex, 16).toString()

                    // Posted to the UI thread because handleUIDScan changes views and shows
                    // toasts.
                    runOnUiThread {
                        handleUIDScan(uidDecimal) // Verarbeite den UID-String
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, "\u274c UID konnte nicht gelesen werden", Toast.LENGTH_LONG).show()
                    }
                }
            },
            NfcAdapter.FLAG_READER_NFC_A
                    or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
            options
        )
    }

    override fun onPause() {
        super.onPause()
        // NFC deaktivieren
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        nfcAdapter?.disableReaderMode(this)
    }

    //end region
}
