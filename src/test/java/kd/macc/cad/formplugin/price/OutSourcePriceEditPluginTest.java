/*
 * Tests the outsourcing standard price edit plug-in through PriceFixture. One template, EDIT,
 * declares the base-data controls, the entity each reference field points at, and an empty model
 * with one element row, and it always fires beforeBindData and afterBindData first. Each test
 * formats its own events into the template, and the assertions read the bill from the host model
 * and the messages and visibility the host view recorded.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;

public class OutSourcePriceEditPluginTest {

    /**
     * The %s sits inside the events array after the bind events, so the inserted text must be
     * comma-separated event objects with no brackets; customParams CostType 10 is what a new bill
     * is bound with.
     */
    private static final String EDIT = """
            {"formId": "cad_outsourceprice", "status": "ADDNEW", "customParams": {"CostType": "10"},
             "controls": {"costtype": "BasedataEdit", "material": "BasedataEdit", "matversion": "BasedataEdit", "configuredcode": "BasedataEdit",
                          "tracknumber": "BasedataEdit", "element": "BasedataEdit", "subelement": "BasedataEdit", "extsubelement": "BasedataEdit"},
             "refFields": {"costtype": "cad_costtype", "material": "bd_material", "configuredcode": "bd_configuredcode", "tracknumber": "bd_tracknumber",
                           "element": "cad_element", "subelement": "cad_subelement", "extsubelement": "cad_subelement", "extelement": "cad_element",
                           "pricerule": "cad_pricerule", "currency": "bd_currency"},
             "model": {"costtype": null, "material": null, "configuredcode": null, "tracknumber": null, "pricerule": null, "currency": null,
                       "businessctrl": null, "auxpty": null, "matversion": null, "priceeffectdate": null, "effectdate": null,
                       "entryentity": [{"seq": 1, "element": null, "subelement": null, "extsubelement": null, "extelement": null}]},
             "events": [{"event": "beforeBindData"}, {"event": "afterBindData"}, %s]}
            """;

    @Test
    public void newBillTakesTheCostTypeAndFollowsTheConfiguredCode() throws Exception {
        // Setting configuredcode to 61 drives material, track number and business control from the
        // configured code, and the material lookup is opened afterwards.
        HostRunner runner = PriceFixture.run("OutSourcePriceEditPlugin", String.format(EDIT,
                """
                {"event": "propertyChanged", "field": "configuredcode", "value": 61},
                {"event": "beforeF7Select", "key": "material"}"""));
        DynamicObject bill = runner.model.getDataEntity();
        // Price rule 1 and currency 1 are filled while an ADDNEW bill binds, since the model
        // starts with both null.
        assertEquals(1L, bill.getLong("pricerule"));
        assertEquals(1L, bill.getLong("currency"));
        assertEquals(501L, bill.getLong("material"));
        assertEquals(81L, bill.getLong("tracknumber"));
        assertEquals("可委外", bill.getString("businessctrl"));
        // Row 0 of the element entry receives subelement 92 although the test never sets it.
        assertEquals(92L, runner.model.getEntryRowEntity("entryentity", 0).getLong("subelement"));
    }

    @Test
    public void storedBillShowsSupplierInfoForARuleNotByHandAndFillsTheExtendedElement() throws Exception {
        // Replacing "ADDNEW" with "EDIT" binds the bill as a stored one; beforeBindData is fired
        // again after the price rule changes to 5, so the visibility for that rule is applied.
        HostRunner runner = PriceFixture.run("OutSourcePriceEditPlugin", String.format(EDIT.replace("\"ADDNEW\"", "\"EDIT\""),
                """
                {"event": "propertyChanged", "field": "pricerule", "value": 5},
                {"event": "beforeBindData"},
                {"event": "propertyChanged", "field": "extsubelement", "value": 93, "row": 0},
                {"event": "beforeF7Select", "key": "extsubelement"}"""));
        // Supplier info is shown for price rule 5.
        assertEquals(true, runner.view.visible.get("supplierinfo"));
        // Choosing extended sub-element 93 on row 0 fills that row's extended element with 91.
        assertEquals(91L, runner.model.getEntryRowEntity("entryentity", 0).getLong("extelement"));
        // The recorded lookup filter for extsubelement pairs the type condition with an id
        // condition built from the value 93 chosen on the row.
        assertTrue(runner.view.shown.contains("f7 extsubelement: type != 005 [id not in [93]]"));
    }
}
