package kd.macc.cad.formplugin.price;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.HostRunner;

/** Runs a price plug-in on the rows of price.json, with the input's own keys and rows on top. */
final class PriceFixture {

    static HostRunner run(String plugin, String input) throws Exception {
        JSONObject fixture;
        try (InputStream in = PriceFixture.class.getResourceAsStream("/price.json")) {
            fixture = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        fixture.put("plugin", "kd.macc.cad.formplugin.price." + plugin);
        JSONObject own = JSON.parseObject(input);
        if (own.get("entities") instanceof JSONObject entities) {
            fixture.getJSONObject("entities").putAll(entities);
            own.remove("entities");
        }
        fixture.putAll(own);
        return HostRunner.run(JSON.toJSONString(fixture, SerializerFeature.WriteMapNullValue));
    }

    private PriceFixture() {
    }
}
