package eu.lanmetix.aal.qfvcomm;

/**
 * Field position element representation.
 * <p>
 * If the text definition element contains a control field then this field pointer represent the position of the control in the text composition.
 */
public interface ITextDefinitionFieldPosition {

    /**
     * @return Field id
     */
    int getFieldId();

    /**
     * @return Starting broadcast line
     */
    int getStartingLine();

    /**
     * @return Starting character
     */
    int getStartingCharacter();

    /**
     * @return Width (in number of characters)
     */
    int getWidth();
}
