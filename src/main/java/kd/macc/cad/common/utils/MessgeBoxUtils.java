/*
 * Message boxes with details: the title over one line per detail row (operation, level, message).
 */
package kd.macc.cad.common.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

public class MessgeBoxUtils {

    public static void showDetailsMessageBox(IFormView view, String operateName, String title, List<String[]> rows) {
        String details = rows.stream().map(row -> String.join(" ", row)).collect(Collectors.joining("\r\n"));
        view.showMessage(operateName + ": " + title, details, MessageTypes.Default);
    }
}
