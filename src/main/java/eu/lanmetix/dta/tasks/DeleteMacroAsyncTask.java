/*
 * Deletes a requested macro, together with any macro already pending deletion, once no live
 * workflow uses it. doInBackground adds the request to the persisted pending set, then queries the
 * workflow provider to split that set into macros still in use and macros free to go. For each
 * free macro it removes the field, text and prefill definitions from working copies of the stored
 * lists and sends deletion confirmations through MacroModule. The lists and the new pending set
 * are saved together at the end, and onPostExecute refreshes the macro cache when anything was
 * deleted.
 */
package eu.lanmetix.dta.tasks;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import eu.lanmetix.aal.datatypes.macro.MacroFieldsDefinition;
import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroPrefillDefinition;
import eu.lanmetix.aal.datatypes.macro.MacroTextDefinition;
import eu.lanmetix.aal.utils.Pair;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.modules.macro.MacroModule;
import eu.lanmetix.dta.preference.MacroPreference;
import eu.lanmetix.dta.providers.WorkflowContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DeleteMacroAsyncTask extends AsyncTask<Void, Void, HashSet<Pair<Integer, MacroId.Type>>> {

    private static final String TAG = "DeleteMacroAsyncTask";
    
    private final MacroModule mMacroModule;
    private final Pair<Integer, MacroId.Type> mMacroToDelete;

    /**
     * Pending macros still used by a live workflow; saved as the new pending set so they are
     * retried on a later run.
     */
    private HashSet<Pair<Integer, MacroId.Type>> mFinalMacrosToDelete;
    /**
     * Working copies of the stored lists; each delete call in the loop returns a replacement list,
     * and only the final lists are persisted.
     */
    private List<MacroFieldsDefinition> mFinalMacroFieldDefinitions;
    private List<MacroTextDefinition> mFinalMacroTextDefinitions;
    private List<MacroPrefillDefinition> mFinalMacroPrefillDefinitions;

    public DeleteMacroAsyncTask(MacroModule macroModule, int macroId, MacroId.Type macroType) {
        mMacroModule = macroModule;
        mMacroToDelete = new Pair<>(macroId, macroType);
    }

    @Override
    protected HashSet<Pair<Integer, MacroId.Type>> doInBackground(Void... voids) {
        // A duplicate request is only logged; processing continues as normal.
        final boolean alreadyAdded = MacroPreference.saveMacroIdToBeDeleted(mMacroToDelete.first, mMacroToDelete.second);
        if (alreadyAdded) {
            Log.w(TAG, "processMtBlock: Trying to add an id to delete that was already on the list for deletion." +
                    " MacroId = " + mMacroToDelete.first + " with type: " + mMacroToDelete.second);
        }

        // An empty set, including the one returned when the provider query fails, skips all
        // deletion and leaves every stored list and the pending set untouched.
        final HashSet<Pair<Integer, MacroId.Type>> macrosToDelete = removeFromMacrosToDeleteListMacrosWithActiveWorkflows();
        if (macrosToDelete.size() > 0) {
            mFinalMacroFieldDefinitions = MacroPreference.getMacroFieldDefinitions();
            mFinalMacroTextDefinitions = MacroPreference.getMacroTextDefinitions();
            mFinalMacroPrefillDefinitions = MacroPreference.getMacroPrefillDefinitions();
            for (Pair<Integer, MacroId.Type> macroForDeletion: macrosToDelete) {
                // Collected before the field list is replaced below, so each stored version of the
                // macro, e.g. versions 1 and 2, gets its own confirmation.
                List<MacroFieldsDefinition> macroToBeDeleted = getAllVersionsForMacro(macroForDeletion.first, macroForDeletion.second);
                mFinalMacroFieldDefinitions =  MacroPreference.deleteMacroFieldsDefinitionForMacro(macroForDeletion.first,
                        macroForDeletion.second, mFinalMacroFieldDefinitions);
                mFinalMacroTextDefinitions =  MacroPreference.deleteMacroTextDefinitionForMacro(macroForDeletion.first,
                        macroForDeletion.second, mFinalMacroTextDefinitions);
                for (MacroFieldsDefinition mMD: macroToBeDeleted) {
                    mMacroModule.sendMacroDeletionConfirmation(mMD.getMacroId().getId(),
                            mMD.getMacroId().getType(), mMD.getVersion());
                }
                // Likewise matched before the prefill list is replaced, and sent as one
                // confirmation only when at least one prefill matched.
                List<MacroPrefillDefinition> prefillsForMacro = getMacroPrefillDefinitionsForMacro(macroForDeletion.first,
                        macroForDeletion.second);
                mFinalMacroPrefillDefinitions =  MacroPreference.deleteMacroPrefillDefinitionsForMacro(macroForDeletion.first,
                        macroForDeletion.second, mFinalMacroPrefillDefinitions);
                if (prefillsForMacro.size() > 0) {
                    mMacroModule.sendPrefillsDeletionConfirmation(prefillsForMacro);
                }
            }
            // The pending set is replaced by mFinalMacrosToDelete, which drops the macros just
            // deleted and keeps those still in use.
            updateMacroPreference();
        }
        return macrosToDelete;
    }

    // Macros still used by non-deleted workflows stay on the pending deletion list; the rest are returned.
    private HashSet<Pair<Integer, MacroId.Type>> removeFromMacrosToDeleteListMacrosWithActiveWorkflows() {
        final HashSet<Pair<Integer, MacroId.Type>> macrosToDelete = MacroPreference.getMacroIdsToBeDeleted();
        mFinalMacrosToDelete = new HashSet<>();
        final ContentResolver cR = DTAApplication.getInstance().getContentResolver();
        // Null projection, selection and sort order fetch every column of every workflow row.
        final String[] projection = null;
        final String selection = null;
        final String[] selectionArgs = {};
        final String sortOrder = null;
        final Cursor cursor = cR.query(uri, projection, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                final Assignment.JobStatus job_status = Assignment.JobStatus.fromInt(cursor.getInt(cursor.getColumnIndex(
                        "Status")));
                final int macroNumber = cursor.getInt(cursor.getColumnIndex(
                        "MacroNumber"));
                // Rows carry only a macro number, so each is paired with FORWARD; a pending macro
                // of any other type never matches here and always stays in the returned set.
                final Pair<Integer, MacroId.Type> idWithoutVersion = new Pair<>(macroNumber, MacroId.Type.FORWARD);
                // Rows with status DELETED are ignored: a pending (12, FORWARD) whose only row is
                // DELETED is returned for deletion, while one live row keeps it pending.
                if (job_status != Assignment.JobStatus.DELETED && macrosToDelete.contains(idWithoutVersion)) {
                    macrosToDelete.remove(idWithoutVersion);
                    mFinalMacrosToDelete.add(idWithoutVersion);
                }
            }
            cursor.close();
            return macrosToDelete;
        } else {
            // mFinalMacrosToDelete stays empty, but doInBackground then skips the save, so the
            // stored pending set is kept as it was.
            Log.e(TAG, "doInBackground: Error querying the Workflow provider, not deleting any macro");
            return new HashSet<>();
        }
    }

    private List<MacroFieldsDefinition> getAllVersionsForMacro(int id, MacroId.Type type) {
        List<MacroFieldsDefinition> filteredFields = new ArrayList<>();
        for (MacroFieldsDefinition fieldsDefinition: mFinalMacroFieldDefinitions) {
            if (matchMacroFieldsDefinitionWithMacro(id, type, fieldsDefinition)) {
                filteredFields.add(fieldsDefinition);
            }
        }
        return filteredFields;
    }

    private boolean matchMacroFieldsDefinitionWithMacro(final int id, MacroId.Type type,
                                                        MacroFieldsDefinition fieldsDefinition) {
        return fieldsDefinition.getMacroId().getId() == id && fieldsDefinition.getMacroId().getType() == type;
    }

    private List<MacroPrefillDefinition> getMacroPrefillDefinitionsForMacro(int id, MacroId.Type type) {
        List<MacroPrefillDefinition> filteredPrefills = new ArrayList<>();
        for (MacroPrefillDefinition macroPrefillDefinition: mFinalMacroPrefillDefinitions) {
            if (matchPrefillWithMacro(id, type, macroPrefillDefinition)) {
                filteredPrefills.add(macroPrefillDefinition);
            }
        }
        return filteredPrefills;
    }

    private boolean matchPrefillWithMacro(final int id, MacroId.Type type,
                                          MacroPrefillDefinition macroPrefillDefinition) {
        // && binds tighter than ||, so a prefill matches when its forward id and type both match
        // or its return id and type both match.
        return (macroPrefillDefinition.getForwardMacroId().getId() == id) &&
                (macroPrefillDefinition.getForwardMacroId().getType().equals(type)) ||
                (macroPrefillDefinition.getReturnMacroId().getId() == id) &&
                        (macroPrefillDefinition.getReturnMacroId().getType().equals(type));
    }

    private void updateMacroPreference() {
        MacroPreference.saveMacrosIdToBeDeleted(mFinalMacrosToDelete);
        MacroPreference.saveMacroFieldDefinitions(mFinalMacroFieldDefinitions);
        MacroPreference.saveMacroTextDefinitions(mFinalMacroTextDefinitions);
        MacroPreference.saveMacroPrefillDefinitions(mFinalMacroPrefillDefinitions);
    }

    @Override
    protected void onPostExecute(HashSet<Pair<Integer, MacroId.Type>> result) {
        super.onPostExecute(result);
        if (result != null && result.size() >= 1) {
            mMacroModule.updateMacroCache();
        }
    }


    /**
     * Although declared last, this initializer runs at construction, before doInBackground queries
     * uri.
     */
    private final Uri uri = Uri.parse(WorkflowContract.BASE_CONTENT_URI + "/workflows");
}
