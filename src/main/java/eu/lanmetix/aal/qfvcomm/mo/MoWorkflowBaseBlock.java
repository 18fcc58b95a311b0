/*
 * Gives workflow block subclasses, like the macro data block, one shared application id.
 */
package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

/**
 * Base for workflow data blocks
 */
class MoWorkflowBaseBlock {
    public QfvCommConstants.ApplicationId getApplicationId() {
        return QfvCommConstants.ApplicationId.WORKFLOW;
    }
}
