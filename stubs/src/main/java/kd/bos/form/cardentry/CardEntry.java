/* Stand-in of the ERP platform that loads these plug-ins: an entry shown as cards; it keeps the selected cards. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private int focusRow = -1;

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows.length == 0 ? -1 : rows[0]);
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
