/*
 * Gives position block subclasses, such as the maximum position block, one shared application id.
 */
package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

/**
 * Base for position report blocks
 */
class MoPositionBaseBlock {
    public QfvCommConstants.ApplicationId getApplicationId() {
        return QfvCommConstants.ApplicationId.POSITIONS;
    }
}
