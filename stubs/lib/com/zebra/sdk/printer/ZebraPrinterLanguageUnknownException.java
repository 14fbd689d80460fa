// Stand-in for the printer maker's SDK: the error for a printer whose command language is not known.
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
