/* Stand-in of the ERP platform that loads these plug-ins: the page cache of one open page. */
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class HostPageCache implements IPageCache {
    final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void saveChanges() {
    }
}
