/*
 * Holds one macro's view data and its assignment. Each call to setViewAndData rebuilds its
 * children from them with MacroViewParser.
 */
package eu.lanmetix.dta.views.macro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.dta.datatypes.AssignmentUi;
import eu.lanmetix.dta.parsers.macro.view.MacroViewParser;

/**
 * This class holds the parsed macro.
 */

public class MacroDetailView extends LinearLayout {

    private MacroViewData mMacroViewData;
    private AssignmentUi assignmentUi;

    public MacroDetailView(Context context) {
        super(context);
    }

    public MacroDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MacroDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both fields are stored before parseMacro runs, because the parser is handed both of them.
     */
    public void setViewAndData(MacroViewData macroViewData, AssignmentUi assignment) {
        assignmentUi = assignment;
        mMacroViewData = macroViewData;
        parseMacro();
    }

    /**
     * All children are removed first, so a repeated call replaces the previous macro instead of
     * adding a second copy below it.
     */
    private void parseMacro() {
        //clear the view
        removeAllViews();

        //parse the view
        MacroViewParser macroViewParser = new MacroViewParser();
        macroViewParser.addViewFromAssignmentUI(this, mMacroViewData, assignmentUi);
    }
}
