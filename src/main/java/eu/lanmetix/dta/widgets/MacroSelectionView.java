/*
 * Builds a horizontal row that shows one selectable macro field, either as an enabled Spinner of
 * label/value pairs or as a read-only TextView. The constructor reads a run of consecutive texts
 * from the text definition block into SpinnerItem entries and records the widest label in
 * mPreferredWidth. A one-shot global layout listener later uses that width to size the row. Each
 * selection change calls checkValidity, which stores the validator's status in mState and posts a
 * background update and a container-wide recheck to a Handler.
 */
package eu.lanmetix.dta.widgets;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;
import eu.lanmetix.dta.validator.macro.MacroViewValidator;
import eu.lanmetix.dta.views.macro.InteractiveMacroContainerView;

import java.util.ArrayList;

public class MacroSelectionView extends LinearLayout implements ICorrectWidget {

    private static final String TAG = "MacroSelectionView";
    private static final int NO_DEFAULT_STYLE = 0;

    private IMacroFieldDefinition mMacroFieldDefinition;
    /**
     * Starts as UNCHECKED, is replaced only inside checkValidity, and is read by handleErrorUi and
     * getMacroViewValidationStatus.
     */
    private MacroViewValidationStatus mState;
    private Spinner mValueView;
    private TextView mTextValueView;
    /**
     * Largest pixel width measured among the labels, starting at 0; setPreferredWidth only ever
     * raises it.
     */
    private int mPreferredWidth;
    /**
     * Turned off for top-label and read-only fields, so checkValidity does nothing for them and
     * mState stays UNCHECKED.
     */
    private boolean mShouldBeValidated = true;

    /**
     * Used only in checkValidity, to ask an InteractiveMacroContainerView to recheck all of its
     * widgets.
     */
    private final View mParent;

    /**
     * Spinner item.
     */
    private static class SpinnerItem<K, V> {

        /**
         * Key is the label shown to the user and value is the field value returned by getValue.
         */
        public K key;
        public V value;

        public SpinnerItem(final K key, final V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            // ArrayAdapter draws each row from toString, so the spinner shows the key.
            return key.toString();
        }
    }

    /**
     * Global on layout listener used to set the view's width.
     */
    @SuppressWarnings("deprecation")
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The listener removes itself first so it runs once, on the first layout pass; the
            // pre-16 name is the only removal method available before API 16.
            if (Build.VERSION.SDK_INT < 16) {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            Log.d(TAG, "Width available = " + getWidth() + ", preferred width = " + mPreferredWidth);

            // Example: 400 px available against a preferred 110 px gives a fixed 110 px width; 80
            // px available against 110 px makes the row fill its parent with weight 1.
            if (getWidth() > mPreferredWidth) {
                setLayoutParams(new LayoutParams(mPreferredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
    };

    public MacroSelectionView(Context context, IMtMacroTextDefinitionBlock textDefinitionBlock, IMacroFieldDefinition fieldDefinition,
                              boolean isTopLabel, View parent) {
        this(context, null, textDefinitionBlock, fieldDefinition, isTopLabel, parent);
    }

    public MacroSelectionView(Context context, AttributeSet attributes, IMtMacroTextDefinitionBlock textDefinitionBlock,
                              IMacroFieldDefinition fieldDefinition, boolean isTopLabel, View parent) {
        this(context, attributes, NO_DEFAULT_STYLE, textDefinitionBlock, fieldDefinition, isTopLabel, parent);
    }

    @SuppressWarnings("unchecked")
    public MacroSelectionView(Context context, AttributeSet attributes, int defStyle, IMtMacroTextDefinitionBlock textDefinitionBlock,
                              IMacroFieldDefinition fieldDefinition, boolean isTopLabel, View parent) {
        super(context, attributes, defStyle);

        mParent = parent;

        mState = MacroViewValidationStatus.UNCHECKED;
        mMacroFieldDefinition = fieldDefinition;

        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        setOrientation(HORIZONTAL);

        // buildTextView replaces the params set just above with wrap-content ones and creates
        // mTextValueView, which the visibility switch and addView below need.
        buildTextView(isTopLabel);

        mValueView = new Spinner(getContext());
        LayoutParams valueLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        mValueView.setLayoutParams(valueLayoutParams);

        final ArrayList<SpinnerItem<String, Integer>> spinnerItems = new ArrayList<SpinnerItem<String, Integer>>();
        int textSelections = fieldDefinition.getSelectionTextNumber();
        // j holds the start index so the bound stays fixed; start 5 with 3 texts reads indices 5,
        // 6 and 7.
        for (int i = fieldDefinition.getStartTextIndex(), j = i; i < j + textSelections; i++) {
            spinnerItems.add(new SpinnerItem<String, Integer>(
                    textDefinitionBlock.getFieldText(i),
                    Integer.valueOf(textDefinitionBlock.getFieldValue(i))));

            if (isTopLabel) {
                // Two characters of slack per label; a label "Yes" becomes 5 characters, which
                // getPreferredViewWidth turns into the width of "W" times 5.5, e.g. 20 px × 5.5 =
                // 110 px.
                setPreferredWidthForward(textDefinitionBlock.getFieldText(i).length() + 2);
            } else {
                setPreferredWidthReturn(textDefinitionBlock.getFieldText(i).length() + 2);
            }
        }

        // Optional fields get a "---" placeholder at position 0 with value -1, which getValue
        // reports as null and setValue(null) selects.
        if (!mMacroFieldDefinition.isRequired()) {
            spinnerItems.add(0, new SpinnerItem<String, Integer>("---", -1));
        }

        // The spinner takes the field definition id, so getWidgetId returns the same number as
        // getMacroFieldDefinitionId.
        mValueView.setId(mMacroFieldDefinition.getId());
        final ArrayAdapter<SpinnerItem<String, Integer>> adapter = new ArrayAdapter<SpinnerItem<String, Integer>>(context, R.layout.macro_spinner_item, spinnerItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // Styling is applied only when a fresh row view is inflated; recycled views passed
                // back in keep the style they were given then.
                if (convertView == null) {
                    TextView text = (TextView) view.findViewById(android.R.id.text1);

                    if (isTopLabel) {
                        text.setKeyListener(null);
                        text.setEllipsize(TextUtils.TruncateAt.END);
                        text.setSingleLine();

                        // The Context overload is used below API 23 because the single-argument
                        // setTextAppearance only exists from API 23 on.
                        if (Build.VERSION.SDK_INT < 23) {
                            text.setTextAppearance(getContext(), R.style.Macro_Forward_Value);
                        } else {
                            text.setTextAppearance(R.style.Macro_Forward_Value);
                        }
                    }
                }

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };

        adapter.setDropDownViewResource(R.layout.macro_spinner_dropdown_item);
        mValueView.setAdapter(adapter);
        mValueView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any selection change, including the adapter's initial selection, re-runs
                // validation.
                checkValidity();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                checkValidity();
            }
        });

        // Top-label and read-only fields get a disabled spinner, which the next block also hides
        // behind the text view.
        if (isTopLabel || mMacroFieldDefinition.getMode() == QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
            mValueView.setBackgroundResource(R.drawable.assignment_bg_spinner_disabled);
            mValueView.setEnabled(false);
        } else {
            mValueView.setBackgroundResource(R.drawable.assignment_bg_spinner);
        }

        int padding = (int) getResources().getDimension(R.dimen.item_workflow_margin_small);
        mValueView.setPadding(padding, padding, padding, padding);

        // Only an editable field shows the spinner and is validated; otherwise mTextValueView
        // carries the value, set through setValue.
        if (isTopLabel || mMacroFieldDefinition.getMode() == QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
            mValueView.setVisibility(View.GONE);
            mTextValueView.setVisibility(View.VISIBLE);
            mShouldBeValidated = false;
        } else {
            mValueView.setVisibility(View.VISIBLE);
            mTextValueView.setVisibility(View.GONE);
        }

        addView(mValueView);
        addView(mTextValueView);

        // Width is fixed only after layout, since getWidth returns the available width only after
        // that pass.
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    /**
     * Measures with the forward value style so the width matches how top-label text is drawn.
     */
    private void setPreferredWidthForward(int characters) {
        TextView textView = new TextView(getContext());
        if (Build.VERSION.SDK_INT < 23) {
            textView.setTextAppearance(getContext(), R.style.Macro_Forward_Value);
        } else {
            textView.setTextAppearance(R.style.Macro_Forward_Value);
        }
        setPreferredWidth(textView, characters);
    }

    /**
     * Measures with the read-only return value style used for non-top-label text.
     */
    private void setPreferredWidthReturn(int characters) {
        TextView textView = new TextView(getContext());
        if (Build.VERSION.SDK_INT < 23) {
            textView.setTextAppearance(getContext(), R.style.Macro_Return_Value_ReadOnly);
        } else {
            textView.setTextAppearance(R.style.Macro_Return_Value_ReadOnly);
        }
        setPreferredWidth(textView, characters);
    }

    /**
     * Keeps the maximum over all calls, so the widest label decides the row width.
     */
    private void setPreferredWidth(TextView textView, int characters) {
        int width = WidgetUtils.getPreferredViewWidth(textView, characters);

        if (width > mPreferredWidth) {
            mPreferredWidth = width;
        }
    }

    private void buildTextView(boolean isForForward) {
        this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTextValueView = new TextView(getContext());
        mTextValueView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (!isForForward) {
            if (Build.VERSION.SDK_INT < 23) {
                mTextValueView.setTextAppearance(getContext(), R.style.Macro_Return_Value_ReadOnly);
            } else {
                mTextValueView.setTextAppearance(R.style.Macro_Return_Value_ReadOnly);
            }

        } else {
            if (Build.VERSION.SDK_INT < 23) {
                mTextValueView.setTextAppearance(getContext(), R.style.Macro_Forward_Value);
            } else {
                mTextValueView.setTextAppearance(R.style.Macro_Forward_Value);
            }
        }
    }

    @Override
    public void setValue(Object o) {
        // On an optional field a null value selects the "---" placeholder; the loop below then
        // finds no match for null.
        if (!mMacroFieldDefinition.isRequired() && o == null) {
            mValueView.setSelection(0);
        }

        SpinnerAdapter data = mValueView.getAdapter();
        for (int i = 0; i < data.getCount(); i++) {
            SpinnerItem<String, Integer> item = (SpinnerItem<String, Integer>) data.getItem(i);
            Log.d(TAG, "Value = " + item.value);
            // Matching uses Integer.equals, so o must be an Integer with the same value; any other
            // type or an unknown value leaves both selection and text unchanged.
            if (item.value.equals(o)) {
                // Updates the read-only text view too, so both display modes show the same label.
                mTextValueView.setText(item.key);
                mValueView.setSelection(i);
                break;
            }
        }
    }

    @Override
    public Object getValue() {
        SpinnerItem<String, Integer> selectedItem = (SpinnerItem<String, Integer>) mValueView.getSelectedItem();

        if(selectedItem!=null){
            // Negative values, including the -1 placeholder, are reported as no value.
            if (selectedItem.value >= 0) {
                return selectedItem.value;
            }
        }

        // Null also results when the spinner has nothing selected.
        return null;
    }

    @Override
    public int getMacroFieldDefinitionId() {
        return mMacroFieldDefinition.getId();
    }

    @Override
    public String getVisualValue() {
        SpinnerItem<String, Object> selectedItem = (SpinnerItem<String, Object>) mValueView.getSelectedItem();

        if (null != selectedItem) {
            // Returns the label, so the placeholder yields "---"; with no selection an empty
            // string is returned.
            return selectedItem.toString();
        } else {
            return "";
        }
    }

    @Override
    public int getWidgetId() {
        return mValueView.getId();
    }

    @Override
    public void checkValidity() {
        if (mShouldBeValidated) {
            // The status is computed at once, so getMacroViewValidationStatus reflects it even
            // before the posted UI update runs.
            mState = MacroViewValidator.isDropDownFieldContentValid(mValueView.getSelectedItem(), mMacroFieldDefinition);

            Log.d(TAG, "Checking validity: " + mState);

            // new Handler() binds to the calling thread's Looper, so the background change and the
            // container recheck run after the current event finishes.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    handleErrorUi();

                    if (mParent instanceof InteractiveMacroContainerView) {
                        ((InteractiveMacroContainerView) mParent).checkWidgetsValidity();
                    }
                }
            });
        }
    }

    @Override
    public MacroViewValidationStatus getMacroViewValidationStatus() {
        return mState;
    }

    private void handleErrorUi() {
        // UNCHECKED is drawn like OK, so a field shows no error until validation has actually
        // failed.
        if (mState == MacroViewValidationStatus.OK || mState == MacroViewValidationStatus.UNCHECKED) {
            mValueView.setBackgroundResource(R.drawable.assignment_bg_spinner);
        } else {
            mValueView.setBackgroundResource(R.drawable.assignment_bg_spinner_error);
        }
    }
}
