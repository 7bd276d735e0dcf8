package kd.macc.cad.formplugin.costestablished;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.HostRunner;

/** Runs a cost update plug-in on the rows of costupdate.json, with the input's own keys and rows on top. */
final class CostUpdateFixture {

    static HostRunner run(String plugin, String input) throws Exception {
        JSONObject fixture;
        try (InputStream in = CostUpdateFixture.class.getResourceAsStream("/costupdate.json")) {
            fixture = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        fixture.put("plugin", "kd.macc.cad.formplugin.costestablished." + plugin);
        JSONObject own = JSON.parseObject(input);
        if (own.get("entities") instanceof JSONObject entities) {
            fixture.getJSONObject("entities").putAll(entities);
            own.remove("entities");
        }
        fixture.putAll(own);
        return HostRunner.run(JSON.toJSONString(fixture, SerializerFeature.WriteMapNullValue));
    }

    private CostUpdateFixture() {
    }
}
