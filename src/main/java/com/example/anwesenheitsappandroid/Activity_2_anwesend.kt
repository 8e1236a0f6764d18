package com.example.anwesenheitsappandroid

import android.nfc.NfcAdapter

/**
 * File-private, so this adapter is separate from the other activity files' adapters.
 */
private var nfcAdapter: NfcAdapter? = null
