package eu.lanmetix.dta.parsers.macro.utils;

import android.content.Context;
import android.util.Log;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.datatypes.macro.ResponseId;
import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.utils.StringUtils;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.modules.macro.MacroModule;
import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains methods that can be used by the all Macro* classes.
 *
 */
public class MacroUtils {

    // Tags
    private static final String TAG = "MacroUtils";

    /**
     * Looks for the field definition with the given id in the list of fields
     *
     * @param fieldId          id of the field we are looking for
     * @param fieldDefinitions list of all fields
     * @return the field definition, or null if none was found
     */
    public static IMacroFieldDefinition findMacroFieldDefinition(int fieldId, List<IMacroFieldDefinition> fieldDefinitions) {
        // Linear search over the list; with duplicate IDs, the first one wins. An empty list
        // returns null.
        for (int i = 0; i < fieldDefinitions.size(); i++)
            if (fieldId == fieldDefinitions.get(i).getId())
                return fieldDefinitions.get(i);
        return null;
    }


    /**
     * Gets the response ids for the macro of the given assignment, keeping only the highest
     * cached version of each response macro
     *
     * @param assignment assignment we need all responses ids for, or null for unsolicited responses
     * @return list of response ids sorted by macro id
     */
    public static List<ResponseId> getResponsesForAssignment(Assignment assignment) {
        List<ResponseId> tempListResponseIds;
        MacroViewData mMacroViewData;

        MacroModule macroModule = DTAApplication.getInstance().getMacroModule();

        // Get the list of the responses for selected macro
        // if it is a unsolicited message, get the unsolicited responses
        if (macroModule == null) {
            // With no macro module the list stays empty, so the loop below never reaches
            // macroModule.getMacroFromCache and cannot dereference null.
            tempListResponseIds = new ArrayList<>();
        } else if (assignment == null) {
            // A null assignment means an unsolicited message, so the module's unsolicited response
            // IDs are used.
            tempListResponseIds = macroModule.getUnsolicitedResponseIds();
        } else {
            // otherwise get them from the cached forward macro
            mMacroViewData = macroModule.getMacroFromCache(new MacroViewData.MacroViewId(
                    assignment.getMacro(), MacroId.Type.FORWARD, assignment.getVersion()));

            // If the forward macro is not cached, there are no responses to offer. The result is
            // then an empty list.
            if (mMacroViewData == null) {
                tempListResponseIds = new ArrayList<>(0);
                Log.i(TAG, "mMacroViewData == null. Creating empty tempListResponseIds");
            } else {
                tempListResponseIds = mMacroViewData.getMacroResponsesIds();
            }
        }

        // Create a temporary HashMap in which the responses will be saved
        // not repeating themselves
        Map<Short, ResponseId> tempHashMap = new HashMap<>();

        // Loop through all responses
        for (ResponseId resp : tempListResponseIds) {
            // Each response has to exist in the cache as a RETURN macro with its exact version.
            // Responses that do not are dropped with a warning.
            MacroViewData.MacroViewId mId = new MacroViewData.MacroViewId(resp.macroId,
                    MacroId.Type.RETURN, resp.macroVersion);

            mMacroViewData = macroModule.getMacroFromCache(mId);

            if (mMacroViewData != null) {
                // Keeps one entry per macro ID, the highest version. For example, versions 2, 5, 3
                // of macro 7 leave version 5. With equal versions, the later one replaces the
                // earlier.
                if (tempHashMap.containsKey(resp.macroId)) {
                    // Check if it has higher version, if not then leave that one
                    if (tempHashMap.get(resp.macroId).macroVersion > resp.macroVersion)
                        continue;
                }

                // Replace older version of the macro or add it
                // It will replace the record with the one with higher version
                // or it will only add the value
                tempHashMap.put(resp.macroId, resp);

            } else
                Log.w(TAG, "Macro not found in the cache! " + mId.id + "." + mId.version);
        }

        // Convert hash map values to list of ResponseId
        List<ResponseId> listResp = new ArrayList<>(tempHashMap.values());

        // Sort list
        Collections.sort(listResp, new ResponseIdsComparator());

        // The map size equals the list size, since the list is copied from the map's values.
        Log.d(TAG, "getResponsesForAssignment: returned a total of " + tempHashMap.size() + " responses");

        return listResp;
    }

    /**
     * True if any element in the body is a FIELD whose definition is required. Elements with no
     * field position or no matching definition are skipped. An empty body gives false.
     */
    public static boolean isAnyFieldCompulsory(List<IMacroFieldDefinition> fieldDefinitions, List<ITextDefinitionElement> body) {
        for (ITextDefinitionElement element : body) {
            if (element.getFieldPosition() == null)
                continue;

            IMacroFieldDefinition definition = findMacroFieldDefinition(element.getFieldPosition().getFieldId(), fieldDefinitions);

            // Return true if it is a required field
            if (definition != null && MacroParserUtils.isField(element) && definition.isRequired())
                return true;
        }

        return false;
    }


    /**
     * Looks up the error status enum and returns the respected string
     *
     * @param status  the enum
     * @param context the context for the string
     * @return string ready to go in textview - to notify the user of what went wrong
     */
    public static String getErrorMessageForErrorStatus(MacroViewValidationStatus status, Context context) {
        String text;

        switch (status) {
            case WRONG_DURATION:
                // min and max are in milliseconds and become whole seconds by integer division;
                // for example, 90500 becomes 90. Days, hours and minutes (elements 0 to 2) of each
                // split fill the placeholders.
                long[] timeEnd = StringUtils.timeToDayHourMinSec((Math.round(status.max) / 1000));
                long[] timeStart = StringUtils.timeToDayHourMinSec(Math.round(status.min) / 1000);
                text = context.getString(R.string.duration_must_be_between_x_and_y,
                        String.valueOf(timeStart[0]), String.valueOf(timeStart[1]), String.valueOf(timeStart[2]),
                        String.valueOf(timeEnd[0]), String.valueOf(timeEnd[1]), String.valueOf(timeEnd[2]));
                break;
            case MANDATORY:
                text = context.getString(R.string.required_field);
                break;
            case WRONG_LENGTH:
                // Lengths are rounded to whole numbers before formatting.
                text = context.getString(R.string.text_must_have_length_between_x_and_y, Math.round(status.min), Math.round(status.max));
                break;
            case INVALID_NUMBER:
                text = context.getString(R.string.invalid_number);
                break;
            case NUMBER_INVALID_RANGE:
                // Not rounded, so decimal bounds show as they are. String.valueOf prints 10 as
                // "10.0" and 2.5 as "2.5".
                text = context.getString(R.string.number_must_be_between_x_and_y,
                        String.valueOf(status.min), String.valueOf(status.max));
                break;
            case NUMBER_WRONG_LENGTH:
                text = context.getString(R.string.number_digits_between_x_y,
                        String.valueOf(Math.round(status.min)), String.valueOf(Math.round(status.max)));
                break;
            // Any other status, including ones that are not errors, yields an empty string, never
            // null.
            default:
                text = "";
                break;
        }

        return text;
    }


    /**
     * A Comparator implementing class, used for sorting the macro responses by id.
     */
    private static class ResponseIdsComparator implements Comparator<ResponseId> {
        /**
         * Ascending by macro ID only; the version is ignored. Collections.sort is stable, so
         * entries with equal IDs keep their order.
         */
        @Override
        public int compare(ResponseId lhs, ResponseId rhs) {

            if (lhs.macroId == rhs.macroId)
                return 0;
            else if (lhs.macroId < rhs.macroId)
                return -1;
            else
                return 1;
        }
    }
}
