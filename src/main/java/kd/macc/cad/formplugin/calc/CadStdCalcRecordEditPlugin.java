/*
 * Adds a confirmation to the delete toolbar item of a standard-calculation record bill. The
 * warning says deleting the record also deletes the linked material-dimension records under its
 * BOM tree. On Yes, it passes the current record's id to
 * StdCalculateHelper.deleteResultRecordDatas.
 */
package kd.macc.cad.formplugin.calc;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.macc.cad.common.helper.StdCalculateHelper;

public class CadStdCalcRecordEditPlugin extends AbstractBillPlugIn {

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();

		// Only bar_delete shows the prompt, and "confirmClose" is the id that confirmCallBack
		// matches; the click itself is cancelled, so only Yes deletes.
		if ("bar_delete".equals(itemKey)) {
			evt.setCancel(true);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmClose", this);
			String confirmTip = ResManager.loadKDString("删除该物料维度下的档案，会同步删除其关联BOM树下所有物料维度档案，是否继续？",
					"CadStdCalcRecordEditPlugin_0", "macc-cad-formplugin", new Object[0]);
			this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					confirmCallBacks);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// Cancel, or any other callback id, does nothing here.
		if ("confirmClose".equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {

			// Only the current data entity's id is passed, as a one-element primary key array.
			long id = this.getModel().getDataEntity().getLong("id");
			Object[] primaryKeys = new Object[] { id };
			StdCalculateHelper.deleteResultRecordDatas(primaryKeys);
		}
	}

}
