package com.tellafen.crypto.util;

/**
 * Local preference store of a device manager; the code holds it only as a field type.
 */
public class LocalSharedPreference {
}
