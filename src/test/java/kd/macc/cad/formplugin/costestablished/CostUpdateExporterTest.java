/*
 * Exercises CostUpdateExporter, which takes the caption lists of its sheets, places each value by
 * caption and row, and then writes an xlsx stream. The first test writes a few cells, including
 * one under an unknown caption, saves them to a temp file and reads them back with POI. The second
 * test writes enough rows to check that a large export still saves and keeps its row numbering.
 */
package kd.macc.cad.formplugin.costestablished;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.exception.KDBizException;

public class CostUpdateExporterTest {

    @Test
    public void writesBothSheetsWithHeadersAndRoundedNumbersAndRefusesAnUnknownCaption() throws Exception {
        // The first list gives the update sheet's columns and the second the storage sheet's. A
        // caption's position in its list is its column, so New cost lands in column 1 of the first
        // sheet and Qty in column 1 of the second.
        CostUpdateExporter exporter = new CostUpdateExporter(List.of("Material", "New cost"), List.of("Material", "Qty"), List.of());
        exporter.writeLine_update("Material", "M501", 1, 2);
        exporter.writeLine_update("New cost", new BigDecimal("1.235"), 1, 2);
        // Row 1 is the first data row, because row 0 carries the header captions.
        exporter.writeLine_storage("Qty", new BigDecimal("7"), 1, 0);
        // Amount is not among the storage captions, so the exporter throws KDBizException instead
        // of placing the value.
        assertThrows(KDBizException.class, () -> exporter.writeLine_storage("Amount", BigDecimal.ONE, 1, 2));
        // The temp file is removed in the finally block whether or not an assertion fails.
        File file = File.createTempFile("costupdate", ".xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            exporter.write(out);
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Sheet update = wb.getSheetAt(0);
            assertEquals("成本更新", update.getSheetName());
            assertEquals("New cost", update.getRow(0).getCell(1).getStringCellValue());
            assertEquals("M501", update.getRow(1).getCell(0).getStringCellValue());
            // The value 1.235, written with 2 as the last argument, reads back as exactly 1.24, so
            // the number is rounded before it is stored in the cell.
            assertEquals(1.24, update.getRow(1).getCell(1).getNumericCellValue(), 0);
            assertEquals(7.0, wb.getSheetAt(1).getRow(1).getCell(1).getNumericCellValue(), 0);
        } finally {
            file.delete();
        }
    }

    @Test
    public void aLargeExportSharesItsTextAndDecimalStyles() throws Exception {
        CostUpdateExporter exporter = new CostUpdateExporter(List.of("Material", "New cost"), List.of("Material", "Qty"), List.of());
        // 33,000 rows give 66,000 text cells and 66,000 decimal cells, each more than the 64,000
        // cell styles an xlsx workbook may hold. The export therefore saves only if cells of one
        // kind share a style.
        for (int row = 1; row <= 33000; row++) {
            exporter.writeLine_update("Material", "M" + row, row, 2);
            exporter.writeLine_storage("Material", "M" + row, row, 2);
            exporter.writeLine_update("New cost", BigDecimal.ONE, row, 2);
            exporter.writeLine_storage("Qty", BigDecimal.ONE, row, 3);
        }
        File file = File.createTempFile("costupdate", ".xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            exporter.write(out);
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            // Row 33000 holds M33000, so the row argument is used unchanged as the sheet row
            // index.
            assertEquals("M33000", wb.getSheetAt(1).getRow(33000).getCell(0).getStringCellValue());
        } finally {
            file.delete();
        }
    }
}
