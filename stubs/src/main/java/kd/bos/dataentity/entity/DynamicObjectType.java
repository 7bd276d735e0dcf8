/* Stand-in of the ERP platform that loads these plug-ins: the type of a data entity, known by its name. */
package kd.bos.dataentity.entity;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
