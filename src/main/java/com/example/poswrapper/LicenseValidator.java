package com.example.poswrapper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Self-contained offline license key validator. No network access required.
 *
 * Key format:  <base64(expiry_date)>.<base64(rsa_sha256_signature)>
 * Signed data: "<lowercase_email>|<expiry_date_YYYY-MM-DD>"
 * Algorithm:   SHA256withRSA
 */
public class LicenseValidator {

    public enum LicenseStatus {
        /** Key is valid and has not expired. */
        VALID,
        /** Key has expired but is within the grace period — prints allowed with a warning. */
        GRACE_PERIOD,
        /** Key has expired and grace period is over — treat as trial. */
        EXPIRED,
        /** Key format is wrong, email doesn't match, or signature is invalid. */
        INVALID
    }

    public static class Result {
        public final LicenseStatus status;
        /** Non-null when status is VALID, GRACE_PERIOD, or EXPIRED. */
        public final String expiryDate;

        Result(LicenseStatus status, String expiryDate) {
            this.status     = status;
            this.expiryDate = expiryDate;
        }
    }

    /** Length of the soft grace window after a license expires (days). */
    public static final int GRACE_PERIOD_DAYS = 14;

    // ─────────────────────────────────────────────

    private static String[] parseKey(String key) {
        if (key == null) return null;
        String trimmed = key.trim();
        int dot = trimmed.indexOf('.');
        // Splits at the first dot. A key with no dot, or with nothing before or after it, is
        // rejected.
        if (dot < 0 || dot == 0 || dot == trimmed.length() - 1) return null;
        try {
            String expiryDate = new String(
                Base64.decode(trimmed.substring(0, dot), Base64.DEFAULT),
                StandardCharsets.UTF_8
            );
            // Only the shape is checked here. Calendar validity, such as a month of 13, is left to
            // LocalDate.parse in verify().
            if (!expiryDate.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
            // The signature stays as Base64 text; verify() decodes it.
            String signature = trimmed.substring(dot + 1);
            return new String[]{ expiryDate, signature };
        } catch (Exception e) {
            // Any Base64 decoding failure makes the key invalid.
            return null;
        }
    }

    private static String buildPayload(String email, String expiryDate) {
        // Case and surrounding spaces in the entered email do not affect the check. Locale.ROOT
        // keeps lower-casing independent of the device language. The signature only verifies if
        // this string matches the signed data exactly.
        return email.toLowerCase(Locale.ROOT).trim() + "|" + expiryDate;
    }

    /**
     * Verifies a license key against the user's email using the given RSA public key.
     * This is an offline operation — no network call required.
     *
     * @param licenseKey       the full license key string the user pasted
     * @param email            the email address the user entered during activation
     * @param base64PublicKey  SubjectPublicKeyInfo DER encoded as Base64
     * @return Result with VALID, GRACE_PERIOD, EXPIRED, or INVALID status
     */
    public static Result verify(String licenseKey, String email, String base64PublicKey) {
        if (licenseKey == null || licenseKey.trim().isEmpty()
                || email == null || email.trim().isEmpty()
                || base64PublicKey == null || base64PublicKey.trim().isEmpty()) {
            return new Result(LicenseStatus.INVALID, null);
        }

        String[] parts = parseKey(licenseKey);
        if (parts == null) return new Result(LicenseStatus.INVALID, null);

        String expiryDate = parts[0];
        String signature  = parts[1];

        // ── RSA-SHA256 signature check ───────────────────────────────────────
        try {
            // The signature is checked before the date, so an unsigned date never yields VALID,
            // GRACE_PERIOD or EXPIRED.
            byte[] pubKeyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyBytes);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(buildPayload(email, expiryDate).getBytes(StandardCharsets.UTF_8));

            byte[] sigBytes = Base64.decode(signature, Base64.DEFAULT);
            if (!sig.verify(sigBytes)) return new Result(LicenseStatus.INVALID, null);
        } catch (Exception e) {
            // A malformed public key, bad Base64 or crypto failure all yield INVALID.
            return new Result(LicenseStatus.INVALID, null);
        }

        // ── Expiry + grace period ────────────────────────────────────────────
        try {
            LocalDate expiry = LocalDate.parse(expiryDate);
            LocalDate today  = LocalDate.now();
            LocalDate graceEnd = expiry.plusDays(GRACE_PERIOD_DAYS);

            // Uses the device's local date. The expiry day itself is VALID. Days 1 to 14 after it
            // are GRACE_PERIOD, and day 15 onward is EXPIRED.
            if (!today.isAfter(expiry)) {
                return new Result(LicenseStatus.VALID, expiryDate);
            }
            if (!today.isAfter(graceEnd)) {
                return new Result(LicenseStatus.GRACE_PERIOD, expiryDate);
            }
            return new Result(LicenseStatus.EXPIRED, expiryDate);
        } catch (DateTimeParseException e) {
            // A well-shaped but impossible date fails here and is INVALID even though the
            // signature matched.
            return new Result(LicenseStatus.INVALID, null);
        }
    }

    /**
     * Extracts the expiry date from a license key without performing signature
     * verification. Use only for display purposes.
     *
     * @return the date as "YYYY-MM-DD", or null if the key format is invalid
     */
    public static String getExpiryDate(String licenseKey) {
        String[] parts = parseKey(licenseKey);
        return parts != null ? parts[0] : null;
    }
}
