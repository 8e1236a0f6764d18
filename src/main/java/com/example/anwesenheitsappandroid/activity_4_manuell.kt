/*
 * Runs a screen for recording attendance by hand. The user types a matriculation number or UID
 * suffix and presses Enter. The entry is matched against the CSV rows held in the shared
 * application object. An unexcused match is switched to present, and unknown input is appended as
 * a walk-in row. Each change is written back into that object and saved as a copy in the Downloads
 * folder, with a sound and toast as feedback.
 */
package com.example.anwesenheitsappandroid

import android.content.Intent
import android.media.SoundPool
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class activity_4_manuell : AppCompatActivity() {
    //to deactivate back button
    override fun onBackPressed() {
        // Back-Button deaktivieren
    }

    /**
     * Created in onCreate and released in onDestroy, so it is only usable between those two calls.
     */
    private lateinit var soundPool: SoundPool
    /**
     * Holds the id returned by SoundPool.load for the success sound; it is 0 until onCreate runs.
     */
    private var soundId = 0
    private var soundFailId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_activity4_manuell)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Sound initialisieren
        soundPool = SoundPool.Builder().setMaxStreams(2).build()
        soundId = soundPool.load(this, R.raw.soundok, 1)
        soundFailId = soundPool.load(this, R.raw.soundfail, 1)

        // Each of the three image buttons opens another screen and then calls finish, so this
        // screen is not kept on the back stack.
        val button1: ImageView = findViewById(R.id.manuell_button1)
        button1.setOnClickListener {
            val intent = Intent(this, activity_1_offen::class.java)
            startActivity(intent)
            finish() // aktuelle Activity schließen
        }
        val button2: ImageView = findViewById(R.id.manuell_button2)
        button2.setOnClickListener {
            val intent = Intent(this, activity_2_anwesend::class.java)
            startActivity(intent)
            finish()
        }
        val button3: ImageView = findViewById(R.id.manuell_button3)
        button3.setOnClickListener {
            val intent = Intent(this, activity_3_ohneAnmeldung::class.java)
            startActivity(intent)
            finish()
        }
        val eingabefeld: EditText = findViewById(R.id.eingabefeld)

        // Enter counts when the keyboard sends IME_ACTION_DONE or a hardware Enter key goes down;
        // key-up events are ignored, so one press is handled once.
        eingabefeld.setOnEditorActionListener { _, actionId, event ->
            val isEnter = actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)

            if (isEnter) {
                // Semicolons are stripped because they would split the CSV columns, and the text
                // is cut to 30 characters; for example, "12;34" becomes "1234".
                val rawEingabe = eingabefeld.text.toString().replace(";", "").let {
                    if (it.length > 30) it.substring(0, 30) else it
                }

                eingabefeld.text.clear()
                // Starte Verarbeitung ohne Handler
                run {
                    val globalData = applicationContext as AnwesenheitsApp
                    // A copy is taken, so the shared list changes only through the explicit
                    // reassignments below. Fewer than 2 rows means there is only a header or
                    // nothing at all.
                    val csvOriginal = globalData.csvData?.toMutableList()

                    if (csvOriginal == null || csvOriginal.size < 2) {
                        Toast.makeText(this, "\u274c Keine CSV-Daten vorhanden", Toast.LENGTH_LONG)
                            .show()
                        return@run
                    }

                    val header = csvOriginal[0]
                    val daten = csvOriginal.drop(1).toMutableList()

                    var eintragGefunden = false

                    // The columns used are: 0 last name, 1 first name, 2 matriculation number, 3
                    // UID, 4 status. Rows with fewer than five fields are skipped.
                    for (i in daten.indices) {
                        val zeile = daten[i].split(";").toMutableList()
                        if (zeile.size < 5) continue

                        val matrikel = zeile[2].trim()
                        val uid = zeile[3].trim()
                        val status = zeile[4].trim()

                        // The input matches either the matriculation column or, with "UID"
                        // prepended, the UID column; for example, input "AB12" matches a UID of
                        // "UIDAB12". Only the first matching row is handled, because of the break.
                        if (rawEingabe == matrikel || "UID" + rawEingabe == uid) {
                            eintragGefunden = true

                            // Only "unentschuldigt" (case-insensitive) is changed to "anwesend";
                            // any other status only shows a warning, and nothing is saved.
                            if (status.equals("unentschuldigt", ignoreCase = true)) {
                                zeile[4] = "anwesend"
                                daten[i] = zeile.joinToString(";")

                                // Aktualisieren + speichern
                                globalData.csvData = mutableListOf(header) + daten
                                savecsvdata()

                                val nachname = zeile[0].trim()
                                val vorname = zeile[1].trim()
                                Toast.makeText(this, vorname + " " + nachname, Toast.LENGTH_SHORT)
                                    .show()
                                soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
                            } else {
                                Toast.makeText(this, "\u26a0\ufe0f Daten bereits erfasst", Toast.LENGTH_SHORT)
                                    .show()
                            }
                            break
                        }
                    }

                    // Kein Eintrag → als "ohne Anmeldung" hinzufügen
                    if (!eintragGefunden && rawEingabe.isNotBlank()) {
                        val neueZeile = "$rawEingabe;nn.;$rawEingabe;UID00000000000000000;ohne Anmeldung"
                        daten.add(neueZeile)

                        // Aktualisieren + speichern
                        globalData.csvData = mutableListOf(header) + daten
                        savecsvdata()

                        Toast.makeText(this, rawEingabe, Toast.LENGTH_SHORT).show()
                        soundPool.play(soundFailId, 1f, 1f, 1, 0, 1f)
                    }
                }
                // Returning true consumes the action; other editor actions return false and keep
                // their default handling.
                return@setOnEditorActionListener true
            }
            false
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
    }
    /**
     * Writes the shared CSV rows to the public Downloads folder under the selected name with
     * "-neu.csv" in place of its extension, so "kurs.csv" becomes "kurs-neu.csv". A name without a
     * dot keeps its full name: "kurs" becomes "kurs-neu.csv".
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
            // Any earlier copy with the same name is removed before the new one is written.
            if (file.exists()) {
                file.delete()
            }
            val outputStream = java.io.FileOutputStream(file)

            // These three bytes are the UTF-8 byte order mark, written before the first row.
            outputStream.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))

            // Every row, including the last, ends with a single "\n".
            for (line in csvContent) {
                outputStream.write((line + "\n").toByteArray(Charsets.UTF_8))
            }

            outputStream.flush()
            outputStream.close()

        } catch (e: Exception) {
            // Any exception raised while saving is shown to the user as a long toast and is not
            // rethrown.
            Toast.makeText(this, "\u26a0\ufe0f Fehler beim Speichern: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
