/* Stand-in of the ERP platform that loads these plug-ins: the cell styles of an export, a bold title and plain text, each made once
 * per kind and alignment. */
package kd.bos.mvc.export;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
    private final SXSSFWorkbook wb;
    private final Map<String, CellStyle> made = new HashMap<>();

    public ExportSheetStyle(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    /** The bold style of a title cell, aligned as named ("left", "center", "right" or "default"). */
    public CellStyle getTitleStyle(String align) {
        return made.computeIfAbsent("title " + align, k -> {
            CellStyle style = newStyle(align);
            Font font = wb.createFont();
            font.setBold(true);
            style.setFont(font);
            return style;
        });
    }

    public CellStyle getTextStyle(String align) {
        return made.computeIfAbsent(align, this::newStyle);
    }

    private CellStyle newStyle(String align) {
        CellStyle style = wb.createCellStyle();
        style.setAlignment("default".equals(align) ? HorizontalAlignment.GENERAL : HorizontalAlignment.valueOf(align.toUpperCase()));
        return style;
    }
}
