/* Stand-in of the ERP platform that loads these plug-ins: listens to grid cells being packaged. */
package kd.bos.form.control.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
