package ch.fendenix.tax.common.presentation.cd.items;

import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Font;

/**
 * An item that holds a value; the STYLE_ constants are the possible results of getStyle.
 */
public interface IValueItem extends IItem {

    int STYLE_ENABLED = 0;
    int STYLE_DISABLED = 1;
    int STYLE_TRANSPARENT = 2;

    /**
     * Beachte, dass im textfeld=label case getStyle weg gelassen werden kann
     */
    int STYLE_LABEL = 3;

    /**
     * Type code of the value, interpreted by the renderer.
     */
    int getType();

    /**
     * Liefert den nicht-gerenderte "getValue", sprich wenn es ein datum vom Typ
     * 010208 ist  wird nicht 'xyz' sondern '010208' geliefert.
     * Liefert bei komplexen Objekten (list of...) diese Objekte
     */
    @Nullable Object getValue();

    void setDefaultValue(String defaultvalue);

    /**
     * Receives the new raw text entered by the user.
     */
    void update(String newValue);

    String getRenderedValue();

    AbstractConverter<?> getRendererAndInputValidator();

    @Nullable String getRegularExpression();

    /**
     * Used together with calcLength to limit input length.
     */
    int getMaxLength();

    /**
     * Length of the text as counted against getMaxLength, which may differ from String.length.
     */
    int calcLength(String text);

    String getAlign();

    Font getFont();

    Collection<MessageItemDTO> getMessages();

    boolean isValidateIfLeftEmpty();

    boolean hasBorder();

    /**
     * Liefert nur die Optionabhängige Stammdaten. d.h. die technische über
     * den BasisStammdatenKatalog
     * werden aus der Liste eliminiert, um dem GUI den besser lesbar zu machen.
     */
    @Nullable OptionItemsDTO getOptionItems();

    @Nullable Object getOptionValue();

    /**
     * Returns one of the STYLE_ constants.
     */
    int getStyle();

    /**
     * State code separate from the style; its meaning depends on the implementation.
     */
    int getState() ;

    @Nullable String getShortHelpKey();

    boolean isDynamicWidth();

    Item.@Nullable Layout getLayout();

    @Override
    @NonNull
    String toString();
}
