package eu.lanmetix.aal.qfvcomm;

/**
 * Interface for an element inside a text definition.
 * <p>
 * Text element may represent different types of elements in the text display.
 */
public interface ITextDefinitionElement {

    /**
     * @return Text definition element type
     */
    QfvCommConstants.TextDefinitionElementType getElementType();

    /**
     * @return Text to display
     */
    String getText();

    /**
     * @return Field position
     */
    ITextDefinitionFieldPosition getFieldPosition();

    /**
     * Sets the field position.
     *
     * @param pFieldPosition To set to the element
     * @return True if the field position was set, False otherwise. If the element type is not a field!
     * @see #getElementType()
     */
    boolean setFieldPosition(ITextDefinitionFieldPosition pFieldPosition);
}
