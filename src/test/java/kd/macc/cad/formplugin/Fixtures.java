package kd.macc.cad.formplugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.HostRunner;

/** An area's fixture file with a test's input on top: the input's own keys, and its entity rows by entity. */
public final class Fixtures {

    public static JSONObject load(String resource, String plugin, String input) throws Exception {
        JSONObject fixture;
        try (InputStream in = Fixtures.class.getResourceAsStream(resource)) {
            fixture = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        fixture.put("plugin", plugin);
        JSONObject own = JSON.parseObject(input);
        if (own.containsKey("entities")) {
            fixture.getJSONObject("entities").putAll(own.remove("entities") instanceof JSONObject e ? e : new JSONObject());
        }
        fixture.putAll(own);
        return fixture;
    }

    /** Runs the plug-in on the fixture, keeping the input's null values. */
    public static HostRunner run(String resource, String plugin, String input) throws Exception {
        return HostRunner.run(JSON.toJSONString(load(resource, plugin, input), SerializerFeature.WriteMapNullValue));
    }

    private Fixtures() {
    }
}
