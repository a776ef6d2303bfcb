/*
 * Common contract each printer backend implements for printing JSON, availability and release.
 */
package com.example.poswrapper;

public interface PrinterDriver {
    void printThermal(String json);
    void printLabel(String json);
    boolean isAvailable();
    void destroy();
}
