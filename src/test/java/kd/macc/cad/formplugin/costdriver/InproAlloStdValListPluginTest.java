/*
 * Runs the in-process allocation standard value list plug-in on the example input in
 * stubs/example.json, keeping its entities and replacing only its events. A run posts a filter
 * search for org 100, cost account 7 and one period, then the calculate operation. On the
 * confirmation with callback id callbackkey_delete, the plug-in writes cad_inproallocstdval rows.
 * The tests cover the successful path and three ways to stop it: no filters, a period other than
 * 202612, and a Cancel answer.
 */
package kd.macc.cad.formplugin.costdriver;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

public class InproAlloStdValListPluginTest {

    /** The README's example input, with its events replaced by the given ones. */
    private static HostRunner run(String events) throws Exception {
        // The path is relative, so the file is found only when the tests run from the directory
        // that holds stubs. The parsed input's events key is overwritten, not appended to.
        JSONObject input = JSON.parseObject(Files.readString(Paths.get("stubs/example.json")));
        input.put("events", JSON.parseArray(events));
        return HostRunner.run(input.toJSONString());
    }

    /**
     * The %s is the period id. Every filter value is a one-element string array, and org 100 and
     * cost account 7 stay fixed across all tests.
     */
    private static final String SEARCH = """
            {"event": "filterContainerSearchClick", "filterValues": {"customfilter": [
              {"FieldName": ["org.id"], "Value": ["100"]}, {"FieldName": ["costaccount.id"], "Value": ["7"]},
              {"FieldName": ["period.id"], "Value": ["%s"]}]}}""";

    @Test
    public void calculateAfterConfirmReplacesTheValuesOfThePeriod() throws Exception {
        // The events must come in this order: the search sets the filter values that calculate
        // reads, and the confirmation answers the question that calculate asks.
        HostRunner runner = run("[" + String.format(SEARCH, "202612") + """
                , {"event": "afterDoOperation", "key": "calculate"},
                {"event": "confirmCallBack", "callBackId": "callbackkey_delete", "result": "Yes"}]""");
        // Entries 1 and 2 of the shown list are a refresh and then the completion message. Entry 0
        // is not checked.
        assertEquals(List.of("operation: refresh", "message: 在产品分配标准值计算完成：生成1条，1个成本核算对象没有标准成本。"),
                runner.view.shown.subList(1, 3));
        assertEquals(1, EntityStore.rows("cad_inproallocstdval").size());
        // Comparing toPlainString pins the scale as well as the value, so a stored 15.750 would
        // fail where 15.75 passes.
        assertEquals("15.75", EntityStore.rows("cad_inproallocstdval").get(0).getBigDecimal("stdvalue").toPlainString());
    }

    @Test
    public void calculateRefusesMissingFiltersAndAnotherPeriodAndKeepsDataOnCancel() throws Exception {
        // Without a search no filter values exist, so calculate shows only the empty-filter error.
        HostRunner runner = run("""
                [{"event": "afterDoOperation", "key": "calculate"}]""");
        assertEquals(List.of("error: 核算组织/成本账簿/核算期间不能为空！"), runner.view.shown);
        // Period 202611 passes the filter check but is refused as not the current period, again as
        // the only shown entry.
        runner = run("[" + String.format(SEARCH, "202611") + ", {\"event\": \"afterDoOperation\", \"key\": \"calculate\"}]");
        assertEquals(List.of("error: 核算期间不为当前期间，不能计算！"), runner.view.shown);
        runner = run("[" + String.format(SEARCH, "202612") + """
                , {"event": "afterDoOperation", "key": "calculate"},
                {"event": "confirmCallBack", "callBackId": "callbackkey_delete", "result": "Cancel"}]""");
        // On Cancel only one entry is shown and the journal records no change.
        assertEquals(1, runner.view.shown.size());
        assertEquals(List.of(), EntityStore.JOURNAL);
    }
}
