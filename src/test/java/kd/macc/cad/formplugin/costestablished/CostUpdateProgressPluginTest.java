/*
 * Drives the cost update progress plug-in on the costupdate.json rows: after new data is created,
 * one progress tick on progressbarap runs the work named in the custom parameters. PROGRESS takes
 * the operation mode, the bill ids inside the chars string and the bill ids of updateBillIds.
 * Because chars is JSON nested as a string, its quotes are escaped once for the text block and
 * once for JSON. Mode 1 records its findings in task record 950, and mode 0 prices work in process
 * and reports back.
 */
package kd.macc.cad.formplugin.costestablished;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

public class CostUpdateProgressPluginTest {

    private static final String PROGRESS = """
            {"formId": "cad_costupdateprogress", "controls": {"progressbarap": "ProgressBar", "percent": "Label"},
             "customParams": {"params": {"chars": "{\\"opMode\\": \\"%s\\", \\"taskId\\": 950, \\"srcCostTypeId\\": 10, \\"updatBillIds\\": [%s]}"},
                              "updateBillIds": [%s]},
             "events": [{"event": "afterCreateNewData"}, {"event": "progress", "key": "progressbarap"}]}""";

    @Test
    public void checkModeRecordsMaterialsWithoutSourceCostAndOpensTheTaskRecord() throws Exception {
        // Bill 902 runs in mode 1. The first entry of task 950 carries a message naming material
        // M503, the task status becomes 1, the progress form closes and the task record form
        // opens.
        HostRunner runner = CostUpdateFixture.run("CostUpdateProgressPlugin", String.format(PROGRESS, "1", "902", "902"));
        DynamicObject task = EntityStore.find("cad_calctaskrecord", 950L);
        assertEquals("CU2：物料M503在源成本类型下没有标准成本。", task.getDynamicObjectCollection("entryentity").get(0).getString("message"));
        assertEquals(1, task.getInt("status"));
        assertTrue(runner.view.closed);
        assertEquals("cad_calctaskrecord", runner.view.formsShown.get(0).getFormId());
    }

    @Test
    public void updateModePricesTheWorkInProcessAndReportsSuccessToTheWizard() throws Exception {
        // Bill 901 runs in mode 0. Work-in-process cost 31 ends at amount 36, and the data
        // returned to the caller maps startprogress to successful.
        HostRunner runner = CostUpdateFixture.run("CostUpdateProgressPlugin", String.format(PROGRESS, "0", "901", "901"));
        assertEquals(36.0, EntityStore.find("cad_wipcost", 31L).getBigDecimal("amount").doubleValue(), 0);
        assertEquals("successful", ((Map<?, ?>) runner.view.returnedData).get("startprogress"));
    }
}
