/* Stand-in of the ERP platform that loads these plug-ins: a list column, known by its field key. */
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String key;
    private boolean fixed;
    private int visible = 1;

    public ListColumn(String key) {
        this.key = key;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public String describe() {
        return key + (fixed ? " fixed" : "") + (visible == 0 ? " hidden" : "");
    }

    @Override
    public String toString() {
        return key;
    }
}
