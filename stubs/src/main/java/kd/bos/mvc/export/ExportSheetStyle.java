/* Stand-in of the ERP platform that loads these plug-ins: the cell styles of an export, a bold title and plain text. */
package kd.bos.mvc.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
    private final SXSSFWorkbook wb;

    public ExportSheetStyle(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    /** A new bold style for a title cell, aligned as named ("left", "center", "right" or "default"). */
    public CellStyle getTitleStyle(String align) {
        CellStyle style = getTextStyle(align);
        Font font = wb.createFont();
        font.setBold(true);
        style.setFont(font);
        return style;
    }

    public CellStyle getTextStyle(String align) {
        CellStyle style = wb.createCellStyle();
        style.setAlignment("default".equals(align) ? HorizontalAlignment.GENERAL : HorizontalAlignment.valueOf(align.toUpperCase()));
        return style;
    }
}
