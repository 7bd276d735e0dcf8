/*
 * Exclusive locks of calculation runs, one per run name and id (a cost type, a cost account), through the
 * platform's mutex. A run takes all its locks or none.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;

public class CalcMutexHelper {
    private static final String ENTITY = "cad_calcmutex";

    /** Takes the lock of each id; null when all are taken, else the message, with none kept. */
    public static String checkAndRequireXMutex(String name, Set<Long> ids) {
        List<Long> taken = new ArrayList<>();
        for (Long id : ids) {
            if (!MutexHelper.require(ENTITY, id, name, true, new StringBuilder())) {
                taken.forEach(t -> MutexHelper.release(ENTITY, name, t));
                return String.format(ResManager.loadKDString("%s正在执行中，请稍后再试。", "CalcMutexHelper_0", "macc-cad-algox"), id);
            }
            taken.add(id);
        }
        return null;
    }

    /** Takes the locks of all ids at once; null when none is held elsewhere, else the message naming all that are, with none kept. */
    public static String checkAndRequireXMutexAll(String name, Set<Long> ids) {
        List<Long> taken = new ArrayList<>();
        List<Long> busy = new ArrayList<>();
        for (Long id : ids) {
            (MutexHelper.require(ENTITY, id, name, true, new StringBuilder()) ? taken : busy).add(id);
        }
        if (busy.isEmpty()) {
            return null;
        }
        taken.forEach(t -> MutexHelper.release(ENTITY, name, t));
        return String.format(ResManager.loadKDString("%s正在执行中，请稍后再试。", "CalcMutexHelper_0", "macc-cad-algox"), busy);
    }

    public static void releaseXMutex(String name, Set<Long> ids) {
        for (Long id : ids) {
            MutexHelper.release(ENTITY, name, id);
        }
    }
}
