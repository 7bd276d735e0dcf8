/* Stand-in of the ERP platform that loads these plug-ins: a text label. */
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
