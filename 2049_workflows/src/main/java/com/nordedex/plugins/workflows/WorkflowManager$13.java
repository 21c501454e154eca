/*
 * A Runnable that logs its loader's service ID, then queues a WorkflowManager$14 wrapping itself
 * on the manager's save executor.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.utilities.Logs;

class WorkflowManager$13 implements Runnable {
	final WorkflowManager.WorkflowLoader loader;

	WorkflowManager$13(WorkflowManager.WorkflowLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		Logs.fine("start loadNow thread for " + this.loader.service.getUniqueID());
		this.loader.manager.saveExecutor.execute(new WorkflowManager$14(this));
	}
}
