/*
 * Checks the cost type filter of the routing rule list in app sca: the options it offers with
 * their default, the lookup filter, the cost type cached after a search, and the list's filter and
 * order.
 */
package kd.macc.cad.formplugin.bom;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.host.HostRunner;

public class RouteRuleSettingListTest {

    @Test
    public void offersTheAppsCostTypesAccountingFirstWithoutTheActualOneInScaAndCachesTheChoice() throws Exception {
        HostRunner runner = BomFixture.run("RouteRuleSettingList", """
                {"formId": "cad_routerule", "appId": "sca",
                 "events": [{"event": "filterContainerInit", "columns": [{"fieldName": "costtype.name"}]},
                            {"event": "filterContainerSearchClick", "filterValues": {"customfilter": [{"FieldName": ["costtype.id"], "Value": ["10"]}]}},
                            {"event": "filterContainerBeforeF7Select", "fieldName": "costtype.id"},
                            {"event": "setFilter"}]}""");
        // Init and search each show the same column, with options ordered 11 then 10 and 11 as the
        // default; the cost type lookup keeps to type 1 and create org 100.
        assertEquals(List.of("filter column: costtype.name [11=Accounting, 10=Simulated] default 11",
                "filter column: costtype.name [11=Accounting, 10=Simulated] default 11", "filter f7 costtype.id: [type = 1] [createorg = 100]"),
                runner.view.shown);
        // The search's value "10" is kept in the page cache.
        assertEquals("10", runner.view.getPageCache().get("costtype"));
        // The list gets no extra filter and is sorted by cost type number, then by number.
        assertEquals(List.of("[] order by costtype.number asc,number asc"), runner.filters);
    }
}
