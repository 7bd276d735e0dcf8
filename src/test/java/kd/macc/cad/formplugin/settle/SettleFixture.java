/*
 * Builds the JSON input for a settlement plug-in run and passes it to HostRunner; model
 * "scheme202" is expanded into a full scheme model.
 */
package kd.macc.cad.formplugin.settle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.macc.cad.formplugin.Fixtures;

/** Runs a settlement plug-in on the rows of settle.json, with the input's own keys on top. */
final class SettleFixture {

    static HostRunner run(String plugin, String input) throws Exception {
        // Loading first merges settle.json with the input, so the seeded scheme rows can be read
        // below.
        JSONObject fixture = Fixtures.load("/settle.json", "kd.macc.cad.formplugin.settle." + plugin, input);
        // Only the literal "scheme202" model is expanded; any other model passes through
        // unchanged.
        if ("scheme202".equals(fixture.get("model"))) {
            // Index 1 is the second seeded scheme row, the one that supplies the cost accounts and
            // steps.
            JSONObject scheme = fixture.getJSONObject("entities").getJSONArray("cad_settlescheme").getJSONObject(1);
            // The expanded model takes that row's cost accounts and steps, names the scheme
            // Monthly, marks it not preset, and lists schemes 201 and 202.
            fixture.put("model", new JSONObject().fluentPut("schemename", "Monthly").fluentPut("preset_set", false)
                    .fluentPut("costaccount", scheme.get("costaccount")).fluentPut("entryentity", scheme.get("entryentity"))
                    .fluentPut("scheme_entry", JSON.parseArray("[{\"schemeid\": 201}, {\"schemeid\": 202}]")));
        }
        return HostRunner.run(fixture.toJSONString());
    }

    private SettleFixture() {
    }
}
