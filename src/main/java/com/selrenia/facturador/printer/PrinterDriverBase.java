/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.selrenia.facturador.printer;

public abstract class PrinterDriverBase {}
