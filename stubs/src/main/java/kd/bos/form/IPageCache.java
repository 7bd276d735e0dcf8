/* Stand-in of the ERP platform that loads these plug-ins: the page cache, string values per key. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void saveChanges();
}
