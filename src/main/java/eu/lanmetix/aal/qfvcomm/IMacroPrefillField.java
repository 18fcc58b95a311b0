package eu.lanmetix.aal.qfvcomm;

/**
 * Interface for prefill fields.
 * <p>
 * Prefill-fields represent a relationship between a mobile originated field and a mobile terminated field.
 * This means that when the answer to a mobile originated field is available then it is copied into a field before final presentation to the
 * user in another MT message lateron.
 */
public interface IMacroPrefillField {

    /**
     * Gets a mobile originated field identifier.
     *
     * @return Mobile originated message field identifier
     */
    int getMoFieldId();

    /**
     * Gets a mobile terminated field identifier.
     *
     * @return mobile terminated message field identifier
     */
    int getMtFieldId();
}
