/* Stand-in of the ERP platform that loads these plug-ins: a control on a form, known by its key. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
