/*
 * Keeps the premium flag, license details and print counter in an encrypted SharedPreferences file
 * that is created lazily once per process. Every static accessor goes through getEncryptedPrefs.
 * When the store can't be opened, readers return their defaults (false, empty string, 0) and
 * writers only log. If creating the store fails, createEncryptedPrefs wipes the plain file and the
 * keystore master-key entry and retries once; an error from the retry reaches the accessors, which
 * catch it.
 */
package com.example.poswrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;

public class SecurityProvider {

    private static final String TAG = "HLM_Security";
    /**
     * Single shared instance for the process; it is volatile so the double-checked lazy init in
     * getEncryptedPrefs publishes a fully built object.
     */
    private static volatile SharedPreferences sPrefs;
    /**
     * These are key names inside the encrypted file; renaming any of them orphans the values
     * already stored under the old name.
     */
    private static final String PREFS_FILE      = "secure_prefs";
    private static final String KEY_PREMIUM     = "is_premium";
    private static final String KEY_PRINT_COUNT = "print_count";
    private static final String KEY_LICENSE_EMAIL  = "license_email";
    private static final String KEY_LICENSE_EXPIRY = "license_expiry";
    private static final String KEY_LICENSE_KEY    = "license_key_stored";

    /**
     * Exposed both as this constant and through the instance getter getPublicKey.
     */
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxvvCktKRdJWwo3fPBrYlji+eEwtthh6xWd+w9kqaS+q2jzZ2tkZ8tMmgiDZ1PXAEkAwnn6pr/RjMOhbCcwz6muBNbLDisyapOVglfzM711pe7B0HFthp/VCrKt+/jXnsmLw5j2O6oItCN+ImwtRUhnm7/7lky3M2ub40peJqFl0j4lRIcr/m14gZqVVqc+E1w2XW5WUcsrwi5TYdClT0szKctiK7OD1aLRNBJoeS3T7LM2e4HK8I/nVPTVagLwoIDjhrbjk+D8Cn5mEcljb+poGeUNt5aZ5NC9NlUe44BLbPALDePljZ+AjnV3K29Log8wG/og8SNr3FUp2hNIPfTQIDAQAB";

    public String getPublicKey() { return PUBLIC_KEY; }

    /**
     * Builds the store at most once; later calls return the cached instance even when a different
     * context is passed.
     */
    public static SharedPreferences getEncryptedPrefs(Context context)
            throws GeneralSecurityException, IOException {
        if (sPrefs == null) {
            synchronized (SecurityProvider.class) {
                if (sPrefs == null) {
                    // Uses the application context so the cached store does not keep an activity
                    // alive.
                    sPrefs = createEncryptedPrefs(context.getApplicationContext());
                }
            }
        }
        return sPrefs;
    }

    /**
     * Any failure on the first attempt triggers one recovery pass; an exception from the retry is
     * not caught and goes to getEncryptedPrefs' caller.
     */
    private static SharedPreferences createEncryptedPrefs(Context appContext)
            throws GeneralSecurityException, IOException {
        try {
            Log.d(TAG, "Creating EncryptedSharedPreferences");
            // AES256_GCM master key kept in the Android Keystore, created on first use and reused
            // on later builds.
            MasterKey key = new MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    appContext, PREFS_FILE, key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            Log.d(TAG, "EncryptedSharedPreferences created OK");
            return prefs;
        } catch (Exception e) {
            // Recovery discards all stored data, so the premium flag, license details and print
            // count all restart from their defaults.
            Log.w(TAG, "EncryptedSharedPreferences init failed — clearing stale state and retrying", e);
            // Uses commit() rather than apply() so the file is emptied on disk before the retry
            // reads it; a failure here is logged and ignored.
            try { appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().clear().commit(); Log.w(TAG, "Cleared stale SharedPreferences in-memory cache and disk"); } catch (Exception ce) { Log.w(TAG, "Could not clear SharedPreferences", ce); }
            // Removes the master key entry so the next build() generates a new key instead of
            // reusing one that can't decrypt the file.
            try { KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null); String alias = "_androidx_security_master_key_"; if (ks.containsAlias(alias)) { ks.deleteEntry(alias); Log.w(TAG, "Deleted stale Android Keystore entry: " + alias); } } catch (Exception ke) { Log.w(TAG, "Could not delete Keystore entry", ke); }
            Log.d(TAG, "Retrying EncryptedSharedPreferences creation with clean state");
            MasterKey key = new MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    appContext, PREFS_FILE, key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            Log.d(TAG, "EncryptedSharedPreferences recreated OK after clean wipe");
            return prefs;
        }
    }

    /**
     * Returns false both when the flag was never set and when the store cannot be opened.
     */
    public static boolean isPremium(Context context) {
        try {
            boolean val = getEncryptedPrefs(context).getBoolean(KEY_PREMIUM, false);
            Log.d(TAG, "isPremium=" + val);
            return val;
        } catch (Exception e) {
            Log.e(TAG, "isPremium failed", e);
            return false;
        }
    }

    /**
     * Writes asynchronously with apply(); the in-memory value is visible to isPremium at once, and
     * errors are only logged.
     */
    public static void setPremium(Context context, boolean value) {
        try {
            Log.d(TAG, "setPremium=" + value);
            getEncryptedPrefs(context).edit().putBoolean(KEY_PREMIUM, value).apply();
            Log.d(TAG, "setPremium apply() done");
        } catch (Exception e) { Log.e(TAG, "setPremium failed", e); }
    }

    public static void storeLicenseDetails(Context context, String email,
                                           String expiry, String key) {
        try {
            Log.d(TAG, "storeLicenseDetails email=" + email + " expiry=" + expiry);
            getEncryptedPrefs(context).edit()
                    .putString(KEY_LICENSE_EMAIL,  email.toLowerCase(Locale.ROOT).trim())
                    .putString(KEY_LICENSE_EXPIRY, expiry)
                    .putString(KEY_LICENSE_KEY,    key)
                    .apply();
            Log.d(TAG, "storeLicenseDetails apply() done");
        } catch (Exception e) { Log.e(TAG, "storeLicenseDetails failed", e); }
    }

    /**
     * Each license getter returns an empty string both when nothing is stored and when the store
     * cannot be opened.
     */
    public static String getLicenseEmail(Context context) {
        try { return getEncryptedPrefs(context).getString(KEY_LICENSE_EMAIL, ""); }
        catch (Exception e) { Log.e(TAG, "getLicenseEmail failed", e); return ""; }
    }

    public static String getLicenseExpiry(Context context) {
        try { return getEncryptedPrefs(context).getString(KEY_LICENSE_EXPIRY, ""); }
        catch (Exception e) { Log.e(TAG, "getLicenseExpiry failed", e); return ""; }
    }

    public static String getLicenseKey(Context context) {
        try { return getEncryptedPrefs(context).getString(KEY_LICENSE_KEY, ""); }
        catch (Exception e) { Log.e(TAG, "getLicenseKey failed", e); return ""; }
    }

    /**
     * Sets premium to false rather than removing it and leaves the print count in place, so
     * clearing a license does not reset the trial count.
     */
    public static void clearLicense(Context context) {
        try {
            getEncryptedPrefs(context).edit()
                    .putBoolean(KEY_PREMIUM, false)
                    .remove(KEY_LICENSE_EMAIL)
                    .remove(KEY_LICENSE_EXPIRY)
                    .remove(KEY_LICENSE_KEY)
                    .apply();
        } catch (Exception e) { Log.e(TAG, "clearLicense failed", e); }
    }

    /**
     * A failure to open the store reads as 0, the same as a count that was never written.
     */
    public static int getPrintCount(Context context) {
        try {
            return getEncryptedPrefs(context).getInt(KEY_PRINT_COUNT, 0);
        } catch (Exception e) { Log.e(TAG, "getPrintCount failed", e); return 0; }
    }

    /**
     * Reads and then writes through apply(). For example, a stored 41 becomes 42, and a missing
     * count becomes 1.
     */
    public static void incrementPrintCount(Context context) {
        try {
            SharedPreferences prefs = getEncryptedPrefs(context);
            int current = prefs.getInt(KEY_PRINT_COUNT, 0);
            prefs.edit().putInt(KEY_PRINT_COUNT, current + 1).apply();
        } catch (Exception e) { Log.e(TAG, "incrementPrintCount failed", e); }
    }
}
