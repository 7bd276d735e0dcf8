package kd.macc.cad.formplugin.settle;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

/** Runs a settlement plug-in on the rows of settle.json, with the input's own keys on top. */
final class SettleFixture {

    static HostRunner run(String plugin, String input) throws Exception {
        JSONObject fixture;
        try (InputStream in = SettleFixture.class.getResourceAsStream("/settle.json")) {
            fixture = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        fixture.put("plugin", "kd.macc.cad.formplugin.settle." + plugin);
        JSONObject own = JSON.parseObject(input);
        if (own.containsKey("entities")) {
            fixture.getJSONObject("entities").putAll(own.remove("entities") instanceof JSONObject e ? e : new JSONObject());
        }
        fixture.putAll(own);
        if ("scheme202".equals(fixture.get("model"))) {
            JSONObject scheme = fixture.getJSONObject("entities").getJSONArray("cad_settlescheme").getJSONObject(1);
            fixture.put("model", new JSONObject().fluentPut("schemename", "Monthly").fluentPut("preset_set", false)
                    .fluentPut("costaccount", scheme.get("costaccount")).fluentPut("entryentity", scheme.get("entryentity"))
                    .fluentPut("scheme_entry", JSON.parseArray("[{\"schemeid\": 201}, {\"schemeid\": 202}]")));
        }
        return HostRunner.run(fixture.toJSONString());
    }

    private SettleFixture() {
    }
}
