package com.example.poswrapper;

/**
 * Every helper is static and takes plain strings; neither method throws on null input.
 */
public class PrintUtils {

    /**
     * Maps generic section labels to shorter, cleaner names.
     * A null label becomes an empty string; unknown labels are returned unchanged.
     */
    public static String mapSectionLabel(String label) {
        if (label == null) return "";

        if (label.equalsIgnoreCase("Core Order"))
            return "Order";

        if (label.equalsIgnoreCase("Line Items"))
            return "Items";

        if (label.equalsIgnoreCase("Additional Fields"))
            return "Additional Information";

        return label;
    }

    /**
     * Cleans field names based on section prefixes.
     * Removes the leading section name if the field starts with it.
     */
    public static String cleanFieldLabel(String label, String sectionKey) {
        if (label == null || sectionKey == null) return label;

        String prefix = null;

        if (sectionKey.equals("core")) {
            prefix = "Order ";
        } else if (sectionKey.equals("customer")) {
            prefix = "Customer ";
        }

        // The length check keeps a label that is only the prefix, such as "Order ", from becoming
        // empty. Case is ignored, so "order Total" becomes "Total".
        if (prefix != null && label.length() > prefix.length()
                && label.regionMatches(true, 0, prefix, 0, prefix.length())) {

            return label.substring(prefix.length());
        }

        return label;
    }
}
