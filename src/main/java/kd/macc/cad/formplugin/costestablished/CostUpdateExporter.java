/*
 * Builds a streaming Excel workbook of cost update results with two sheets, an update sheet and a
 * stock cost update sheet, each with a header row made from its caption list. After construction,
 * callers fill cells through writeLine_update and writeLine_storage. These map a caption to its
 * column index and pass the target row and precision on. BigDecimal values become right-aligned
 * numeric cells rounded to that precision, and every other value becomes a text cell. One decimal
 * style per precision is cached and shared between writes.
 */
package kd.macc.cad.formplugin.costestablished;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportSheetStyle;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CostUpdateExporter extends ExcelWriter {

	private SXSSFSheet sheet_update, sheet_storage;
	private ExportSheetStyle styles;
	private List<String> captions_update;
	private List<String> captions_storage;

	public CostUpdateExporter(List<String> captions_update, List<String> captions_storage,
			List<String> captions_prod) {
		sheet_update = wb.createSheet(
				ResManager.loadKDString("成本更新", "CostUpdateExporter_0", "macc-cad-formplugin", new Object[0]));
		sheet_storage = wb.createSheet(
				ResManager.loadKDString("库存成本更新", "CostUpdateExporter_4", "macc-cad-formplugin", new Object[0]));
		this.captions_update = captions_update;
		this.captions_storage = captions_storage;
		styles = new ExportSheetStyle(wb);
		// 创建表头
		createHeader(sheet_update, captions_update);
		createHeader(sheet_storage, captions_storage);
	}

	private void createHeader(SXSSFSheet sheet, List<String> captions) {
		for (int col = 0; col < captions.size(); col++) {
			creatHeaderCell(sheet, captions.get(col), col);
		}
	}

	private void creatHeaderCell(SXSSFSheet sheet, String caption, int col) {
		String align = "default";
		CellStyle cellStyle = styles.getTitleStyle(align);
		cellStyle.setBorderTop(BorderStyle.THIN);
		cellStyle.setBorderRight(BorderStyle.THIN);
		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBorderLeft(BorderStyle.THIN);
		SXSSFCell cell = createCell(wb, getRow(sheet, 0), col, cellStyle);
		cell.setCellValue(caption);
		// Width is 256 units per character, using at least 8 characters doubled and capped at 120:
		// a 5-character caption gives 256*8*2 = 4096, and a 70-character one would give 256*140
		// but is capped at 30720.
		sheet.setColumnWidth(col, Math.min(256 * Math.max(caption.length(), 8) * 2, 256 * 120));
	}

	public void writeLine_update(String caption, Object value, int row, int precision) {
		// The column is the caption's position in the list passed to the constructor, so an
		// unknown caption throws instead of writing to column -1.
		int col = captions_update.indexOf(caption);
		if (col == -1) {
			throw new KDBizException(
					ResManager.loadKDString("caption有误", "CostUpdateExporter_3", "macc-cad-formplugin", new Object[0]));
		}
		creatValueCell(sheet_update, value, row, col, precision);
	}

	public void writeLine_storage(String caption, Object value, int row, int precision) {
		int col = captions_storage.indexOf(caption);
		if (col == -1) {
			throw new KDBizException(
					ResManager.loadKDString("caption有误", "CostUpdateExporter_3", "macc-cad-formplugin", new Object[0]));
		}
		creatValueCell(sheet_storage, value, row, col, precision);
	}

	private void creatValueCell(SXSSFSheet sheet, Object value, int row, int col, int precision) {
		String align = "default";
		if (value instanceof BigDecimal) {
			SXSSFCell cell = createCell(wb, getRow(sheet, row), col, getDecimalStyle(wb, precision));
			cell.setCellType(CellType.NUMERIC);
			// The value is rounded half-up before the double conversion, so 1.235 at precision 2
			// is stored as 1.24.
			Double dValue = Double.parseDouble(((BigDecimal) value).setScale(precision, RoundingMode.HALF_UP).toPlainString());
			cell.setCellValue(dValue);
		} else {
			createCell(wb, getRow(sheet, row), col, styles.getTextStyle(align))
					.setCellValue(value == null ? "" : value.toString());
		}
	}

	/**
	 * Holds one decimal style for each precision it was built for, so alternating precisions reuse
	 * their styles.
	 */
	private final Map<Integer, CellStyle> decimalCellStyles = new HashMap<>();

	private CellStyle getDecimalStyle(SXSSFWorkbook wb, int precision) {
		CellStyle decimalCellStyle = decimalCellStyles.get(precision);
		if (decimalCellStyle == null) {
			String format = "_(#,##0.00_);_(-#,##0.00_)";
			// Precision 3 turns ".00" into ".000", giving "_(#,##0.000_);_(-#,##0.000_)";
			// precision 0 removes the decimal part entirely.
			format = format.replaceAll("\\.00", precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
			decimalCellStyle = wb.createCellStyle();
			decimalCellStyle.setDataFormat(wb.createDataFormat().getFormat(format));
			decimalCellStyle.setAlignment(HorizontalAlignment.RIGHT);
			decimalCellStyles.put(precision, decimalCellStyle);
		}
		return decimalCellStyle;
	}

}
