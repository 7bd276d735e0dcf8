/*
 * The app a page runs in, as its show parameter names it. The cost accounting apps of the macc cloud
 * (sca, aca, eca) keep their bills apart by app number.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.form.IFormView;

public class AppIdHelper {
    private static final List<String> MACC_APPS = List.of("sca", "aca", "eca");

    public static boolean isMacc(IFormView view) {
        return MACC_APPS.contains(getCurAppNum(view));
    }

    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }
}
