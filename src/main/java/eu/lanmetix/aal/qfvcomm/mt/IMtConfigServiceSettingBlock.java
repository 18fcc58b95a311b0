/*
 * Decoded service-setting block exposing the setting it carries and a timestamp.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import eu.lanmetix.aal.qfvcomm.IServiceSetting;

public interface IMtConfigServiceSettingBlock extends IMtBlock {
	IServiceSetting getSetting();
	long getTimeStamp();
}
