package eu.lanmetix.dta.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.lanmetix.aal.datatypes.macro.MacroFieldsDefinition;
import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroPrefillDefinition;
import eu.lanmetix.aal.datatypes.macro.MacroTextDefinition;
import eu.lanmetix.aal.utils.Pair;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stores the macro field, text and prefill definitions, and the ids of the macros waiting for
 * deletion, each as one JSON value in its own preferences file.
 */
public class MacroPreference {

	private static final Gson sGson = GsonFactory.getInstance().getGson();

	private static final String PREFERENCES_FILE = "MacroPreferences";
	private static final String MACRO_FIELD_DEFINITIONS = "macroFieldDefinitions";
	private static final String MACRO_TEXT_DEFINITIONS = "macroTextDefinitions";
	private static final String MACRO_PREFILL_DEFINITIONS = "macroPrefillDefinitions";
	private static final String MACRO_IDS_TO_BE_DELETED = "macroIdsToBeDeleted";

	private static SharedPreferences getPreferences() {

		return DTAApplication.getInstance().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

	}

	/**
	 * Each getter parses the stored JSON into a new modifiable collection; nothing stored gives an
	 * empty one, not null. Changes persist only through the matching save.
	 */
	private static <T> T read(String key, Type type, T empty) {

		final String json = getPreferences().getString(key, null);
		return json == null ? empty : sGson.<T>fromJson(json, type);

	}

	private static void write(String key, Object value) {

		getPreferences().edit().putString(key, sGson.toJson(value)).apply();

	}

	public static List<MacroFieldsDefinition> getMacroFieldDefinitions() {

		return read(MACRO_FIELD_DEFINITIONS, new TypeToken<ArrayList<MacroFieldsDefinition>>() {
		}.getType(), new ArrayList<MacroFieldsDefinition>());

	}

	public static void saveMacroFieldDefinitions(List<MacroFieldsDefinition> definitions) {

		write(MACRO_FIELD_DEFINITIONS, definitions);

	}

	public static List<MacroTextDefinition> getMacroTextDefinitions() {

		return read(MACRO_TEXT_DEFINITIONS, new TypeToken<ArrayList<MacroTextDefinition>>() {
		}.getType(), new ArrayList<MacroTextDefinition>());

	}

	public static void saveMacroTextDefinitions(List<MacroTextDefinition> definitions) {

		write(MACRO_TEXT_DEFINITIONS, definitions);

	}

	public static List<MacroPrefillDefinition> getMacroPrefillDefinitions() {

		return read(MACRO_PREFILL_DEFINITIONS, new TypeToken<ArrayList<MacroPrefillDefinition>>() {
		}.getType(), new ArrayList<MacroPrefillDefinition>());

	}

	public static void saveMacroPrefillDefinitions(List<MacroPrefillDefinition> definitions) {

		write(MACRO_PREFILL_DEFINITIONS, definitions);

	}

	public static HashSet<Pair<Integer, MacroId.Type>> getMacroIdsToBeDeleted() {

		return read(MACRO_IDS_TO_BE_DELETED, new TypeToken<HashSet<Pair<Integer, MacroId.Type>>>() {
		}.getType(), new HashSet<Pair<Integer, MacroId.Type>>());

	}

	public static void saveMacrosIdToBeDeleted(HashSet<Pair<Integer, MacroId.Type>> macroIds) {

		write(MACRO_IDS_TO_BE_DELETED, macroIds);

	}

	/**
	 * Adds the macro to the deletion list.
	 *
	 * @return true when it was already listed
	 */
	public static boolean saveMacroIdToBeDeleted(int macroId, MacroId.Type type) {

		final HashSet<Pair<Integer, MacroId.Type>> macroIds = getMacroIdsToBeDeleted();
		final boolean alreadyListed = !macroIds.add(new Pair<>(macroId, type));
		saveMacrosIdToBeDeleted(macroIds);
		return alreadyListed;

	}

	/**
	 * The delete methods return a copy of the list without the entries of the macro; nothing is
	 * saved.
	 */
	public static List<MacroFieldsDefinition> deleteMacroFieldsDefinitionForMacro(int macroId, MacroId.Type type,
			List<MacroFieldsDefinition> definitions) {

		final List<MacroFieldsDefinition> result = new ArrayList<>();
		for (MacroFieldsDefinition definition : definitions) {
			if (!isMacro(definition.getMacroId(), macroId, type)) {
				result.add(definition);
			}
		}
		return result;

	}

	public static List<MacroTextDefinition> deleteMacroTextDefinitionForMacro(int macroId, MacroId.Type type,
			List<MacroTextDefinition> definitions) {

		final List<MacroTextDefinition> result = new ArrayList<>();
		for (MacroTextDefinition definition : definitions) {
			if (!isMacro(definition.getMacroId(), macroId, type)) {
				result.add(definition);
			}
		}
		return result;

	}

	/**
	 * A prefill belongs to the macro when the macro is either its forward or its return macro.
	 */
	public static List<MacroPrefillDefinition> deleteMacroPrefillDefinitionsForMacro(int macroId, MacroId.Type type,
			List<MacroPrefillDefinition> definitions) {

		final List<MacroPrefillDefinition> result = new ArrayList<>();
		for (MacroPrefillDefinition definition : definitions) {
			if (!isMacro(definition.getForwardMacroId(), macroId, type)
					&& !isMacro(definition.getReturnMacroId(), macroId, type)) {
				result.add(definition);
			}
		}
		return result;

	}

	private static boolean isMacro(MacroId id, int macroId, MacroId.Type type) {

		return id.getId() == macroId && id.getType() == type;

	}

	/**
	 * Wipes every key of the file. commit blocks until the write is done.
	 */
	public static void deleteAllSharedPreferences() {

		getPreferences().edit().clear().commit();

	}

}
