/* Stand-in of the ERP platform that loads these plug-ins: the host runner. It reads a JSON input, seeds the entity
 * store and the SQL tables, creates the plug-in with a view, model and page cache, fires the events in order as the
 * platform would, and prints what came of them. Usage: HostRunner input.json */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.ext.form.control.CountDown;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.PackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class HostRunner {
    /** Control types an input may name under "controls", by the control's key. */
    static final Map<Object, String> CONTROLS = Map.of("EntryGrid", "kd.bos.form.control.EntryGrid", "Button",
            "kd.bos.form.control.Button", "BasedataEdit", "kd.bos.form.field.BasedataEdit", "CardEntry",
            "kd.bos.form.cardentry.CardEntry", "CountDown", "kd.bos.ext.form.control.CountDown", "ProgressBar",
            "kd.bos.form.control.ProgressBar", "BillList", "kd.bos.list.BillList", "Label", "kd.bos.form.control.Label", "Tab",
            "kd.bos.form.container.Tab");
    public final JSONObject input;
    public final AbstractFormPlugin plugin;
    public final HostView view;
    public final HostModel model;
    /** What each setFilter event left on the list. */
    public final List<String> filters = new ArrayList<>();
    /** The list rows the input selects. */
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    /** The filter panel's columns as the last filterContainerInit left them. */
    private final List<FilterColumn> columns = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        HostRunner runner = run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        System.out.print(runner.report());
    }

    /** Seeds the store and tables from the input, loads the plug-in and fires the input's events. */
    public static HostRunner run(String json) throws Exception {
        JSONObject input = JSON.parseObject(json);
        EntityStore.clear();
        seed(input.getJSONObject("entities"));
        for (Object sql : array(input, "sql")) {
            DB.execute(null, sql.toString(), null);
        }
        // Without userId or orgId in the input, the current user and org are both 1 rather than
        // the ones logged in on the platform.
        RequestContext.get().setCurrUserId(((Number) input.getOrDefault("userId", 1L)).longValue());
        RequestContext.get().setOrgId(((Number) input.getOrDefault("orgId", 1L)).longValue());
        HostRunner runner = new HostRunner(input);
        for (Object event : array(input, "events")) {
            runner.fire((JSONObject) event);
        }
        return runner;
    }

    HostRunner(JSONObject input) throws Exception {
        this.input = input;
        plugin = (AbstractFormPlugin) Class.forName(input.getString("plugin")).getDeclaredConstructor().newInstance();
        FormShowParameter parameter = plugin instanceof AbstractListPlugin ? new ListShowParameter() : new FormShowParameter();
        parameter.setFormId(input.getString("formId"));
        parameter.setAppId(input.getString("appId"));
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).setLookUp(input.getBooleanValue("lookUp"));
        }
        // The page id is fixed as formId plus "-page". The platform generates an id for each page
        // it opens.
        parameter.setPageId(input.getString("formId") + "-page");
        if (input.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(input.getString("status")));
        }
        JSONObject customParams = input.getJSONObject("customParams");
        if (customParams != null) {
            customParams.forEach((k, v) -> parameter.setCustomParam(k, param(v)));
        }
        DynamicObject stored = input.containsKey("pkId") ? EntityStore.find(input.getString("formId"), id(input.get("pkId"))) : null;
        DynamicObject data = stored != null ? EntityStore.copy(stored) : new DynamicObject(input.getString("formId"));
        fill(data, input.getJSONObject("model"));
        model = new HostModel(data);
        JSONObject refFields = input.getJSONObject("refFields");
        if (refFields != null) {
            refFields.forEach((k, v) -> model.refFields.put(k, v.toString()));
        }
        view = new HostView(parameter, model);
        JSONObject cache = input.getJSONObject("pageCache");
        if (cache != null) {
            cache.forEach((k, v) -> view.getPageCache().put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        }
        JSONObject parentCache = input.getJSONObject("parentPageCache");
        if (parentCache != null) {
            FormShowParameter parentParameter = new FormShowParameter();
            parentParameter.setPageId(parameter.getPageId() + "-parent");
            HostView parent = new HostView(parentParameter, new HostModel(new DynamicObject("parent")));
            parentCache.forEach((k, v) -> parent.getPageCache().put(k, String.valueOf(v)));
            view.setParentView(parent);
        }
        JSONObject controls = input.getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> c : controls.entrySet()) {
                view.addControl(c.getKey(), (Control) Class.forName(CONTROLS.get(c.getValue())).getDeclaredConstructor().newInstance());
            }
        }
        for (Object id : array(input, "selected")) {
            ListSelectedRow row = new ListSelectedRow(id(id));
            DynamicObject bill = EntityStore.find(input.getString("formId"), row.getPrimaryKeyValue());
            row.setBillStatus(bill == null ? null : bill.getString("billstatus"));
            selected.add(row);
        }
        if (view.controls.get("billlistap") instanceof BillList) {
            ((BillList) view.controls.get("billlistap")).getSelectedRows().addAll(selected);
        }
        plugin.setView(view);
        model.plugin = plugin;
        // Only initialize and registerListener fire without the input naming them. Opening a page
        // on the platform fires afterCreateNewData, the bind events and the rest by itself. Here
        // those fire only when listed under "events", in the input's order.
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
    }

    /** Fires one event, named by "event", with its arguments. */
    @SuppressWarnings("unchecked")
    public void fire(JSONObject e) {
        String key = e.getString("key");
        JSONObject currentRows = e.getJSONObject("currentRows");
        if (currentRows != null) {
            currentRows.forEach((entry, row) -> {
                model.setEntryCurrentRowIndex(entry, (Integer) row);
                if (view.controls.get(entry) instanceof EntryGrid) {
                    ((EntryGrid) view.controls.get(entry)).selectRows((Integer) row);
                }
            });
        }
        switch (e.getString("event")) {
            case "afterCreateNewData" -> plugin.afterCreateNewData(new EventObject(view));
            case "beforeBindData" -> plugin.beforeBindData(new EventObject(view));
            case "afterBindData" -> plugin.afterBindData(new EventObject(view));
            case "propertyChanged" -> {
                if (e.containsKey("row")) {
                    model.setValue(e.getString("field"), value(e.get("value")), e.getIntValue("row"));
                } else {
                    model.setValue(e.getString("field"), value(e.get("value")));
                }
            }
            case "beforeItemClick" -> {
                BeforeItemClickEvent event = new BeforeItemClickEvent(view, key, e.getString("operationKey"));
                plugin.beforeItemClick(event);
                if (event.isCancel()) {
                    view.shown.add("item " + key + " cancelled");
                }
            }
            case "itemClick" -> plugin.itemClick(new ItemClickEvent(view, key, e.getString("operationKey")));
            case "click" -> {
                BeforeClickEvent event = new BeforeClickEvent(view.getControl(key));
                plugin.beforeClick(event);
                if (event.isCancel()) {
                    view.shown.add("click " + key + " cancelled");
                } else {
                    plugin.click(new EventObject(view.getControl(key)));
                }
            }
            case "selectTab" -> ((Tab) view.getControl(key)).activeTab(e.getString("tab"));
            case "progress" -> {
                ProgressBar bar = (ProgressBar) view.getControl(key);
                bar.tick();
                view.shown.add("progress " + key + ": " + bar.getPercent() + (bar.isStarted() ? "" : " stopped"));
            }
            // No operation runs after this event, whether or not it is cancelled. afterDoOperation
            // fires only when the input lists it, even after a cancel. Its success is true unless
            // the input gives false. On the platform an uncancelled operation runs and then fires
            // afterDoOperation with its real result.
            case "beforeDoOperation" -> {
                BeforeDoOperationEventArgs event = new BeforeDoOperationEventArgs(new FormOperate(key));
                event.setListSelectedData(selected);
                plugin.beforeDoOperation(event);
                if (event.isCancel()) {
                    view.shown.add("operation " + key + " cancelled");
                }
            }
            case "beforeShowBill" -> {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(input.getString("formId"));
                parameter.setPkId(id(e.get("pkId")));
                ((AbstractListPlugin) plugin).beforeShowBill(new BeforeShowBillFormEvent(view, parameter));
                view.shown.add("bill: " + parameter);
            }
            case "filterContainerBeforeF7Select" -> {
                BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(e.getString("fieldName"));
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
                view.shown.add("filter f7 " + e.getString("fieldName") + ": " + event);
            }
            case "beforeCreateListColumns" -> {
                BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs();
                array(e, "columns").forEach(c -> args.getListColumns().add(new ListColumn(c.toString())));
                ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
                args.getListColumns().forEach(c -> view.shown.add("column " + ((ListColumn) c).describe()));
            }
            case "afterDoOperation" -> {
                OperationResult result = new OperationResult();
                result.setSuccess(!Boolean.FALSE.equals(e.get("success")));
                plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate(key), key, result));
            }
            case "setFilter" -> {
                SetFilterEvent event = new SetFilterEvent();
                ((AbstractListPlugin) plugin).setFilter(event);
                filters.add(event.getQFilters() + (event.getOrderBy() == null ? "" : " order by " + event.getOrderBy()));
            }
            case "filterContainerSearchClick" -> {
                ((AbstractListPlugin) plugin).filterContainerSearchClick(
                        new FilterContainerSearchClickArgs((Map<String, List<Map<String, List<Object>>>>) (Map<?, ?>) e.getJSONObject("filterValues")));
                columns.forEach(c -> view.shown.add("filter column: " + c));
            }
            // The callback fires with the input's returnData without any child form having been
            // shown or closed.
            case "closedCallBack" -> plugin.closedCallBack(new ClosedCallBackEvent(view, e.getString("actionId"), param(e.get("returnData"))));
            // The answer arrives even if the plug-in never showed a confirm with that callBackId.
            // The platform only calls back for a confirm it showed.
            case "confirmCallBack" -> plugin.confirmCallBack(new MessageBoxClosedEvent(view, e.getString("callBackId"),
                    MessageBoxResult.valueOf(e.getString("result")), e.getString("resultValue")));
            case "entryRowClick" -> ((EntryGrid) view.getControl(key)).rowClick(e.getIntValue("row"));
            case "beforeF7Select" -> {
                BeforeF7SelectEvent event = new BeforeF7SelectEvent(view.getControl(key), key, ((Number) e.getOrDefault("row", -1)).intValue());
                ((BasedataEdit) view.getControl(key)).beforeF7Select(event);
                view.shown.add("f7 " + key + (event.isCancel() ? " cancelled" : ": " + event.getFormShowParameter().getListFilterParameter()));
            }
            case "beforeClosed" -> {
                BeforeClosedEvent event = new BeforeClosedEvent(view);
                plugin.beforeClosed(event);
                view.closed |= !event.isCancel();
            }
            case "filterContainerInit" -> {
                columns.clear();
                for (Object c : array(e, "columns")) {
                    CommonFilterColumn column = new CommonFilterColumn();
                    column.setFieldName(((JSONObject) c).getString("fieldName"));
                    columns.add(column);
                }
                ((AbstractListPlugin) plugin).filterContainerInit(new FilterContainerInitArgs(columns));
                columns.forEach(c -> view.shown.add("filter column: " + c));
            }
            case "packageData" -> {
                OperationColumn column = new OperationColumn();
                column.setKey(e.getString("column"));
                List<OperationColItem> items = new ArrayList<>();
                array(e, "items").forEach(i -> items.add(new OperationColItem(i.toString())));
                items.forEach(i -> i.setVisible(!array(e, "hiddenItems").contains(i.getOperationKey())));
                DynamicObject row = model.getEntryRowEntity(key, e.getIntValue("row"));
                ((EntryGrid) view.getControl(key)).packageData(new PackageDataEvent(column, row, items));
                view.shown.add("cell " + key + " " + e.getIntValue("row") + ": " + items.stream().filter(OperationColItem::isVisible).toList());
            }
            case "countDownEnd" -> ((CountDown) view.getControl(key)).end();
            case "pageRelease" -> plugin.pageRelease(new EventObject(view));
            default -> throw new IllegalArgumentException("unknown event " + e.getString("event"));
        }
    }

    /** What came of the events: shown messages and forms, the model, page cache, controls, filters, saved rows and SQL tables. */
    public String report() throws Exception {
        StringBuilder out = new StringBuilder();
        view.shown.forEach(s -> out.append(s).append('\n'));
        out.append("model: ").append(describe(model.getDataEntity())).append('\n');
        out.append("pageCache: ").append(((HostPageCache) view.getPageCache()).values()).append('\n');
        if (!view.visible.isEmpty() || !view.enabled.isEmpty()) {
            out.append("visible: ").append(view.visible).append(" enabled: ").append(view.enabled).append('\n');
        }
        view.controls.values().stream().filter(c -> c instanceof BillList)
                .forEach(c -> ((BillList) c).shown.forEach(s -> out.append(c.getKey()).append(": ").append(s).append('\n')));
        view.controls.values().stream().filter(c -> c instanceof Label && ((Label) c).getText() != null)
                .forEach(c -> out.append("label ").append(c.getKey()).append(": ").append(((Label) c).getText()).append('\n'));
        filters.forEach(f -> out.append("filter: ").append(f).append('\n'));
        if (view.returnedData != null || view.closed) {
            out.append("returned: ").append(JSON.toJSONString(view.returnedData)).append(" closed: ").append(view.closed).append('\n');
        }
        EntityStore.JOURNAL.forEach(s -> out.append(s).append('\n'));
        for (Object table : array(input, "tables")) {
            try (Statement st = DB.connection().createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    out.append(table).append(": ").append(row).append('\n');
                }
            }
        }
        return out.toString();
    }

    /** Field values of a row; a referenced row shows as its id, entry rows in full. */
    public static Object describe(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(r -> rows.add(describe(r)));
            return rows;
        }
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) v).values().forEach((k, x) -> map.put(k, x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : describe(x)));
            return map;
        }
        return v;
    }

    /** Puts every row in with its id first, so that references by id between rows resolve whatever their order. */
    static void seed(JSONObject entities) {
        if (entities == null) {
            return;
        }
        entities.forEach((entity, rows) -> ((JSONArray) rows).forEach(row -> {
            DynamicObject obj = new DynamicObject(entity);
            obj.set("id", id(((JSONObject) row).get("id")));
            EntityStore.put(entity, obj);
        }));
        entities.forEach((entity, rows) -> ((JSONArray) rows).forEach(row ->
                fill(EntityStore.find(entity, ((JSONObject) row).get("id")), (JSONObject) row)));
    }

    /** A custom parameter or returned value: whole numbers are longs, objects are maps, {"chars": text} is a char array, {"ref": ...} a row. */
    private static Object param(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("chars")) {
            return ((JSONObject) v).getString("chars").toCharArray();
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(x -> list.add(param(x)));
            return list;
        }
        if (v instanceof JSONObject && !((JSONObject) v).containsKey("ref")) {
            HashMap<String, Object> map = new HashMap<>();
            ((JSONObject) v).forEach((k, x) -> map.put(k, param(x)));
            return map;
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : value(v);
    }

    /** Ids are longs, as on the platform. */
    private static Object id(Object id) {
        return id instanceof Integer ? Long.valueOf((Integer) id) : id;
    }

    static void fill(DynamicObject obj, JSONObject values) {
        if (values != null) {
            if (values.containsKey("id")) {
                obj.set("id", id(values.get("id")));
            }
            values.forEach((k, v) -> obj.set(k, "id".equals(k) ? id(v) : v instanceof JSONArray && (((JSONArray) v).isEmpty()
                    || ((JSONArray) v).get(0) instanceof JSONObject && !((JSONObject) ((JSONArray) v).get(0)).containsKey("ref"))
                    ? entry(k, (JSONArray) v) : value(v)));
        }
    }

    private static DynamicObjectCollection entry(String name, JSONArray rows) {
        DynamicObjectCollection entry = new DynamicObjectCollection(name);
        rows.forEach(r -> {
            DynamicObject row = new DynamicObject(name);
            fill(row, (JSONObject) r);
            entry.add(row);
        });
        return entry;
    }

    /** {"ref": entity, "id": id} is the stored row it names; a list of such refs is a list of rows. */
    static Object value(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("ref")) {
            JSONObject ref = (JSONObject) v;
            return EntityStore.find(ref.getString("ref"), ref.get("id"));
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(x -> list.add(value(x)));
            return list;
        }
        return v;
    }

    private static JSONArray array(JSONObject input, String key) {
        return input.getJSONArray(key) == null ? new JSONArray() : input.getJSONArray(key);
    }
}
