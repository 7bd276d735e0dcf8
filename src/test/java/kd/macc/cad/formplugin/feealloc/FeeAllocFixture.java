package kd.macc.cad.formplugin.feealloc;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.HostRunner;

/** Runs a fee allocation plug-in on the rows of feealloc.json, with the input's own keys and rows on top. */
final class FeeAllocFixture {

    static HostRunner run(String plugin, String input) throws Exception {
        JSONObject fixture;
        try (InputStream in = FeeAllocFixture.class.getResourceAsStream("/feealloc.json")) {
            fixture = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        fixture.put("plugin", "kd.macc.cad.formplugin.feealloc." + plugin);
        JSONObject own = JSON.parseObject(input);
        if (own.get("entities") instanceof JSONObject entities) {
            fixture.getJSONObject("entities").putAll(entities);
            own.remove("entities");
        }
        fixture.putAll(own);
        return HostRunner.run(JSON.toJSONString(fixture, SerializerFeature.WriteMapNullValue));
    }

    private FeeAllocFixture() {
    }
}
