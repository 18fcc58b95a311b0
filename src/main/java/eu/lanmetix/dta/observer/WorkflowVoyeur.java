package eu.lanmetix.dta.observer;

/**
 * Observer that is notified about workflow data changes.
 */
public interface WorkflowVoyeur {

    /**
     * Called when workflow data is changed.
     *
     * @param workflowId id of changed workflow.
     */
    public void onWorkflowChanged(long workflowId);
}
