/*
 * Tests PrinterSetup through Formulario's setup window and through its static print helpers. The
 * first test saves with no alias set and expects an Advertencia alert, no printers.json and the
 * window still open. It then commits alias COCINA on the fake printer's row and expects an Éxito
 * alert, the saved file, alias lookup, and the alias shown again on reopening. The second test
 * checks that printPdf sends the bytes as one PDF job with one copy on letter paper. It also
 * checks that printPdfAsEscPosRaster rejects non-PDF data with IOException and prints nothing.
 */
package com.mycompany.sigge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.print.DocFlavor;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PrinterSetupTest extends FxTest {

    static final String SETUP = "configuracion de impresoras";

    @Test
    void setupWindowSavesAliasesOrWarns() throws Exception {
        session("tok");
        Stage form = start(new Formulario());
        Button configure = nodes(form, Button.class).get(0);

        Stage setup = open(configure);
        TableView<PrinterRow> table = nodes(setup, TableView.class).get(0);
        // The row is found by name because other printers may be listed too.
        int row = fx(() -> table.getItems().stream().map(PrinterRow::getPrinterName).toList().indexOf(PRINTER));
        assertTrue(row >= 0, "the test printer is listed");
        Button save = nodes(setup, Button.class).get(0);

        assertEquals("Advertencia", pressAndCloseAlert(save));
        assertFalse(Files.exists(SIGGE.resolve("printers.json")));
        assertTrue(fx(setup::isShowing));

        TableColumn<PrinterRow, String> alias = (TableColumn<PrinterRow, String>) table.getColumns().get(1);
        fx(() -> {
            // Fires the commit event directly instead of typing into a cell, so the column's
            // edit-commit handler receives "COCINA" for that row.
            Event.fireEvent(alias, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, alias),
                    TableColumn.editCommitEvent(), "COCINA"));
            return null;
        });
        assertEquals("Éxito", pressAndCloseAlert(save));
        assertFalse(fx(setup::isShowing));
        assertEquals(Set.of("COCINA"), new JSONObject(Files.readString(SIGGE.resolve("printers.json"))).keySet());
        assertSame(SERVICE, PrinterSetup.getPrinterByAlias("COCINA"));
        // BARRA was never assigned, so the lookup must give null.
        assertNull(PrinterSetup.getPrinterByAlias("BARRA"));

        Stage again = open(configure);
        TableView<PrinterRow> reloaded = nodes(again, TableView.class).get(0);
        // Reuses the same row index, which assumes the reopened table lists printers in the same
        // order.
        assertEquals("COCINA", fx(() -> reloaded.getItems().get(row).getAlias()));
    }

    @Test
    void printsPdfDirectlyAndRefusesNonPdfAsRaster() throws Exception {
        // Only a %PDF header, not a full PDF; printPdf must pass these bytes on unchanged.
        byte[] pdf = "%PDF-1.4 ticket".getBytes();
        PrinterSetup.printPdf(pdf, SERVICE);
        assertEquals(1, JOBS.size());
        Job job = JOBS.get(0);
        assertEquals(DocFlavor.BYTE_ARRAY.PDF, job.doc().getDocFlavor());
        assertArrayEquals(pdf, job.data());
        assertEquals(new Copies(1), job.attrs().get(Copies.class));
        assertTrue(job.attrs().containsValue(MediaSizeName.NA_LETTER));

        assertThrows(IOException.class, () -> PrinterSetup.printPdfAsEscPosRaster("<html>error</html>".getBytes(), SERVICE));
        // The count is still 1, so the rejected call created no job.
        assertEquals(1, JOBS.size());
    }

    private static Stage open(Button configure) throws Exception {
        fx(() -> {
            configure.fire();
            return null;
        });
        return window(SETUP);
    }

    /** Presses the button, whose modal alert is closed; returns the alert's title. */
    private static String pressAndCloseAlert(Button button) throws Exception {
        // fire is queued with runLater rather than run through fx, since fx would wait for fire to
        // return, and it may not return while a modal alert it opened is showing. The next fx task
        // then finds that alert as the first window whose modality is not NONE, and orElseThrow
        // fails the test if there is none.
        Platform.runLater(button::fire);
        Stage alert = fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> ((Stage) w).getModality() != Modality.NONE).findFirst().orElseThrow());
        String title = fx(alert::getTitle);
        fx(() -> {
            alert.close();
            return null;
        });
        return title;
    }
}
