/* Stand-in of the ERP platform that loads these plug-ins: the property-changed event with its changes. */
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
    private final Property property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(String name, ChangeData... changeSet) {
        this.property = new Property(name);
        this.changeSet = changeSet;
    }

    public Property getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    /** The changed property, known by its name. */
    public static class Property {
        private final String name;

        public Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
