/* Stand-in of the ERP platform that loads these plug-ins: the base of Excel exports, a streaming POI workbook with its rows
 * and cells, written out as .xlsx. */
package kd.bos.mvc.export;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelWriter {
    protected SXSSFWorkbook wb = new SXSSFWorkbook();

    /** The sheet's row at the index, made when it is not there yet. */
    protected SXSSFRow getRow(SXSSFSheet sheet, int row) {
        SXSSFRow r = sheet.getRow(row);
        return r != null ? r : sheet.createRow(row);
    }

    protected SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int col, CellStyle style) {
        SXSSFCell cell = row.createCell(col);
        cell.setCellStyle(style);
        return cell;
    }

    /** Writes the workbook out and frees its temporary files. */
    public void write(OutputStream out) throws IOException {
        wb.write(out);
        wb.close();
    }
}
