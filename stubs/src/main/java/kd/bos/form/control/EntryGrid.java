/* Stand-in of the ERP platform that loads these plug-ins: the grid of an entry: its selected rows and row click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.PackageDataEvent;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[] { row };
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The platform packaging one cell for display: each listener may change what it shows. */
    public void packageData(PackageDataEvent event) {
        packageDataListeners.forEach(l -> l.packageData(event));
    }

    /** The platform's row click: the row is selected and each listener hears it. */
    public void rowClick(int row) {
        selectRows(row);
        rowClickListeners.forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }
}
