/* Stand-in of the ERP platform that loads these plug-ins: bill numbers by a plain code rule, the entity's name and a running
 * number after the highest stored or already given one. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class CodeRuleServiceHelper {
    public static synchronized String getNumber(String entity, DynamicObject dataEntity, String orgId) {
        String prefix = entity.toUpperCase() + "-";
        int next = 1;
        for (DynamicObject row : EntityStore.rows(entity)) {
            String billno = row.getString("billno");
            if (billno != null && billno.startsWith(prefix) && billno.substring(prefix.length()).matches("\\d+")) {
                next = Math.max(next, Integer.parseInt(billno.substring(prefix.length())) + 1);
            }
        }
        next = Math.max(next, EntityStore.NUMBERS.getOrDefault(entity, 0) + 1);
        EntityStore.NUMBERS.put(entity, next);
        return prefix + String.format("%04d", next);
    }
}
