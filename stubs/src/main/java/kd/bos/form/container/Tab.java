/* Stand-in of the ERP platform that loads these plug-ins: a tab container and the tab it shows. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab = "";

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tab) {
        currentTab = tab;
    }
}
