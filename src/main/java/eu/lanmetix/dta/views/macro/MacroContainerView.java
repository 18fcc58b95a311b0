package eu.lanmetix.dta.views.macro;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.legacy.widget.Space;

import eu.lanmetix.aal.qfvcomm.IMacroField;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.widgets.ICorrectWidget;
import eu.lanmetix.dta.widgets.MacroLabelView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This view provides a container for all the widgets in the macro. It also provides a way to hook into the widgets from within the MacroContainer
 */

public class MacroContainerView extends LinearLayout {

    private static final String TAG = "MacroContainerView";
    private static final int EMPTY_LINE_HEIGHT_IN_DP = 20;
    private static final int NO_DEFAULT_STYLE = 0;

    public MacroLabelView mMacroLabelView;
    public LinearLayout mLlFieldsLayout;

    /**
     * Only children that implement ICorrectWidget are tracked here, and only those take part in
     * validation and data filling. Plain views are laid out but never tracked.
     */
    protected Set<ICorrectWidget> mWidgets;

    public MacroContainerView(Context context, MacroLabelView macroLabelView) {
        this(context, null, macroLabelView);
    }

    public MacroContainerView(Context context, AttributeSet attrs, MacroLabelView macroLabelView) {
        this(context, attrs, NO_DEFAULT_STYLE, macroLabelView);
    }

    public MacroContainerView(Context context, AttributeSet attrs, int defStyleAttr, MacroLabelView macroLabelView) {
        super(context, attrs, defStyleAttr);
        mMacroLabelView = macroLabelView;
        init(context);
    }

    /**
     * Called from the constructor, so an override runs before any subclass field initializers. The
     * label view is added before the layout is inflated, so it sits above the fields in this
     * vertical layout.
     */
    protected void init(Context context) {
        mWidgets = new HashSet<>();
        //If we have a label view, add it to the view.
        if (mMacroLabelView != null) {
            addView(mMacroLabelView);
        }
        setOrientation(VERTICAL);

        int margin = (int) getResources().getDimension(R.dimen.item_workflow_margin_large);

        setPadding(0, 0, 0, margin);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated content becomes a child of this view. The
        // lookup below depends on that.
        inflater.inflate(R.layout.macro_container, this, true);

        mLlFieldsLayout = (LinearLayout) findViewById(R.id.ll_macro_fields_container);
    }

    /**
     * Adds a view to the fields container
     * Also keeps track of all the widgets in the macro.
     *
     * @param view to add to the widgets container
     */
    public void addFieldView(View view) {
        if (view instanceof ICorrectWidget) {
            ICorrectWidget widget = (ICorrectWidget) view;
            // Guards against a view being tracked twice. It does not stop the same view being
            // added to the layout twice.
            if (!mWidgets.contains(widget)) {
                mWidgets.add(widget);
                Log.d(TAG, "addFieldView: added a view to mWidgets set");
            }
        }
        mLlFieldsLayout.addView(view);
    }

    public void addSpace() {
        // Width is the large workflow margin and height wraps. Space is not an ICorrectWidget, so
        // it takes up layout room but is never validated.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) DTAApplication.getInstance().getResources().getDimension(R.dimen.item_workflow_margin_large),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        Space space = new Space(DTAApplication.getInstance());
        space.setLayoutParams(params);
        addFieldView(space);
    }

    /**
     * Turns this view into an empty line (a padding view between two macros)
     */
    public void setIsEmptyLine() {
        // Converts 20dp to pixels and truncates the result. For example, at density 1.5 this gives
        // 30px. The view's own layout params are replaced, not its children's.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EMPTY_LINE_HEIGHT_IN_DP, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        setLayoutParams(params);
    }


    /**
     * Fills in the fields of this macro with the data from the specified list of IMacroField items.
     *
     * @param macroFields to fill in this macro
     */
    public void fillFieldsWithData(List<IMacroField> macroFields) {
        // For each widget, every field with a matching id is applied in list order, so the last
        // match wins. Widgets with no matching field keep their current value.
        for (ICorrectWidget widget : mWidgets) {
            for (IMacroField macroField : macroFields) {
                if (macroField.getId() == widget.getMacroFieldDefinitionId()) {
                    widget.setValue(macroField.getValue());
                }
            }
        }
    }
}
