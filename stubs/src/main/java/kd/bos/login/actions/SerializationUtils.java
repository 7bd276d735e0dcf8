/* Stand-in of the ERP platform that loads these plug-ins: JSON (de)serialization of the login layer, handed on to fastjson. */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static Object fromJsonString(String json, Class<?> type) {
        return JSON.parseObject(json, type);
    }
}
