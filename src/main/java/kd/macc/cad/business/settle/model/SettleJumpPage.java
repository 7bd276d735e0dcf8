/*
 * A page that shows what a settlement task did: its name, how it opens (list, bill, report or
 * form), the form it opens, the parameters passed, and for a report whether it queries at once.
 */
package kd.macc.cad.business.settle.model;

import java.util.Map;

public class SettleJumpPage {
    private String name;
    private String openType;
    private String sourcepage;
    private Map<String, Object> param;
    private boolean query;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getSourcepage() {
        return sourcepage;
    }

    public void setSourcepage(String sourcepage) {
        this.sourcepage = sourcepage;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public boolean isQuery() {
        return query;
    }

    public void setQuery(boolean query) {
        this.query = query;
    }
}
