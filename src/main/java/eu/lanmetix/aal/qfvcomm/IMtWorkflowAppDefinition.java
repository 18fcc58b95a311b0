package eu.lanmetix.aal.qfvcomm;

/**
 * Interface for ATAK workflow application data definition for mobile terminated  messages.
 */
public interface IMtWorkflowAppDefinition {

    /**
     * Field number of the METEOR field holding the topic of the message.
     *
     * @return Field number
     */
    int getTypeFieldId();

    /**
     * Field number of the METEOR field holding the name of the sender of the message.
     *
     * @return Field number
     */
    int getNameFieldId();

    /**
     * Field number of the METEOR field holding the address of the sender of the message.
     *
     * @return Field number
     */
    int getAddressFieldId();

    /**
     * Field number of the METEOR field holding the position of the sender of the message.
     * <p>
     * The position is added as last location received.
     *
     * @return Field number
     */
    int getPositionFieldId();


    /**
     * Field number of the METEOR field holding the timestamp of the message.
     *
     * @return Field number
     */
    int getTimeFieldId();

    /**
     * Adjust definition version.
     *
     * @return Hardcoded version for backward compatibility
     */
    int getVersion();

}
