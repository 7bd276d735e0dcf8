/* Stand-in of the ERP platform that loads these plug-ins: the page cache of the page the runner opens, empty when it opens. */
package kd.bos.host;

import java.util.Map;

import kd.bos.form.PageCache;

public class HostPageCache extends PageCache {
    public HostPageCache(String pageId) {
        super(pageId);
        values.clear();
    }

    Map<String, String> values() {
        return values;
    }
}
