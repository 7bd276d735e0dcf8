/* Stand-in of the ERP platform that loads these plug-ins: an operation about to run on a form, with its option. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {
    private final String operateKey;
    private final OperateOption option;

    public FormOperate(String operateKey) {
        this(operateKey, OperateOption.create());
    }

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
