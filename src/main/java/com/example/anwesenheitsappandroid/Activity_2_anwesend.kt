/*
 * Lists the data rows whose status is "anwesend" from the CSV lines held in AnwesenheitsApp; the
 * table is read-only, so rows here cannot be changed by touch. While the screen is resumed, NFC-A
 * cards are read and handled by handleUIDScan. It marks a matching "unentschuldigt" row present or
 * appends unknown cards as "ohne Anmeldung", then writes the new list back to app.csvData, saves
 * it through savecsvdata and rebuilds this table. The image buttons open the other list screens
 * and finish this one.
 */
package com.example.anwesenheitsappandroid

import android.content.Intent
import android.media.SoundPool
import android.nfc.NfcAdapter
import android.os.Bundle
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
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.nio.charset.StandardCharsets

private var nfcAdapter: NfcAdapter? = null

class activity_2_anwesend : AppCompatActivity() {

    /**
     * Filled in onCreate and released in onDestroy; the two ids are sample ids from load that play
     * uses for the match and the no-match sound.
     */
    private lateinit var soundPool: SoundPool
    private var soundId = 0
    private var soundFailId = 0

    override fun onBackPressed() {
        // leer lassen → kein Zurückmachen möglich
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Night mode is forced before super.onCreate so this screen is created with it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_activity2_anwesend)
        // Pads the root view by the system bar insets, which edge-to-edge would otherwise draw
        // under.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets

        }

// 🔹 SoundPool vorbereiten
        soundPool = SoundPool.Builder().setMaxStreams(2).build()
        soundId = soundPool.load(this, R.raw.soundok, 1)
        soundFailId = soundPool.load(this, R.raw.soundfail, 1)

// 🔹 Buttons mit Navigation
        val button1 = findViewById<ImageView>(R.id.anwesend_button1)
        button1.setOnClickListener {
            val intent = Intent(this, activity_1_offen::class.java)
            startActivity(intent)
            finish()
        }


// 🔸 Button 3 – Ohne Anmeldung
        val button3 = findViewById<ImageView>(R.id.anwesend_button3)
        button3.setOnClickListener {
            val intent = Intent(this, activity_3_ohneAnmeldung::class.java)
            startActivity(intent)
            finish()


        }



// 🔹 Button 4 – Manuelle Eingabe
        val button4 = findViewById<ImageView>(R.id.anwesend_button4)
        button4.setOnClickListener {
            val intent = Intent(this, activity_4_manuell::class.java)
            startActivity(intent)
            finish()
        }

        refreshTable() // 🔹 Tabelle beim Öffnen befüllen
    }




    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
    }

    /**
     * Rebuilds the table from app.csvData on every call. It clears the table, skips the header and
     * adds a last-name and first-name row for each line with at least five fields whose trimmed
     * status is "anwesend", ignoring case. Lines with fewer fields are left out without notice.
     */
    fun refreshTable() {
        val app = applicationContext as AnwesenheitsApp
        val csvContent: List<String>? = app.csvData
        val tableLayout = findViewById<TableLayout>(R.id.tableLayoutAnwesend)
        // Rows are removed before the null check, so missing data leaves the table empty with a
        // toast.
        tableLayout.removeAllViews()

        if (csvContent == null) {
            Toast.makeText(this, "❌ Keine CSV-Daten gefunden", Toast.LENGTH_LONG).show()
            return
        }

        for (zeile in csvContent.drop(1)) { // Kopfzeile überspringen
            val spalten = zeile.split(";")
            if (spalten.size >= 5) {
                val status = spalten[4].trim()
                if (status.equals("anwesend", ignoreCase = true)) {
                    val row = TableRow(this)

                    val textName = TextView(this).apply {
                        text = spalten[0].trim() // Nachname
                        setPadding(16, 8, 16, 8)
                        textSize = 20f
                    }
                    val textVorname = TextView(this).apply {
                        text = spalten[1].trim() // Vorname
                        setPadding(16, 8, 16, 8)
                        textSize = 20f
                    }

                    row.addView(textName)
                    row.addView(textVorname)
                    tableLayout.addView(row)
                }
            }
        }
    }




/**
 * Saves app.csvData to public Downloads as the picked file name with its last extension replaced
 * by "-neu.csv", deleting any earlier copy first. MainActivity requires the BOM written before the
 * lines when a file is picked, so the saved list can be imported again. Each line, the last
 * included, ends in "\n", and exceptions end in a toast only.
 */
fun savecsvdata() {
    val app = applicationContext as AnwesenheitsApp
    val csvContent = app.csvData
    val originalFileName = app.selectedCsvFileName ?: "datei.csv"

    if (csvContent == null) {
        Toast.makeText(this, "❌ Keine CSV-Daten zum Speichern gefunden", Toast.LENGTH_LONG).show()
        return
    }

    // 🔹 Dateiname ohne .csv, dann -neu.csv anhängen
    val baseName = originalFileName.substringBeforeLast(".")
    val newFileName = "$baseName-neu.csv"

    try {
        val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_DOWNLOADS
        )
        val file = File(downloadsDir, newFileName)

        // 🔹 Datei löschen, falls sie schon existiert
        if (file.exists()) {
            file.delete()
        }

        val fos = FileOutputStream(file)

        // 🔹 UTF-8 BOM schreiben
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        fos.write(bom)

        // 🔹 CSV-Daten schreiben
        for (zeile in csvContent) {
            fos.write((zeile + "\n").toByteArray(StandardCharsets.UTF_8))
        }

        fos.flush()
        fos.close()

    } catch (e: Exception) {
        Toast.makeText(this, "⚠️ Fehler beim Speichern: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

    // 🔹 NFC aktivieren beim Fortsetzen der Activity
    override fun onResume() {
        super.onResume()

        // Reader mode is enabled here and disabled in onPause, so cards are only read while this
        // screen is in the foreground.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // 🔸 NFC-Reader aktivieren
        val options = Bundle().apply {
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 100) // 100 ms Presence-Check-Intervall
        }

        nfcAdapter?.enableReaderMode(
            this,
            { tag ->

                // 🔹 UID aus Tag lesen
                val uidRaw = tag.id                            // ByteArray vom Tag
                if (uidRaw != null && uidRaw.isNotEmpty()) {
                    // Reversed byte order, then hex, then decimal: the ID 01 02 03 04 becomes
                    // "04030201" and 67305985, so the decimal form carries no leading zeros.
                    val uidReversed = uidRaw.reversedArray()       // Bytes in umgekehrter Reihenfolge
                    val uidHex = uidReversed.joinToString("") { "%02X".format(it) } // Hex ohne Leerzeichen

                    val uidBigInteger = BigInteger(uidHex, 16)      // UID als BigInteger interpretieren

                    val uidDezimal = uidBigInteger.toString()             // UID als Dezimalzahl-String

                    // 🔸 Verarbeitung im UI-Thread
                    runOnUiThread {
                        handleUIDScan(uidDezimal)
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, "❌ UID konnte nicht gelesen werden", Toast.LENGTH_LONG).show()
                    }
                }
            },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
            options // <─ hier wird das Bundle übergeben
        )
    }

    override fun onPause() {
        super.onPause()
        // 🔸 NFC-Reader wieder deaktivieren
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        nfcAdapter?.disableReaderMode(this)
    }

    /**
     * Searches the data rows in order for the first one whose trimmed Matrikelnummer equals
     * eingabe or whose trimmed UID column equals "UID" + eingabe. Both branches break, so later
     * duplicates stay untouched. A hit with status "unentschuldigt" becomes "anwesend", plays the
     * OK sound and then appears in this table; a hit with any other status only gives the "bereits
     * erfasst" toast.
     */
    fun handleUIDScan(eingabe: String) {
        val app = applicationContext as AnwesenheitsApp
        val csvContent = app.csvData?.toMutableList()

        // With only the header present, nothing is looked up or appended.
        if (csvContent == null || csvContent.size < 2) {
            Toast.makeText(this, "❌ Keine CSV-Daten vorhanden", Toast.LENGTH_LONG).show()
            return
        }

        val kopfzeile = csvContent[0]
        // daten is a separate copy without the header, so the global list only changes when header
        // plus daten are assigned back.
        val daten = csvContent.drop(1).toMutableList()

        var eintragGefunden = false

        for (i in daten.indices) {
            val spalten = daten[i].split(";").toMutableList()
            if (spalten.size >= 5) {
                val matrikel = spalten[2].trim() // Matrikelnummer
                val uid = spalten[3].trim()      // UID

                val status = spalten[4].trim()

                if (eingabe == matrikel || "UID$eingabe" == uid) {

                    eintragGefunden = true

                    if (status.equals("unentschuldigt", ignoreCase = true)) {

                        spalten[4] = "anwesend"
                        daten[i] = spalten.joinToString(";")

                        // ✅ CSV im App-Kontext speichern
                        app.csvData = mutableListOf(kopfzeile) + daten

                        // Runs after app.csvData is assigned, because savecsvdata writes what
                        // app.csvData holds, not daten.
                        savecsvdata()

                        val nachname = spalten[0].trim()
                        val vorname = spalten[1].trim() // Vorname
                        Toast.makeText(this, "✅ $vorname $nachname", Toast.LENGTH_SHORT).show()
                        soundPool.play(soundId, 1f, 1f, 1, 0, 1f)

                        refreshTable() // 🔹 Tabelle neu laden
                        break

                    }

                     else {
                        Toast.makeText(this, "⚠️ Daten bereits erfasst", Toast.LENGTH_SHORT).show()
                        break
                    }
                }
            }
        }

        if (!eintragGefunden) {

            if (eingabe.isNotBlank()) {

                // For input "67305985" the new row is "67305985;nn.;67305985;UID67305985;ohne
                // Anmeldung". It is listed on the "ohne Anmeldung" screen, not here, and a repeat
                // scan matches it as already recorded.
                val neueZeile =
                    eingabe + ";nn.;" + eingabe + ";" + "UID" + eingabe + ";" + "ohne Anmeldung"

                daten.add(neueZeile)

                // ✅ CSV im App-Kontext speichern
                app.csvData = mutableListOf(kopfzeile) + daten

                savecsvdata()
                Toast.makeText(this, "❌ $eingabe", Toast.LENGTH_SHORT).show()

                soundPool.play(soundFailId, 1f, 1f, 1, 0, 1f)

                refreshTable() // 🔹 Tabelle neu laden

            }

        }

    }

}
