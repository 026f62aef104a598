/*
 * Stores alias-to-printer pairs in a JSON file and prints PDF orders on receipt printers. show
 * lists the printers JavaFX reports, with their stored aliases, in an editable table, and saveAll
 * rewrites the file from that table; getPrinterByAlias reads the same file to turn an alias into a
 * javax.print service. printPdfAsEscPosRaster renders each PDF page with PDFBox, trims the white
 * space below it and sends it as a centred ESC/POS raster image, cutting the paper at the end;
 * printPdf instead hands the raw PDF to the print service.
 */
package com.mycompany.sigge;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.print.Printer;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONObject;

public class PrinterSetup {

    /**
     * One JSON object whose keys are aliases and whose values are printer names; show and
     * getPrinterByAlias read it on every call and saveAll rewrites it whole.
     */
    private static final Path PRINTER_FILE
            = Paths.get(System.getProperty("user.home"), ".sigge", "printers.json");

    public static void show() {

        Stage stage = new Stage();

        TableView<PrinterRow> table = new TableView<>();
        table.setEditable(true);

        TableColumn<PrinterRow, String> printerCol
                = new TableColumn<>("Impresora");
        printerCol.setCellValueFactory(
                data -> new SimpleStringProperty(data.getValue().getPrinterName())
        );
        printerCol.setPrefWidth(350);

        TableColumn<PrinterRow, String> aliasCol
                = new TableColumn<>("Alias");
        aliasCol.setCellValueFactory(
                data -> new SimpleStringProperty(data.getValue().getAlias())
        );
        aliasCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // A commit only updates the row object, so edits stay in memory until saveAll runs.
        aliasCol.setOnEditCommit(
                e -> e.getRowValue().setAlias(e.getNewValue())
        );
        aliasCol.setPrefWidth(200);

        table.getColumns().addAll(printerCol, aliasCol);

        Map<String, String> aliases = loadAliases();
        for (Printer printer : Printer.getAllPrinters()) {
            String alias = null;
            // The file maps alias to name, so finding a printer's alias means scanning the values;
            // when one printer has several aliases, only the first met in HashMap order is shown,
            // and a save then keeps only that one.
            for (Map.Entry<String, String> entry : aliases.entrySet()) {
                if (printer.getName().equals(entry.getValue())) {
                    alias = entry.getKey();
                    break;
                }
            }
            table.getItems().add(new PrinterRow(printer.getName(), alias));
        }

        Button saveBtn = new Button("Guardar configuración");
        saveBtn.setOnAction(e -> saveAll(table, stage));

        VBox root = new VBox(10, table, saveBtn);
        root.setPadding(new Insets(15));

        stage.setScene(new Scene(root, 600, 400));
        stage.setTitle("configuracion de impresoras");
        stage.show();
    }

    /**
     * A blank or null alias leaves its printer out; if two rows share an alias the later row wins,
     * as put replaces the key. Aliases of printers not listed in the table are lost, because the
     * file is replaced rather than merged.
     */
    private static void saveAll(TableView<PrinterRow> table, Stage stage) {

        JSONObject json = new JSONObject();

        for (PrinterRow row : table.getItems()) {
            if (row.getAlias() != null && !row.getAlias().isBlank()) {
                json.put(row.getAlias(), row.getPrinterName());
            }
        }

        // With no aliases at all, the existing file is left as it was.
        if (json.isEmpty()) {
            showAlert("Advertencia", "No se ingresó ningún alias.");
            return;
        }

        try {
            Files.createDirectories(PRINTER_FILE.getParent());
            // Indented by two spaces; showAlert uses showAndWait, so the window closes only after
            // the success alert is dismissed.
            Files.writeString(PRINTER_FILE, json.toString(2));
            showAlert("Éxito", "Configuración guardada correctamente.");
            stage.close();
        } catch (IOException e) {
            e.printStackTrace();
            showAlert("Error", "No se pudo guardar la configuración.");
        }
    }

    /**
     * A missing file gives an empty map; a parse error or a non-string value is logged and the
     * entries read so far are returned.
     */
    private static Map<String, String> loadAliases() {
        Map<String, String> map = new HashMap<>();
        try {
            if (!Files.exists(PRINTER_FILE)) {
                return map;
            }

            JSONObject json = new JSONObject(Files.readString(PRINTER_FILE));
            for (String key : json.keySet()) {
                map.put(key, json.getString(key));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Rereads the file on each call, so aliases saved in the window apply to the next order
     * without a restart.
     */
    public static PrintService getPrinterByAlias(String alias) {
        try {
            if (!Files.exists(PRINTER_FILE)) {
                return null;
            }

            JSONObject json = new JSONObject(Files.readString(PRINTER_FILE));
            // Alias keys match case-sensitively, but the stored name is compared to javax.print
            // service names ignoring case; null comes back when the file, the alias or a matching
            // service is missing, or on any error.
            String printerName = json.optString(alias, null);

            if (printerName == null) {
                return null;
            }

            for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null)) {
                if (ps.getName().equalsIgnoreCase(printerName)) {
                    return ps;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Sends the PDF unchanged as one Letter-size copy, leaving rendering to the print service.
     */
    public static void printPdf(byte[] pdfBytes, PrintService printer) throws PrintException {
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.PDF;

        DocPrintJob job = printer.createPrintJob();

        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        attrs.add(new Copies(1));
        attrs.add(MediaSizeName.NA_LETTER);

        Doc doc = new SimpleDoc(pdfBytes, flavor, null);
        job.print(doc, attrs);
    }

    /**
     * 384 dots at 203 dpi is about 1.9 inches, roughly 48 mm of print width.
     */
    public static void printPdfAsEscPosRaster(byte[] pdfBytes, PrintService printer) throws IOException {
        int printerDotsWidth = 384;
        float renderDpi = 203f;
        printPdfAsEscPosRaster(pdfBytes, printer, printerDotsWidth, renderDpi);
    }

    public static void printPdfAsEscPosRaster(byte[] pdfBytes, PrintService printer,
            int printerDotsWidth, float renderDpi) throws IOException {

        if (printer == null) {
            throw new IllegalArgumentException("PrintService es null.");
        }
        if (pdfBytes == null || pdfBytes.length < 4) {
            throw new IllegalArgumentException("pdfBytes vacio.");
        }

        String header = new String(pdfBytes, 0, Math.min(8, pdfBytes.length));
        if (!header.startsWith("%PDF")) {
            throw new IOException("El contenido no (%PDF).");
        }

        // try-with-resources closes the ESC/POS stream, the printer stream and the document in
        // reverse order, also when rendering fails.
        try (PDDocument doc = Loader.loadPDF(pdfBytes);
                PrinterOutputStream posOut = new PrinterOutputStream(printer);
                EscPos escpos = new EscPos(posOut)) {

            PDFRenderer renderer = new PDFRenderer(doc);

            // Centrado de la imagen
            RasterBitImageWrapper wrapper = new RasterBitImageWrapper();
            wrapper.setJustification(EscPosConst.Justification.Center);

            BitonalThreshold algorithm = new BitonalThreshold();

            for (int page = 0; page < doc.getNumberOfPages(); page++) {
                // a lo sumo printerDotsWidth puntos de ancho
                float dpi = Math.min(renderDpi, printerDotsWidth * 72f / doc.getPage(page).getCropBox().getWidth());
                // The dpi is the lower of renderDpi and the value that maps the page width onto
                // printerDotsWidth: an A4 crop box 595 points wide gives 384 × 72 / 595 ≈ 46.5
                // dpi, about 384 pixels across, while a page 136 points wide or narrower keeps 203
                // dpi.
                BufferedImage img = renderer.renderImageWithDPI(page, dpi, ImageType.RGB);

                // Blank space below the last dark row is cut down to at most 120 pixels before
                // printing.
                img = trimBottomWhite(img, 250, 120); 

                EscPosImage escposImage = new EscPosImage(new CoffeeImageImpl(img), algorithm);

                escpos.write(wrapper, escposImage);
                // Each page is followed by two fed lines; the single full cut comes after the last
                // page.
                escpos.feed(2);
            }

            escpos.cut(EscPos.CutMode.FULL);
        }
    }

    /**
     * Scans rows upward from the bottom for the first pixel with any channel below whiteThreshold,
     * then crops the image below that row plus the padding.
     */
    private static BufferedImage trimBottomWhite(BufferedImage img, int whiteThreshold, int bottomPaddingPx) {
        int w = img.getWidth();
        int h = img.getHeight();

        // queda en -1 si la imagen es completamente blanca
        int lastY = -1;

        outer:
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);

                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                if (r < whiteThreshold || g < whiteThreshold || b < whiteThreshold) {
                    lastY = y;
                    break outer;
                }
            }
        }

        // Ink only in the top ten rows, or none at all with lastY at -1, leaves the image
        // uncropped.
        if (lastY < 10) {
            return img;
        }

        // padding 
        lastY = Math.min(h - 1, lastY + bottomPaddingPx);

        // Height is lastY + 1 so that row is included: with h = 1000 and ink last in row 600,
        // lastY becomes 720 and 721 rows remain; ink in row 950 caps at 999 and keeps all 1000.
        // getSubimage shares pixels with the original.
        return img.getSubimage(0, 0, w, lastY + 1);
    }

}
