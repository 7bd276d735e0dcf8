/*
 * The app a page runs in, as its show parameter names it.
 */
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

public class AppIdHelper {
    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }
}
