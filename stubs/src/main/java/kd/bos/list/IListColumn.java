/* Stand-in of the ERP platform that loads these plug-ins: a column of a list about to be created. */
package kd.bos.list;

public interface IListColumn {
    void setFixed(boolean fixed);

    void setVisible(int visible);
}
