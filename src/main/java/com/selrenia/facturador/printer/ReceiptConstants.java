/*
 * Declares an abstract class in this package with no fields, constructors or methods of its own.
 */
package com.selrenia.facturador.printer;

public abstract class ReceiptConstants {}
