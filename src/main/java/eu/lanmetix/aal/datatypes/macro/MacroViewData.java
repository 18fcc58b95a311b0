/*
 * Wraps a Macro and, when built, parses its raw field-definition bytes through the config manager
 * from QfvProtocolManager into a list of fields and a list of field definitions. It also parses a
 * workflow app definition when the macro's app id is WORKFLOW: an MT definition for FORWARD macros
 * and an MO definition for RETURN macros. Later calls read the wrapped Macro's text definitions
 * and response macros on demand. Text blocks are chosen by version and language, response ids are
 * collected with older entries for the same macro dropped, and prefill fields are parsed for one
 * chosen response id. MacroViewId is a separate parcelable key made of id, type and version.
 */
package eu.lanmetix.aal.datatypes.macro;

import android.os.Parcel;
import android.os.Parcelable;

import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.IConfigManager;
import eu.lanmetix.aal.qfvcomm.IMacroField;
import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.IMacroPrefillField;
import eu.lanmetix.aal.qfvcomm.IMoWorkflowAppDefinition;
import eu.lanmetix.aal.qfvcomm.IMtWorkflowAppDefinition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;

import java.util.ArrayList;
import java.util.List;

public class MacroViewData {
	
	private final Macro mMacro;
	private final List<IMacroFieldDefinition> mListMacroFieldDefinition;
	private final List<IMacroField> mListMacroField;
	/**
	 * Stays null unless the macro is FORWARD and its app id is WORKFLOW; the MO field below
	 * follows the same rule for RETURN.
	 */
	private IMtWorkflowAppDefinition mMtWorkflowAppDefinition;
	private IMoWorkflowAppDefinition mMoWorkflowAppDefinition;
	
	/**
	 * The same field-definition bytes are parsed twice, once into field objects and once into
	 * definition objects; a ProtocolParseException from any parse stops construction.
	 */
	public MacroViewData(Macro macro) throws ProtocolParseException {
		mMacro = macro;
		mListMacroField = QfvProtocolManager.getConfigManager().parseMacroFieldsDefinitionAsFields(
				mMacro.getMacroFieldDefinition().getFieldDefinition());
		mListMacroFieldDefinition = QfvProtocolManager.getConfigManager().parseMacroFieldsDefinition(
				mMacro.getMacroFieldDefinition().getFieldDefinition());
		//if MT macro, parse MtAppDefinition
		if(mMacro.getType() == MacroId.Type.FORWARD && macro.getMacroFieldDefinition().getAppId() == MacroAppId.WORKFLOW) {
			mMtWorkflowAppDefinition = QfvProtocolManager.getConfigManager().parseMtWorkflowAppDefinition(
					mMacro.getMacroFieldDefinition().getAppDefinition());
		}
		//if MO macro, parse MoAppDefinition
		if(mMacro.getType() == MacroId.Type.RETURN && macro.getMacroFieldDefinition().getAppId() == MacroAppId.WORKFLOW) {
			mMoWorkflowAppDefinition = QfvProtocolManager.getConfigManager().parseMoWorkflowAppDefinition(
					mMacro.getMacroFieldDefinition().getAppDefinition());
		}
	}
	
	public List<IMacroField> getMacroFields() {
		return mListMacroField;
	}
	
	public List<IMacroFieldDefinition> getMacroDefinitionFields() {
		return mListMacroFieldDefinition;
	}
	
	public byte[] getMacroDefinitionFieldsBytes() {
		return mMacro.getMacroFieldDefinition().getFieldDefinition();
	}
	
	/**
	 * Throws for any non-FORWARD macro, but a FORWARD macro whose app id is not WORKFLOW returns
	 * null.
	 */
	public IMtWorkflowAppDefinition getMtWorkflowAppDefinition() {
		if(mMacro.getType() != MacroId.Type.FORWARD) {
			throw new RuntimeException("Only FORWARD macros include MtWorkFlowAppDefinition");
		}
		return mMtWorkflowAppDefinition;
	}
	
	public IMoWorkflowAppDefinition getMoWorkflowAppDefinition() {
		if(mMacro.getType() != MacroId.Type.RETURN) {
			throw new RuntimeException("Only RETURN macros include MoWorkFlowAppDefinition");
		}
		return mMoWorkflowAppDefinition;
	}
	
	/**
	 * Each text definition with the wanted version and either the DEFAULT or the wanted language
	 * builds a new block that replaces the previous one. For example, with [DEFAULT v2, EN v2] and
	 * EN v2 asked for, the DEFAULT block is built, then replaced by EN. Returns null when no
	 * definition has the wanted version.
	 */
	public IMtMacroTextDefinitionBlock getMacroTextBlocks(int versionTextsDesired, QfvCommConstants.TextDefinitionLanguage languageDesired) {
		IConfigManager configManager = QfvProtocolManager.getConfigManager();
		IMtMacroTextDefinitionBlock toReturnTexts = null;
		//loop for getting the MacroTextDefinitionBlock of the desired version in the wished language. 
		//IMPORTANT: if the wished language is not available the language text with DEFAULT ID is returned. 
		for(MacroTextDefinition mt : mMacro.getMacroTextsDefinition()) {
			if(mt.getTextDefinitionVersion() == versionTextsDesired && 
					(mt.getLanguage() == QfvCommConstants.TextDefinitionLanguage.DEFAULT || mt.getLanguage() == languageDesired)) {
				toReturnTexts = configManager.getNewMtMacroTextDefinitionBlock(
						mMacro.getId(), 
						mMacro.getVersion(), 
						versionTextsDesired, 
						mt.getLanguage(), 
						mt.getName(), 
						mt.getStaticText(), 
						mt.getFieldText(), 
						mt.getFieldPositions());
				// Stops only on an exact language match; a DEFAULT match keeps scanning so a later
				// entry in the wanted language can replace it.
				if(mt.getLanguage() == languageDesired) {
					break;
				}
			}
		}
		return toReturnTexts;
	}
	
	/**
	 * Picks the highest text version present; versions 1, 3 and 2 give 3. With no text definitions
	 * the version stays -1, and the call returns null.
	 */
	public IMtMacroTextDefinitionBlock getMacroTextBlocks(QfvCommConstants.TextDefinitionLanguage languageDesired) {
		short textsVersion = -1;
		for(MacroTextDefinition mt : mMacro.getMacroTextsDefinition()) {
			if(mt.getTextDefinitionVersion() > textsVersion) {
				textsVersion = mt.getTextDefinitionVersion();
			}
		}
		return getMacroTextBlocks(textsVersion, languageDesired);
	}
	
	/**
	 * Each response macro yields a ResponseId whose id is narrowed to short. Before it is added,
	 * at most one earlier entry with the same id, whose macro and prefill versions are both no
	 * greater, is removed. (5,1,1) then (5,2,1) leaves only (5,2,1); (5,2,1) then (5,1,1) removes
	 * nothing and keeps both.
	 */
	public List<ResponseId> getMacroResponsesIds() {
		List<ResponseId> returnList = new ArrayList<ResponseId>();
		for(MacroPrefillDefinition mp : mMacro.getResponseMacros()) {
			ResponseId respId = new ResponseId(
					(short)mp.getReturnMacroId().getId(), 
					mp.getReturnDefinitionVersion(), 
					mp.getPrefillDefinitionVersion());
			if(returnList.size() > 0) {
				// drop an older entry of the same response macro
				for(ResponseId rid : returnList) {
					if(rid.macroId == respId.macroId && 
							rid.macroVersion <= respId.macroVersion &&
							rid.prefillVersion <= respId.prefillVersion) {
						// Breaking right after remove keeps the for-each iterator from advancing
						// over a changed list, which would throw ConcurrentModificationException.
						returnList.remove(rid);
						break;
					}
				}
			}
			returnList.add(respId);
		}
		return returnList;
	}
	
	/**
	 * Returns the parsed prefill fields of the first response macro whose id and both versions
	 * equal the given ResponseId's; returns null when none match.
	 */
	public List<IMacroPrefillField> getPrefillFields(ResponseId responseId) {
		IConfigManager configManager = QfvProtocolManager.getConfigManager();
		for(MacroPrefillDefinition mprefill : mMacro.getResponseMacros()) {
			if(mprefill.getReturnMacroId().getId() == responseId.macroId &&
					mprefill.getReturnDefinitionVersion() == responseId.macroVersion &&
					mprefill.getPrefillDefinitionVersion() == responseId.prefillVersion) {
				return configManager.parsePrefillFieldsDefinition(mprefill.getPrefilledIds());
			}
		}
		return null;
	}
	
	public static class MacroViewId implements Parcelable {
		
		public short id;
		public MacroId.Type type;
		public short version;
		
		public MacroViewId(short id, MacroId.Type type, short version) {
			this.id = id;
			this.type = type;
			this.version = version;
		}
		
		/**
		 * ORs the type's int, shifted left by 7, onto the id: id 5 with a type value of 1 gives 5
		 * | 128 = 133. Ids of 128 or more share bits with the shifted type.
		 */
		public short getFullId() {
			return (short) ((id) | (type.toInt() << 7));
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// createFromParcel reads the values back as id, type, version, so this write order
			// must stay the same.
			dest.writeValue(id);
			dest.writeValue(type);
			dest.writeValue(version);
		}
		
		public static final Parcelable.Creator<MacroViewId> CREATOR = new Creator<MacroViewId>() {
			
			@Override
			public MacroViewId[] newArray(int size) {
				return new MacroViewId[size];
			}
			
			@Override
			public MacroViewId createFromParcel(Parcel source) {
				return new MacroViewId((Short)source.readValue(null), 
						(MacroId.Type)source.readValue(null), (Short) source.readValue(null));
			}
		};

		@Override
		public String toString() {
			return "MacroViewId{id=" + id + ", type=" + type + ", version=" + version + "}";
		}
	}

	@Override
	public String toString() {
		return "MacroViewData [mMacro=" + mMacro + ", mListMacroFieldDefinition="
				+ mListMacroFieldDefinition + ", mListMacroField=" + mListMacroField
				+ ", mMtWorkflowAppDefinition=" + mMtWorkflowAppDefinition
				+ ", mMoWorkflowAppDefinition=" + mMoWorkflowAppDefinition + "]";
	}
}
