/* Stand-in of the ERP platform that loads these plug-ins: answers the confirms a form shows. */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent e);
}
