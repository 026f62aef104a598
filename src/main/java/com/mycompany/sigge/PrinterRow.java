/*
 * One table row: a printer name fixed at construction, paired with an alias that setAlias can
 * change later.
 */
package com.mycompany.sigge;

public class PrinterRow {

    private final String printerName;
    private String alias;

    public PrinterRow(String printerName, String alias) {
        this.printerName = printerName;
        this.alias = alias;
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
