/*
 * Declares an abstract class in this package with an empty body.
 */
package com.selrenia.facturador.printer;

public abstract class PrinterUtils {}
