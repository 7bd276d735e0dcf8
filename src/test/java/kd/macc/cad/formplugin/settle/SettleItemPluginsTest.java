/*
 * Tests the small settlement plug-ins, each run directly by HostRunner with its class named in the
 * input. The settle item list hides the other app's items. The settle item edit page opens a
 * parameter page and keeps what comes back. The calculation parameter dialog round-trips its JSON,
 * and the JSON key editor refuses a duplicate key.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;

public class SettleItemPluginsTest {

    @Test
    public void settleItemListShowsOnlyTheItemsOfItsApp() throws Exception {
        // The %s is the appId the list runs under, and setFilter is the only event.
        String input = """
                {"plugin": "kd.macc.cad.formplugin.settle.SettleItemListPlugin", "formId": "cad_settleitem", "appId": "%s",
                 "events": [{"event": "setFilter"}]}""";
        // App aca hides sca items and app sca hides aca items, while cad gets an empty filter.
        assertEquals(List.of("[appnum != sca]"), HostRunner.run(String.format(input, "aca")).filters);
        assertEquals(List.of("[appnum != aca]"), HostRunner.run(String.format(input, "sca")).filters);
        assertEquals(List.of("[]"), HostRunner.run(String.format(input, "cad")).filters);
    }

    @Test
    public void settleItemEditOpensItsParameterPageAndKeepsWhatComesBack() throws Exception {
        // The calcparam click opens the parameter page; an empty returnData is ignored and a JSON
        // return is stored.
        HostRunner runner = HostRunner.run("""
                {"plugin": "kd.macc.cad.formplugin.settle.SettleItemEditPlugin", "formId": "cad_settleitem", "appId": "aca",
                 "model": {"number": "SI-01", "parampage": "cad_calcparam", "defaultparam_tag": "{\\"calcsize\\":5}"},
                 "events": [{"event": "afterCreateNewData"}, {"event": "click", "key": "calcparam"},
                            {"event": "closedCallBack", "actionId": "calcparam", "returnData": ""},
                            {"event": "closedCallBack", "actionId": "calcparam", "returnData": "{\\"calcsize\\":9}"}]}""");
        // Creating new data sets appnum from the form's appId.
        assertEquals("aca", runner.model.getValue("appnum"));
        FormShowParameter opened = runner.view.formsShown.get(0);
        assertEquals("cad_calcparam", opened.getFormId());
        // The stored default parameter and the item number are passed to the page as custom
        // params.
        assertEquals("{\"calcsize\":5}", opened.getCustomParam("defaultparam"));
        assertEquals("SI-01", opened.getCustomParam("settleitemnumber"));
        assertEquals("calcparam", opened.getCloseCallBack().getActionId());
        // The tag holds the second return; the empty first return changed nothing.
        assertEquals("{\"calcsize\":9}", runner.model.getValue("defaultparam_tag"));
    }

    @Test
    public void calcParamDialogReturnsTheEditedParameterInTheShapeItGot() throws Exception {
        // The dialog parses defaultparam, calcsize and calscheme are edited, and btnok returns the
        // result and closes.
        HostRunner runner = HostRunner.run("""
                {"plugin": "kd.macc.cad.formplugin.settle.CalcparamPlugin", "formId": "cad_calcparam",
                 "customParams": {"defaultparam": "{\\"calcreduct\\":true,\\"calcsize\\":5,\\"calscheme\\":81}", "hideflag": false},
                 "refFields": {"calscheme": "cad_calscheme"},
                 "entities": {"cad_calscheme": [{"id": 81}, {"id": 82}]},
                 "events": [{"event": "beforeBindData"}, {"event": "propertyChanged", "field": "calcsize", "value": 20},
                            {"event": "propertyChanged", "field": "calscheme", "value": 82}, {"event": "click", "key": "btnok"}]}""");
        // The returned JSON keeps the keys of the input in the same order, with the scheme given
        // as its id 82.
        assertEquals("{\"calcreduct\":true,\"calcsize\":20,\"calscheme\":82}", runner.view.returnedData);
        assertEquals(true, runner.view.closed);
        // With hideflag false nothing is hidden; the visible map stays empty.
        assertEquals(0, runner.view.visible.size());
    }

    @Test
    public void calcParamDialogHidesItsButtonsOnRequestAndSurvivesBadJson() throws Exception {
        // The defaultparam value is not valid JSON and hideflag is true.
        HostRunner runner = HostRunner.run("""
                {"plugin": "kd.macc.cad.formplugin.settle.CalcparamPlugin", "formId": "cad_calcparam",
                 "customParams": {"defaultparam": "not json", "hideflag": true},
                 "events": [{"event": "beforeBindData"}]}""");
        assertEquals(Boolean.FALSE, runner.view.visible.get("btnok"));
        assertEquals(Boolean.FALSE, runner.view.visible.get("btncancel"));
        // Bad JSON does not stop binding; the buttons are hidden and calcsize stays null.
        assertEquals(null, runner.model.getValue("calcsize"));
    }

    @Test
    public void jsonEditorRejectsADuplicateKeyAndReturnsTheMap() throws Exception {
        // Row 1 is changed to key a, which row 0 already uses, and its value to 3 before btnok.
        HostRunner runner = HostRunner.run("""
                {"plugin": "kd.macc.cad.formplugin.settle.CommonJsonSetPlugin", "formId": "cad_commonjsonset",
                 "customParams": {"defaultparam": "{\\"a\\":\\"1\\",\\"b\\":\\"2\\"}"},
                 "events": [{"event": "beforeBindData"}, {"event": "propertyChanged", "field": "key", "value": "a", "row": 1},
                            {"event": "propertyChanged", "field": "value", "value": "3", "row": 1}, {"event": "click", "key": "btnok"}]}""");
        // Row 2 is index 1, the row whose key repeated a.
        assertEquals(List.of("error: 第2行，参数名：a 重复"), runner.view.shown);
        // The duplicate key was refused, so row 1 keeps b and only its value becomes 3.
        assertEquals("{\"a\":\"1\",\"b\":\"3\"}", runner.view.returnedData);
    }
}
