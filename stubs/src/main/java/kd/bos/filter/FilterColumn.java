/* Stand-in of the ERP platform that loads these plug-ins: a column of the list filter panel. */
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
