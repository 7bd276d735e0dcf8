/*
 * Background task that runs the cost update validity check for one UpdateParam. run first installs
 * the request context carried in the parameter onto the pool thread. doTask logs any exception and
 * marks the task's progress 100 with status 2, and the finally block always writes a zeroed
 * record for the task.
 */
package kd.macc.cad.formplugin.costestablished;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.common.dto.UpdateParam;

public class CostUpdateCheck implements Runnable {
	private static final Log logger = LogFactory.getLog(CostUpdateCheck.class);
	
	private UpdateParam updateParam;
	
	public CostUpdateCheck(UpdateParam updateParam) {
		this.updateParam = updateParam;
	}
	
	@Override
	public void run() {
		RequestContext.copyAndSet(updateParam.getRc());
		doTask();
	}
	
	private void doTask() {
        Long costTypeId = updateParam.getSrcCostTypeId();
		Long taskId = updateParam.getTaskId();
		try {
			CostUpdateEstablishedHelper.doCheck(updateParam, null);
		}catch (Exception e) {
			logger.error(e);
			TaskServiceHelper.updateProgress(costTypeId, taskId, 100, 2);
		}finally {
			StdCalculateHelper.updateRecord(taskId, 0L, 0L, 0L, new int[] {0, 0});
		}
	}

}
