/* Stand-in of the ERP platform that loads these plug-ins: the base of bill form plug-ins. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
