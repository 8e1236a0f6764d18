/*
 * Loads an attendance list chosen through the system content picker into AnwesenheitsApp, then
 * opens the open-list screen. The picked stream must start with a UTF-8 BOM, its first line must
 * equal the expected header, and it may hold at most 500 lines after the header. Before the lines
 * and the file's display name are stored, "offen" statuses are rewritten to "unentschuldigt". On
 * each onCreate, a test CSV is also written to Downloads through MediaStore.
 */
package com.example.anwesenheitsappandroid

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader

class MainActivity : AppCompatActivity() {

    /**
     * Display name of the last picked document, filled before the content is checked; only a
     * successful import copies it into AnwesenheitsApp.
     */
    private var selectedFileName: String? = null

    /**
     * Registered as a field initializer, which happens before the activity is started, as the
     * result API requires. The callback gets null when the picker is cancelled and then does
     * nothing.
     */
    private val csvPicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            selectedFileName = getFileNameFromUri(uri)

            var inputStream: InputStream? = null
            try {
                inputStream = contentResolver.openInputStream(uri)
                if (inputStream == null) {
                    Toast.makeText(this, "Fehler beim Öffnen der Datei", Toast.LENGTH_LONG).show()
                    return@registerForActivityResult
                }

                // BOM prüfen (UTF-8)
                val bom = ByteArray(3)
                // Consumes the first three bytes, so the reader below starts after the BOM and the
                // header line carries no BOM character when compared.
                inputStream.read(bom)
                val isUtf8Bom = (bom[0] == 0xEF.toByte()) && (bom[1] == 0xBB.toByte()) && (bom[2] == 0xBF.toByte())
                if (!isUtf8Bom) {
                    Toast.makeText(this, "❌ Datei ist nicht in UTF-8 mit BOM kodiert", Toast.LENGTH_LONG).show()
                    return@registerForActivityResult
                }

                val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                val lines = bufferedReader.readLines()

                // Struktur prüfen
                val expectedHeader = "Name;Vorname;Matrikelnummer;UIDKartennummer;Status"
                // The comparison is exact: case, spacing and column order must match, and an empty
                // file is rejected as well.
                if (lines.isEmpty() || lines[0] != expectedHeader) {
                    Toast.makeText(this, "❌ Dies ist keine gültige Anmeldeliste der Kursverwaltung KVHMZM.", Toast.LENGTH_LONG).show()
                    return@registerForActivityResult
                }
                val entries = lines.drop(1)
                // Counts every line after the header, blank ones included: 501 lines in total
                // pass, 502 are rejected.
                if (entries.size > 500) {
                    Toast.makeText(this, "❌ Datei enthält mehr als 500 Einträge", Toast.LENGTH_LONG).show()
                    return@registerForActivityResult
                }

                // Jede Zeile überprüfen: bei mindestens 5 Spalten wird Status "offen" zu "unentschuldigt"
                val checkedLines = mutableListOf<String>()
                checkedLines.add(lines[0]) // Header

                for (line in entries) {
                    val parts = line.split(";").toMutableList()
                    // Only the status of lines with at least five fields is changed, ignoring case
                    // and blanks. Every line is rejoined with ";", so other lines keep their text.
                    if (parts.size >= 5 && parts[4].trim().equals("offen", ignoreCase = true)) {
                        parts[4] = "unentschuldigt"
                    }
                    checkedLines.add(parts.joinToString(";"))
                }

                // Globale Daten setzen
                val app = applicationContext as AnwesenheitsApp
                // Both globals are set only after all checks pass; the list screens read csvData,
                // and savecsvdata derives its output name from selectedCsvFileName.
                app.selectedCsvFileName = selectedFileName
                app.csvData = checkedLines

                // Weiterleitung zu activity_1_offen
                val intent = Intent(this, activity_1_offen::class.java)
                startActivity(intent)
                finish()

            } catch (e: Exception) {
                Toast.makeText(this, "Fehler beim Lesen der Datei", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            } finally {
                // Closed in finally, so the stream is released on success, on every early return
                // inside try and on an exception.
                inputStream?.close()
            }
        }
    }

    override fun onBackPressed() {
        // Back-Button deaktiviert
    }

    /**
     * Reads DISPLAY_NAME from the first row the resolver returns for the URI. It yields null when
     * the query gives no cursor, no rows or no such column, and the list screens then save under
     * "datei-neu.csv".
     */
    private fun getFileNameFromUri(uri: Uri): String? {
        var name: String? = null
        val cursor = contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1) name = it.getString(nameIndex)
            }
        }
        return name
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Runs on every onCreate, so a recreated activity writes the test file again.
        recreateTestCsv()

        val importButton = findViewById<Button>(R.id.button2)
        importButton.setOnClickListener {
            csvPicker.launch("*/*")
        }
    }

    /**
     * Löscht vorhandenen Testdatensatz.csv in Downloads und schreibt eine frische Datei.
     */
    private fun recreateTestCsv() {
        val fileName = "Testdatensatz.csv"

        // Existierende Datei löschen
        val existingFile = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            fileName
        )
        if (existingFile.exists()) {
            // If an existing file cannot be deleted, the method stops without writing a new one.
            val deleted = existingFile.delete()
            if (!deleted) return
        }

        try {
            // Of the 26 data rows, 23 are "offen" and one is "unentschuldigt", so after importing
            // this file the open list shows 24 rows. The present list and the "ohne Anmeldung"
            // list show one row each.
            val csvContent = """
                Name;Vorname;Matrikelnummer;UIDKartennummer;Status
                Adenauer;Anton;1234567;UID12345678901234500;offen
                Bach;Berta;1234568;UID12345678901234501;offen
                Clinton;Charles;1234569;UID12345678901234502;offen
                Darwin;Dora;1234570;UID12345678901234503;anwesend
                Eastwood;Emil;1234571;UID12345678901234504;ohne Anmeldung
                Federer;Friedrich;1234572;UID12345678901234505;unentschuldigt
                Galilei;Gustav;1234573;UID12345678901234506;offen
                Händel;Heinrich;1234574;UID12345678901234507;offen
                Iglesias;Ida;1234575;UID12345678901234508;offen
                Jackson;Julius;1234576;UID12345678901234509;offen
                Kästner;Konrad;1234577;UID12345678901234510;offen
                Lagerfeld;Ludwig;1234578;UID12345678901234511;offen
                Mandela;Martha;1234579;UID12345678901234512;offen
                Neuer;Nils;1234580;UID12345678901234513;offen
                Obama;Otto;1234581;UID12345678901234514;offen
                Picasso;Paula;1234582;UID12345678901234515;offen
                Quasimodo;Quintus;1234583;UID12345678901234516;offen
                Reagon;Richard;1234584;UID12345678901234517;offen
                Schiller;Samuel;1234585;UID12345678901234518;offen
                Tolstoi;Theodor;1234586;UID12345678901234519;offen
                Ulbricht;Ulrich;1234587;UID12345678901234520;offen
                Verne;Viktor;1234588;UID12345678901234521;offen
                Wagner;Wilhelm;1234589;UID12345678901234522;offen
                Xi;Xuan;1234590;UID12345678901234523;offen
                Yang;Yacine;1234591;UID12345678901234524;offen
                Zeiss;Zacharias;1234592;UID12345678901234525;offen
            """.trimIndent()

            val resolver = contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }

            // Inserts a new Downloads entry with that display name, CSV MIME type and relative
            // path; MediaStore.Downloads and RELATIVE_PATH require Android 10 or later.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            if (uri == null) {
                Toast.makeText(this, "Testdatensatz konnte nicht erstellt werden ❌", Toast.LENGTH_LONG).show()
                return
            }

            val outputStream = resolver.openOutputStream(uri)
            if (outputStream == null) {
                Toast.makeText(this, "Testdatensatz konnte nicht erstellt werden ❌", Toast.LENGTH_LONG).show()
                return
            }

            outputStream.use { stream ->
                val finalContent = "\uFEFF$csvContent" // UTF-8 mit BOM
                stream.write(finalContent.toByteArray(Charsets.UTF_8))
            }

        } catch (e: Exception) {
            Toast.makeText(this, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }
}
