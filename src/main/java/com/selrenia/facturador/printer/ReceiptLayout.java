/*
 * Declares an abstract class in this package that has no members of its own.
 */
package com.selrenia.facturador.printer;

public abstract class ReceiptLayout {}
