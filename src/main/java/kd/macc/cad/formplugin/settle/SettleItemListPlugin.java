/*
 * Filters the settle item list by app: "aca" hides items tagged "sca", "sca" hides "aca" items,
 * and other apps see every item.
 */
package kd.macc.cad.formplugin.settle;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 *
 * description: 配置-结算项, 则每个业务应用的结算项维护数据互不影响
 * **/
public class SettleItemListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String appId = getView().getFormShowParameter().getAppId();
        List<QFilter> qFilters = e.getQFilters();
        if ("aca".equals(appId)) {
            qFilters.add(new QFilter("appnum", "!=", "sca"));
        } else if ("sca".equals(appId)) {
            qFilters.add(new QFilter("appnum", "!=", "aca"));
        }
    }
}
