package com.example.anwesenheitsappandroid

import android.nfc.NfcAdapter

/**
 * File-private, so each activity file keeps its own adapter without clashing names.
 */
private var nfcAdapter: NfcAdapter? = null
