/*
 * Defines the logging calls; GoogleAnalyticsWrapper implements each and returns without sending
 * while its tracker is null.
 */
package eu.lanmetix.dta.analytics;

public interface IAnalyticsWrapper {

	void logAction(String category, String action);
	void logAction(String category, String action, String label);
	void logCustomerUse(String customerName);
	void logFunnel(String path);
	void startSession();
	void endSession();
}
