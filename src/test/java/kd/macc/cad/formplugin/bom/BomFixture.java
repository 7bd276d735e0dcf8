package kd.macc.cad.formplugin.bom;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.HostRunner;

/** Runs a BOM plug-in on the rows of bom.json, with the input's own keys and rows on top. */
final class BomFixture {

    static HostRunner run(String plugin, String input) throws Exception {
        JSONObject fixture;
        try (InputStream in = BomFixture.class.getResourceAsStream("/bom.json")) {
            fixture = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        fixture.put("plugin", "kd.macc.cad.formplugin.bom." + plugin);
        JSONObject own = JSON.parseObject(input);
        if (own.get("entities") instanceof JSONObject entities) {
            fixture.getJSONObject("entities").putAll(entities);
            own.remove("entities");
        }
        fixture.putAll(own);
        return HostRunner.run(JSON.toJSONString(fixture, SerializerFeature.WriteMapNullValue));
    }

    private BomFixture() {
    }
}
