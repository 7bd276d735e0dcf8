/* Stand-in of the ERP platform that loads these plug-ins: what a bill form is opened with, and the bill's id. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        String text = super.toString();
        return text.substring(0, text.length() - 1) + ", pkId=" + pkId + "}";
    }
}
