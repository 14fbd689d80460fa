// Stand-in for the printer maker's SDK: a printer of the maker's current printer family.
package com.zebra.sdk.printer;

public interface ZebraPrinterLinkOs extends ZebraPrinter {
}
