/* Stand-in of the ERP platform that loads these plug-ins: the page cache of a page, found by its page id from anywhere, so a
 * background task can leave its progress where the page reads it. */
package kd.bos.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();
    protected final Map<String, String> values;

    public PageCache(String pageId) {
        synchronized (PAGES) {
            values = PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
        }
    }

    @Override
    public String get(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    @Override
    public void put(String key, String value) {
        synchronized (values) {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        synchronized (values) {
            values.remove(key);
        }
    }

    @Override
    public void saveChanges() {
    }
}
