package com.example.poswrapper;

import android.content.Context;

/**
 * Decides whether a print should proceed and records completed prints against the
 * trial counter. Pure business logic — no UI, no Toasts. The caller is responsible
 * for showing any user-facing message based on the returned PrintStatus.
 *
 * recheckStoredLicense() re-runs full cryptographic verification on every check.
 * A stored premium flag alone cannot grant premium access — the signature must match.
 */
public class PrintGatekeeper {

    /** Result code returned by checkPrint(). */
    public enum PrintStatus {
        /** Active premium license (cryptographically verified) — no limit. */
        ALLOWED,
        /** Premium license expired but within the 14-day grace period — warn the user. */
        ALLOWED_GRACE,
        /** Free trial, below the warning threshold — no user message needed. */
        ALLOWED_TRIAL,
        /** Free trial, at or above WARNING_THRESHOLD but below FREE_LIMIT — show soft warning. */
        TRIAL_WARNING,
        /** Free trial limit reached and no premium license — block the print. */
        BLOCKED
    }

    private static final int FREE_LIMIT        = 100;
    private static final int WARNING_THRESHOLD = 90;

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Determines whether a print should proceed for this device.
     *
     * On every call where a premium flag is present, re-runs full RSA signature
     * verification against the stored email and license key. If verification fails
     * the stored credentials are cleared and the caller falls through to trial checks.
     */
    public static PrintStatus checkPrint(Context context) {
        if (SecurityProvider.isPremium(context)) {
            // Re-verify the cryptographic signature on every print — never trust
            // the stored boolean alone.
            LicenseValidator.LicenseStatus ls = recheckStoredLicense(context);
            switch (ls) {
                // Only a signature that verifies now reaches ALLOWED or ALLOWED_GRACE.
                case VALID:        return PrintStatus.ALLOWED;
                case GRACE_PERIOD: return PrintStatus.ALLOWED_GRACE;
                case EXPIRED:
                    // Clear premium so the trial path takes over immediately.
                    SecurityProvider.clearLicense(context);
                    break;
                case INVALID:
                    // Tampered or wrong email — clear and fall through to trial.
                    SecurityProvider.clearLicense(context);
                    break;
            }
            // Fall through: premium is no longer active, treat as trial.
        }

        // Worked example: a count of 89 gives ALLOWED_TRIAL, 90 to 99 give TRIAL_WARNING, and 100
        // or more give BLOCKED.
        int count = SecurityProvider.getPrintCount(context);
        if (count >= FREE_LIMIT)        return PrintStatus.BLOCKED;
        if (count >= WARNING_THRESHOLD) return PrintStatus.TRIAL_WARNING;
        return PrintStatus.ALLOWED_TRIAL;
    }

    /**
     * Re-runs full RSA verification using the stored email and key.
     * A missing key or email returns INVALID.
     */
    private static LicenseValidator.LicenseStatus recheckStoredLicense(Context context) {
        String key   = SecurityProvider.getLicenseKey(context);
        String email = SecurityProvider.getLicenseEmail(context);
        // An empty stored key or email is INVALID without running any crypto, and checkPrint then
        // clears the license.
        if (key.isEmpty() || email.isEmpty()) return LicenseValidator.LicenseStatus.INVALID;
        SecurityProvider security = new SecurityProvider();
        String pubKey = security.getPublicKey();
        LicenseValidator.Result r = LicenseValidator.verify(key, email, pubKey);
        return r.status;
    }

    /**
     * Records one print against the free trial balance. No-op for premium devices.
     */
    public static void recordPrint(Context context) {
        // Uses the stored flag alone, without re-verification. While the flag is set, nothing is
        // counted.
        if (!SecurityProvider.isPremium(context)) {
            SecurityProvider.incrementPrintCount(context);
        }
    }

    /**
     * Remaining free-trial prints, or -1 if this device holds a premium flag.
     */
    public static int getRemainingPrints(Context context) {
        if (SecurityProvider.isPremium(context)) return -1;
        int count = SecurityProvider.getPrintCount(context);
        // Clamped at zero, e.g. a count of 120 gives 0.
        return Math.max(0, FREE_LIMIT - count);
    }

    /**
     * Returns the license expiry date as stored at activation time (YYYY-MM-DD).
     * Display only — not used for validation.
     */
    public static String getLicenseExpiry(Context context) {
        return SecurityProvider.getLicenseExpiry(context);
    }

    /**
     * Returns the activation email as stored at activation time.
     */
    public static String getLicenseEmail(Context context) {
        return SecurityProvider.getLicenseEmail(context);
    }

    /**
     * Entry point for user-entered license activation. Verifies the RSA signature
     * and, if valid or within the grace period, grants premium status for that email address.
     *
     * On success the expiry date, email, and key are persisted.
     *
     * @param context     application or activity context
     * @param licenseKey  raw license key as typed by the user
     * @param email       email address as typed by the user
     * @return the full Result so the caller can show a meaningful message
     */
    public static LicenseValidator.Result activateLicense(Context context, String licenseKey, String email) {
        SecurityProvider security = new SecurityProvider();
        String pubKey = security.getPublicKey();
        LicenseValidator.Result result = LicenseValidator.verify(licenseKey, email, pubKey);
        // EXPIRED and INVALID store nothing and leave any previously stored license in place.
        switch (result.status) {
            case VALID:
                // Full premium — store details including the expiry date.
                SecurityProvider.setPremium(context, true);
                // The key and email are kept so checkPrint can re-verify them on every print.
                SecurityProvider.storeLicenseDetails(context, email, result.expiryDate, licenseKey);
                break;
            case GRACE_PERIOD:
                // Within the grace period — store details so expiry can be shown
                // and the key re-verified during the grace window.
                SecurityProvider.setPremium(context, true);
                SecurityProvider.storeLicenseDetails(context, email, result.expiryDate, licenseKey);
                break;
            default:
                break;
        }
        return result;
    }
}
