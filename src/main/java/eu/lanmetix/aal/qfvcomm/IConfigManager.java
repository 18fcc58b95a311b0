package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;

import java.util.List;

/**
 * Interface for the manager class to manage parsing, storing and state for
 * the configuration  data of the genuSCOUT system. It will be used for the
 * functionality of the specific features provided by this set od data and to
 * be a proxy for the access to the configuration data. It will deal with the
 * conversion of block to and from the received or to be sent byte streams.
 *
 */
public interface IConfigManager {
    /**
     * In ConfigManager, malformed bytes raise ProtocolParseException and a null array raises
     * IllegalArgumentException.
     */
    List<IMacroFieldDefinition> parseMacroFieldsDefinition(byte[] fDef) throws
            ProtocolParseException;

    /**
     * Produces the id-plus-value layout that parseMacroFieldsWithData reads. Fields without data
     * are left out.
     */
    byte[] getMacroFieldsDataBytes(List<IMacroField> mFields);

    /**
     * Input must be whole (id, action) byte pairs.
     */
    List<IMacroPrefillField> parsePrefillFieldsDefinition(byte[] pFDef);

    IMtMacroTextDefinitionBlock getNewMtMacroTextDefinitionBlock(int macroId,
                                                                 int page, int nrpages, QfvCommConstants.TextDefinitionLanguage language,
                                                                 String txtTag, byte[] uData1, byte[] uData2, byte[] uData3);

    List<IMacroField> macroFieldDefinitionArrayToMacroFieldArray(
            List<IMacroFieldDefinition> fDefArray);

    List<IMacroField> parseMacroFieldsDefinitionAsFields(byte[] fDef) throws
            ProtocolParseException;

    IMtWorkflowAppDefinition parseMtWorkflowAppDefinition(byte[] appData) throws ProtocolParseException;

    IMoWorkflowAppDefinition parseMoWorkflowAppDefinition(byte[] appData) throws ProtocolParseException;

    /**
     * The definitions are needed to size each value. An id with no definition ends parsing without
     * error.
     */
    List<IMacroField> parseMacroFieldsWithData(byte[] dataFields,
                                               List<IMacroFieldDefinition> macroDefs) throws ProtocolParseException;

    IMoBlock getNewMoConfigDeviceActivationConfirmationBlock(boolean active,
                                                             long deviceID, int operatingSystem, int osVersion,
                                                             int deviceModel);


    IMoBlock getNewMoConfigCurrentMobileFeaturesSupportedBlock(
            int supportedService, int modemBitmap, int moFrequencyBitmap);

    IMoBlock getNewMoConfigVersionBlock(long version, int minAndroid, int minEbo, int minSoftware);

    IMoBlock getNewMoMacroDefinitionStatusBlock(List<MacroDefinitionStatus> fieldStatusList);

    IMoBlock getNewMoMacroPrefillStatusBlock(List<MacroPrefillStatus> fieldStatusList);

    IMoBlock getNewMoMacroStatusReplyBlock(List<IMacroStatus> mStatusList,
                                           QfvCommConstants.ReplyBlockType replyType, int currentversion, int requestedVersion);

    IMoBlock getNewMoConfigServiceSettingResponseBlock(
            IServiceSetting serviceSetting, long key);

    /**
     * Returns the blocks parsed before the first unsupported or failing block. Bad content does
     * not throw.
     */
    List<IMtBlock> parseApplicationData(byte[] appData);

}
