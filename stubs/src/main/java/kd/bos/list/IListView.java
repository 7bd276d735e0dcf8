/* Stand-in of the ERP platform that loads these plug-ins: the view of a list page. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    IListModel getListModel();
}
