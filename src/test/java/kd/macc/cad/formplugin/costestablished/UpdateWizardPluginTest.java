/*
 * Walks the cost update wizard plug-in through its steps on the costupdate.json rows. WIZARD takes
 * the cost update id and the events that follow a shared start, which creates new data, opens tab
 * tabpageap and runs one pre-update tick on progresspre. Later steps click next, open tabpageap1,
 * tick progress and click complete. Locks go through CalcMutexHelper keyed by "update" and a set
 * of cost type ids. A null return from checkAndRequireXMutexAll means the lock was taken, since
 * the run after the test takes 21 finds it busy.
 */
package kd.macc.cad.formplugin.costestablished;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;

public class UpdateWizardPluginTest {

    static final String WIZARD = """
            {"formId": "cad_updatewizard", "customParams": {"costupdateid": %s, "quickUpdateFlag": false, "isPurMat": false, "toUpdatePKs": []},
             "controls": {"progresspre": "ProgressBar", "progress": "ProgressBar", "guidecontent": "Tab", "labbillno": "Label", "labsrccosttype": "Label",
                          "labtarcosttype": "Label", "labattcosttype": "Label", "labcurrency": "Label", "labeffecttime": "Label", "lblpretip": "Label",
                          "lblprepencent": "Label", "lblpencent": "Label", "billlistapc": "BillList", "billlistaps": "BillList", "billlistapp": "BillList",
                          "billlistapa": "BillList", "billlistapb": "BillList", "billlistapn": "BillList"},
             "model": {"entryentity": []},
             "events": [{"event": "afterCreateNewData"}, {"event": "selectTab", "key": "guidecontent", "tab": "tabpageap"},
                        {"event": "progress", "key": "progresspre"}, %s]}""";

    /**
     * Takes the first row that matches both filters, so a missing pair of cost type and material
     * fails with an index error from get(0).
     */
    private static double cost(long costType, long material) {
        return EntityStore.load("cad_stdcost", new QFilter[] { new QFilter("costtype", "=", costType), new QFilter("material", "=", material) })
                .get(0).getBigDecimal("cost").doubleValue();
    }

    @Test
    public void preUpdateFindsTheChangedCostAndTheUpdateCarriesItToEveryTargetCostType() throws Exception {
        // Bill 901 goes through every step. Afterwards one cost update row with one entry exists,
        // material 501 costs 12 under both cost types 20 and 21, and material 502 keeps its cost
        // of 5, so only the changed cost is carried.
        HostRunner runner = CostUpdateFixture.run("UpdateWizardPlugin", String.format(WIZARD, 901, """
                {"event": "click", "key": "btnnext"}, {"event": "selectTab", "key": "guidecontent", "tab": "tabpageap1"},
                {"event": "progress", "key": "progress"}, {"event": "click", "key": "btncomplate"}"""));
        assertEquals(1, EntityStore.rows("cad_costupdate").get(0).getDynamicObjectCollection("entryentity").size());
        assertEquals(12.0, cost(20, 501), 0);
        assertEquals(12.0, cost(21, 501), 0);
        assertEquals(5.0, cost(20, 502), 0);
        assertTrue(runner.view.closed);
    }

    @Test
    public void nextIsRefusedWithoutPermissionOrWhileATargetCostTypeIsLocked() throws Exception {
        HostRunner denied = CostUpdateFixture.run("UpdateWizardPlugin", String.format(WIZARD, 901, """
                {"event": "click", "key": "btnnext"}""").replaceFirst("]}$", "], \"entities\": {\"perm_userpermitem\": []}}"));
        assertTrue(denied.view.shown.contains("click btnnext cancelled"));
        // A refused next click creates no update task record and leaves no lock. The test can take
        // cost type 21 itself, and it keeps holding 21 for the second run.
        assertEquals(0, EntityStore.load("cad_calctaskrecord", new QFilter("type", "=", "update").toArray()).size());
        assertNull(CalcMutexHelper.checkAndRequireXMutexAll("update", Set.of(21L)));
        try {
            HostRunner locked = CostUpdateFixture.run("UpdateWizardPlugin", String.format(WIZARD, 901, """
                    {"event": "click", "key": "btnnext"}"""));
            // With 21 held, next reports 21 as busy, material 501 keeps its cost of 10 under type
            // 20, and types 7 and 20 are not left locked.
            assertTrue(locked.view.shown.contains("error: [21]正在执行中，请稍后再试。"));
            assertEquals(10.0, cost(20, 501), 0);
            assertNull(CalcMutexHelper.checkAndRequireXMutexAll("update", Set.of(7L, 20L)));
            CalcMutexHelper.releaseXMutex("update", Set.of(7L, 20L));
        } finally {
            // Releasing 21 in finally keeps a failed assertion from leaving the lock held for
            // other tests.
            CalcMutexHelper.releaseXMutex("update", Set.of(21L));
        }
    }

    @Test
    public void preUpdateWithoutChangedCostsLeavesNextDisabled() throws Exception {
        // Bill 902 has no changed costs, so after binding next stays disabled and no cost update
        // row is created.
        HostRunner runner = CostUpdateFixture.run("UpdateWizardPlugin", String.format(WIZARD, 902, """
                {"event": "afterBindData"}"""));
        assertEquals(false, runner.view.enabled.get("btnnext"));
        assertTrue(EntityStore.rows("cad_costupdate").isEmpty());
    }
}
