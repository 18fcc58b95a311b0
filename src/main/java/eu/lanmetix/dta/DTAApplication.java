/*
 * Bootstraps the app process and owns its long-lived objects. onCreate detects the bridge device,
 * registers activity tracking, and sets up analytics and crash and file logging. Only when the app
 * is activated does it open the database, build the modules in dependency order, drain pending
 * incoming and outgoing data, start listeners, the communication service and push registration,
 * and schedule repeating alarms. When the app is not activated, a local receiver waits for
 * "activationSuccess" and then runs that same setup. The singleton hands the built objects out
 * through getters, which stay null until setup has run and are cleared again by
 * resetApplicationStatus.
 */
package eu.lanmetix.dta;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.facebook.stetho.DumperPluginsProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.activities.ExternalAlertActivity;
import eu.lanmetix.dta.analytics.GoogleAnalyticsWrapper;
import eu.lanmetix.dta.analytics.IAnalyticsWrapper;
import eu.lanmetix.dta.broadcastreceivers.JanitorReceiver;
import eu.lanmetix.dta.database.DtaDatabase;
import eu.lanmetix.dta.database.IOriginatedDataLayer;
import eu.lanmetix.dta.database.ITerminatedDataLayer;
import eu.lanmetix.dta.database.MobileOriginatedDataLayer;
import eu.lanmetix.dta.database.MobileTerminatedDataLayer;
import eu.lanmetix.dta.database.SessionInfoDataLayer;
import eu.lanmetix.dta.database.daos.FileDao;
import eu.lanmetix.dta.database.daos.MobileOriginatedDao;
import eu.lanmetix.dta.database.daos.MobileTerminatedDao;
import eu.lanmetix.dta.database.daos.SessionInfoDao;
import eu.lanmetix.dta.dispatchers.iodata.IODataHandler;
import eu.lanmetix.dta.logreports.IFileGenerator;
import eu.lanmetix.dta.logreports.LogReportsFileGenerator;
import eu.lanmetix.dta.logreports.RemoteLogsFileGenerator;
import eu.lanmetix.dta.modules.configuration.ConfigurationModule;
import eu.lanmetix.dta.modules.filesync.FileSyncModule;
import eu.lanmetix.dta.modules.macro.MacroModule;
import eu.lanmetix.dta.modules.messaging.MagicHandler;
import eu.lanmetix.dta.modules.messaging.MessagingModule;
import eu.lanmetix.dta.modules.navigation.NavigationModuleBridge;
import eu.lanmetix.dta.modules.positioning.PositioningModule;
import eu.lanmetix.dta.modules.workflow.WorkflowModule;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.preference.GenericPreferenceRepository;
import eu.lanmetix.dta.preference.MacroPreference;
import eu.lanmetix.dta.providers.MessageContract;
import eu.lanmetix.dta.providers.WorkflowContract;
import eu.lanmetix.dta.pushnotifications.pushy.PushyRegistrationIntentService;
import eu.lanmetix.dta.scanner.ScannerManager;
import eu.lanmetix.dta.services.CommunicationService;
import eu.lanmetix.dta.updates.LastReleaseGetter;
import eu.lanmetix.dta.utils.BuildUtils;
import eu.lanmetix.dta.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reporting keeps the last 4000 logcat lines in threadtime format with each report and shows
 * a toast with the crash string resource instead of a dialog.
 */
@ReportsCrashes(
        formKey = "",
        logcatArguments = { "-t", "4000", "-v", "threadtime" },
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.toast_crash
)
public class DTAApplication extends MultiDexApplication {

    private static final String TAG = "DTAApplication";
    // Assigned at the start of onCreate; code that runs before that point sees null from
    // getInstance.
    private static DTAApplication sInstance;
    // Computed once at class load from the build brand and model strings, so the result cannot
    // change while the process lives; it gates the user-switch handling, the navigation bridge and
    // the update alarm.
    private static boolean sIsBridge = "TomTom".equals(Build.BRAND) && "TomTom Bridge".equals(Build.MODEL);
    // Written only by the activity lifecycle callbacks below, so that the analytics session starts
    // and ends once per transition between having no visible activity and having one.
    private boolean mIsAppFocused = false;
    private IAnalyticsWrapper mAnalyticsWrapper;
    private AlarmManager mAlarmManager;
    // Single writable database handle shared by every DAO built in initDataBase and closed only by
    // resetApplicationStatus.
    private SQLiteDatabase mDtaDataBase;
    private ITerminatedDataLayer mMobileTerminatedDataLayer;
    private IOriginatedDataLayer mMobileOriginatedDataLayer;
    private MessagingModule mMessagingModule;
    private ConfigurationModule mConfigurationModule;
    private MacroModule mMacroModule;
    private FileSyncModule mFileSyncModule;
    private IFileGenerator mRemoteLogsFileGenerator;
    private PositioningModule mPositioningModule;
    private IODataHandler mIODataHandler;
    private SessionInfoDataLayer mSessionInfoDataLayer;
    private FileDao mFileDao;
    private MagicHandler mMagicHandler;
    private WorkflowModule mWorkflowModule;
    private NavigationModuleBridge mNavigationModuleBridge;
    private ScannerManager mScannerManager;

    public static DTAApplication getInstance() { return sInstance; }

    public IODataHandler getIODataHandler() {
        return mIODataHandler;
    }

    public MessagingModule getMessagingModule() {
        return mMessagingModule;
    }

    public ConfigurationModule getConfigurationModule() {
        return mConfigurationModule;
    }

    public PositioningModule getPositioningModule() {
        return mPositioningModule;
    }

    public MacroModule getMacroModule() {
        return mMacroModule;
    }

    public WorkflowModule getWorkflowModule() {
        return mWorkflowModule;
    }

    public FileSyncModule getFileSyncModule() { return mFileSyncModule; }

    public NavigationModuleBridge getNavigationModuleBridge() {
        return mNavigationModuleBridge;
    }

    public FileDao getFileDao() {
        return mFileDao;
    }

    public IFileGenerator getRemoteLogsFileGenerator() {
        return mRemoteLogsFileGenerator;
    }

    public MagicHandler getMagicHandler() {
        return mMagicHandler;
    }

    public IAnalyticsWrapper getAnalytics() {
        return mAnalyticsWrapper;
    }

    public ScannerManager getScannerManager() {
        return mScannerManager;
    }

    // Returns the class-level flag, so it is valid even before onCreate has run.
    public boolean isBridge() {
        return sIsBridge;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The lines below depend on sInstance being set before anything can call getInstance,
        // because the lifecycle callbacks and the logging setup both go through it.
        Log.i(TAG, sIsBridge ? "Device is a TomTom Bridge" : "Device is NOT a TomTom Bridge");

        sInstance = this;

        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());

        if (sIsBridge) {
            Log.d(TAG, "Current user is: " +  Process.myUserHandle().toString() + " and product=" + Build.PRODUCT);
            // On the bridge device the app must not run for the primary user, whose handle prints
            // as "UserHandle{0}", except when the product string is "sdk"; the permissions-asked
            // flag is saved first so that it survives the kill.
            if("UserHandle{0}".equals(Process.myUserHandle().toString()) && !"sdk".equals(Build.PRODUCT)) {
                Log.d(TAG, "Terminating AppLinc for user: " + Process.myUserHandle().toString());
                GenericPreference.persistPermissionsAsked();
                Process.killProcess(Process.myPid());
            }

            // Registered only on the bridge device; the static receiver kills this process as soon
            // as its user moves to the background.
            registerReceiver(BACKGROUND_USER_RECEIVER, new IntentFilter(Intent.ACTION_USER_BACKGROUND));
        }

        // Init Google Analytics
        Log.d(TAG,"Init Google Analytics");
        mAnalyticsWrapper = new GoogleAnalyticsWrapper(this);

        // Acra and File Logging
        initAcraAndFileLogging();

        // Must be set before initDatabaseAndAllServicesAndModules, because the positioning wake-up
        // alarm and the janitor alarm both use it.
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // DB
        initDatabaseAndAllServicesAndModules();

        // No activation
        if (!GenericPreference.getAppActivated()) {
            // Add the listener
            IntentFilter filter = new IntentFilter();
            // initDatabaseAndAllServicesAndModules rechecks getAppActivated itself, so the
            // activation flag must already be stored as true before this action is broadcast, or
            // the receiver's setup call does nothing.
            filter.addAction("activationSuccess");
            LocalBroadcastManager.getInstance(this).registerReceiver(mActivationResultReceiver, filter);
        }
    }

    public boolean isAppFocused() {
        return mIsAppFocused;
    }

    public void setIsAppFocused(boolean isAppFocused) {
        this.mIsAppFocused = isAppFocused;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    // Both the crash reporter and the file logger are skipped entirely without the external
    // storage write permission, so this can be called again after the permission is granted to set
    // them up late.
    public void initAcraAndFileLogging () {

        if (PermissionUtils.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d(TAG,"Init Acra");
            LogReportsFileGenerator.getInstance().initAcra(getInstance());

            Log.d(TAG,"Init File Logger");
            LogReportsFileGenerator.getInstance().initFileLogger();
        } else {
            Log.d(TAG, "Write External Storage permission not granted, cannot init Acra and File Logger");
        }
    }

    // Opens the writable database once and injects a DAO into each of the three singleton data
    // layers plus a standalone file DAO; it has no null guard, so calling it twice replaces the
    // DAOs with new ones on a new handle.
    private void initDataBase() {
        Log.d(TAG,"Init DataBase");
        mDtaDataBase = DtaDatabase.getDbHelper().getWritableDatabase();

        Log.d(TAG,"Init MT persistence layer");
        MobileTerminatedDao mobileTerminatedDao = new MobileTerminatedDao(mDtaDataBase);
        mMobileTerminatedDataLayer = MobileTerminatedDataLayer.getInstance();
        mMobileTerminatedDataLayer.setMobileTerminatedDao(mobileTerminatedDao);

        Log.d(TAG,"Init MO persistence layer");
        MobileOriginatedDao mobileOriginatedDao = new MobileOriginatedDao(mDtaDataBase);
        mMobileOriginatedDataLayer = MobileOriginatedDataLayer.getInstance();
        mMobileOriginatedDataLayer.setMobileOriginatedDao(mobileOriginatedDao);

        Log.d(TAG,"Init SI persistence layer");
        SessionInfoDao sessionInfoDao = new SessionInfoDao(mDtaDataBase);
        mSessionInfoDataLayer = SessionInfoDataLayer.getInstance();
        mSessionInfoDataLayer.setSessionInfoDao(sessionInfoDao);

        Log.d(TAG,"Init File persistence layer");
        mFileDao = new FileDao(mDtaDataBase);
    }

    // The init order follows the constructors' needs: the database layers come first, the magic
    // handler before the messaging, macro and remote-log steps that check it for null, the IO
    // handler before every module that takes it, and the macro module before the workflow module.
    // Pending MT and MO rows are processed before startListening, so that backlog and new traffic
    // are handled in separate phases.
    private void initDatabaseAndAllServicesAndModules() {

        if (GenericPreference.getAppActivated()) {
            initDataBase();

            Log.d(TAG, "Init modules.");
            initPositioningModule();
            initMagicHandler();
            initScannerManager();
            initExternalDataHandler();
            initConfigurationModule();
            initMessagingModule();
            initMacroModule();
            initWorkflowModule();
            initFileSyncModule();
            initNavigationModuleBridge();
            initRemoteLogsFileGenerator();

            Log.d(TAG, "Register module listeners.");
            mMessagingModule.registerListeners();
            mConfigurationModule.registerListeners();
            mMacroModule.registerListeners();
            mWorkflowModule.registerListeners();

            Log.d(TAG, "Processing data pending.");
            processDataPending();

            Log.d(TAG, "Register incoming/outgoing data listeners.");
            initIODataListeners();

            Log.d(TAG, "Send version and supported capabilities.");
            sendVersionAndSupportedCapabilitiesToBackOffice();

            Log.d(TAG, "Send Macro status");
            mMacroModule.sendMacroStatus();

            // Finally services
            Log.d(TAG, "Init services.");
            initCommService();
            startPushNotificationRegistrationService();

            // Janitor
            Log.d(TAG, "Init janitor.");
            initJanitorModule();

            // And check for upgrade
            if (sIsBridge) {
                // Also started by the activation receiver; because both calls build an equal
                // PendingIntent, the second call replaces the first alarm rather than adding
                // another.
                startCheckUpdatesAlarm();
            }
        }
    }

    private void initRemoteLogsFileGenerator() {
        // Built only when the magic handler and file DAO exist, and then only once; the two
        // install calls register the set-filter and get-file commands on the generator.
        if (mRemoteLogsFileGenerator == null && mMagicHandler != null && mFileDao != null) {
            mRemoteLogsFileGenerator = new RemoteLogsFileGenerator(mMagicHandler,new GenericPreferenceRepository() , mFileDao);
            mRemoteLogsFileGenerator.installSetFilterOnFileCommand();
            mRemoteLogsFileGenerator.installGetFileCommand();

        }
    }

    private void initExternalDataHandler() {
        if (mIODataHandler == null) {
            mIODataHandler = new  IODataHandler(mMobileTerminatedDataLayer, mMobileOriginatedDataLayer);
        }
    }

    // Intervals are stored in minutes and passed in seconds, so a 5-minute movement interval
    // becomes 300.
    private void initPositioningModule() {
        // Init positioning module
        mPositioningModule = new PositioningModule(GenericPreference.getPositioningIntervalMovement().getMinutes() * 60,
                GenericPreference.getPositioningIntervalStatic().getMinutes() * 60, 60, mMobileOriginatedDataLayer);
        // Start location API
        mPositioningModule.initLocationAPI();
        // Wake up device if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the exact alarm fires once, 15 minutes ahead, even in idle mode; it is
            // not repeating, so rescheduling has to come from whatever handles the pending intent.
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 900000, // 15 mins intervals
                    PositioningModule.getNextPendingIntentForWakingUpDevice());
        } else {
            // Before API 23 a single inexact repeating alarm covers every 15-minute wake-up, with
            // the first one due immediately.
            mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, // 15 mins intervals
                    PositioningModule.getNextPendingIntentForWakingUpDevice());
        }
    }

    // Reuses the existing module when there is one, clearing its location APIs before applying the
    // new intervals; otherwise it builds a fresh module. Both branches then restart the location
    // API. Unlike initPositioningModule, it schedules no wake-up alarm.
    public void restartPositioningModule(){
        if(mPositioningModule!=null){
            Log.d(TAG, "Restarting positioning module with new intervals");
            mPositioningModule.clearLocationAPIS();
            mPositioningModule.setNewIntervals(GenericPreference.getPositioningIntervalMovement().getMinutes() * 60, GenericPreference.getPositioningIntervalStatic().getMinutes() * 60);
        }else{
            Log.d(TAG, "PositioningModule is null, initializing positioning module with new intervals");
            mPositioningModule = new PositioningModule(GenericPreference.getPositioningIntervalMovement().getMinutes() * 60, GenericPreference.getPositioningIntervalStatic().getMinutes() * 60,60,mMobileOriginatedDataLayer);
        }
        mPositioningModule.initLocationAPI();
    }

    private void initConfigurationModule() {
        if (mConfigurationModule == null) {
            mConfigurationModule = new ConfigurationModule(mIODataHandler, mMobileOriginatedDataLayer);
        }
    }

    private void initMessagingModule() {
        // Returns without building anything when the magic handler is null, which leaves the
        // getter null and would break registerListeners in the caller.
        if (mMessagingModule == null && mMagicHandler != null) {
            mMessagingModule = new MessagingModule(mIODataHandler, mPositioningModule, mMagicHandler);
        }
    }

    private void initMacroModule() {
        if (mMacroModule == null && mMagicHandler != null) {
            mMacroModule = new MacroModule(mIODataHandler, mMobileOriginatedDataLayer, mMagicHandler);
        }
    }

    private void initWorkflowModule() {
        if (mWorkflowModule == null) {
            mWorkflowModule = new WorkflowModule(mIODataHandler, mMobileOriginatedDataLayer, mPositioningModule, mMacroModule);
        }
    }

    private void initFileSyncModule() {
        if (mFileSyncModule == null) {
            mFileSyncModule = new FileSyncModule();
        }
    }

    private void initNavigationModuleBridge() {
        // Created only on the bridge device, so the getter returns null on every other device.
        if (sIsBridge && mNavigationModuleBridge == null) {
            mNavigationModuleBridge = new NavigationModuleBridge();
        }
    }

    private void initMagicHandler() {
        if (mMagicHandler == null) {
            mMagicHandler = new MagicHandler();
        }
    }

    private void initScannerManager() {
        if (mScannerManager == null) {
            mScannerManager = new ScannerManager();
        }
    }

    // Handles incoming (MT) rows before outgoing (MO) rows.
    private void processDataPending() {
        if (mIODataHandler != null) {
            // Process mobile terminated and mobile originated tables.
            mIODataHandler.processIncomingDataPending();
            mIODataHandler.processOutgoingDataPending();
        }
    }

    private void initIODataListeners() {
        if (mIODataHandler != null) {
            mIODataHandler.startListening();
        }
    }

    // If the version name cannot be read, neither the capabilities nor the version record is
    // persisted and only a warning is logged. The version record is stamped with the current time,
    // converted to seconds by DateUtils.
    private void sendVersionAndSupportedCapabilitiesToBackOffice() {
        try {
            // Send version and module versions to Back Office
            String[] dotNotationVersion = BuildUtils.getVersionNameSplitted();
            mConfigurationModule.persistMoSupportedCapabilities(dotNotationVersion);
            mConfigurationModule.persistMoVersion(DateUtils.getSecondsFromLanmetixEpochToDate(new Date()), dotNotationVersion);

        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "There was a problem getting th version name.");
        }
    }

    // From API 26 a service started in the background must use startForegroundService and then
    // call startForeground within the platform's time limit.
    private void initCommService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, CommunicationService.class));
        } else {
            startService(new Intent(this, CommunicationService.class));
        }
    }

    // Push transport is chosen by Play services availability: Firebase when they are available,
    // and otherwise a job queued to the alternative registration service.
    private void startPushNotificationRegistrationService() {
        if (!checkPlayServices()) {
            Log.d(TAG, "Using Pushy Me for push notifications");
            PushyRegistrationIntentService.enqueueWork(this, new Intent());
        } else {
            Log.d(TAG, "Using Firebase for push notifications");
            FirebaseApp.initializeApp(this);
        }
    }

    // Request code 0 together with the receiver-only intent identifies this alarm, and stopJanitor
    // rebuilds the same pair so that its cancel matches.
    private void  initJanitorModule() {
        Context context = getApplicationContext();

        Intent intent = new Intent(context, JanitorReceiver.class);
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(context,0,intent,0);
        // Schedule the alarm every minute
        mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                60000L,
                mAlarmSender);
    }

    private void startCheckUpdatesAlarm() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, new Intent(this.getApplicationContext(), LastReleaseGetter.class), 0);
        // The trigger time of 5000 ms since boot is almost always already past, so the first check
        // runs at once and then repeats every half day.
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 5000, AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
    }

    // Only broadcasts "deactivationSuccess" locally for whichever activities listen for it, and
    // always returns true.
    public boolean closeActivities() {
        Log.d(TAG, "Deactivation complete: closing activities");
        Intent communication = new Intent("deactivationSuccess");
        LocalBroadcastManager.getInstance(getInstance()).sendBroadcast(communication);
        return true;
    }

    // Tears down in dependency order: the janitor and the service stop first, the IO handler stops
    // listening and drops its per-application listeners before its reference is cleared, and each
    // table is emptied through its data layer before that layer loses its DAO. The database is
    // closed last, and the preferences are wiped after that. The getters return null afterwards,
    // and nothing re-registers the activation receiver in this process.
    public void resetApplicationStatus() {

        Log.d(TAG, "resetApplicationStatus: resetting...");

        Log.d(TAG, "resetApplicationStatus: janitor...");
        stopJanitor();

        Log.d(TAG, "resetApplicationStatus: communication service...");
        stopCommService();

        Log.d(TAG, "resetApplicationStatus: incoming/outgoing data listeners...");

        // Listeners are removed for messaging, positions, configuration and workflow; any other
        // application ID keeps its listeners on the handler being released.
        if (mIODataHandler != null) {

            Log.d(TAG, "resetApplicationStatus: stop listening in MT/MO tables...");
            mIODataHandler.stopListening();

            Log.d(TAG, "resetApplicationStatus: removing data listeners...");
            mIODataHandler.removeAllDataListener(QfvCommConstants.ApplicationId.MESSAGING);
            mIODataHandler.removeAllDataListener(QfvCommConstants.ApplicationId.POSITIONS);
            mIODataHandler.removeAllDataListener(QfvCommConstants.ApplicationId.CONFIGURATION);
            mIODataHandler.removeAllDataListener(QfvCommConstants.ApplicationId.WORKFLOW);
        }

        if (mRemoteLogsFileGenerator != null)
            mRemoteLogsFileGenerator = null;

        Log.d(TAG, "resetApplicationStatus: messaging module...");
        mMessagingModule = null;

        Log.d(TAG, "resetApplicationStatus: configuration module...");
        mConfigurationModule = null;

        Log.d(TAG, "resetApplicationStatus: workflow module...");
        mWorkflowModule = null;

        Log.d(TAG, "resetApplicationStatus: macro module...");
        mMacroModule = null;

        Log.d(TAG, "resetApplicationStatus: deleting macro module shared preference...");
        MacroPreference.deleteAllSharedPreferences();

        Log.d(TAG, "resetApplicationStatus: remote logs file generator...");
        mRemoteLogsFileGenerator = null;

        Log.d(TAG, "resetApplicationStatus: magic handler...");
        mMagicHandler = null;

        Log.d(TAG, "resetApplicationStatus: incoming/outgoing data handler...");
        mIODataHandler = null;

        Log.d(TAG, "resetApplicationStatus: positioning module ...");
        if (mPositioningModule != null) {
            mPositioningModule.clearLocationAPIS();
            mPositioningModule = null;
        }

        // Skipped when the database was never opened, for example when the app was never
        // activated, because the data layers would have no DAO to empty tables with.
        if (mDtaDataBase != null) {

            Log.d(TAG, "resetApplicationStatus: clearing MO table...");
            mMobileOriginatedDataLayer.emptyMobileOriginatedTable();

            Log.d(TAG, "resetApplicationStatus: MODao null...");
            mMobileOriginatedDataLayer.setMobileOriginatedDao(null);

            Log.d(TAG, "resetApplicationStatus: clearing MT table...");
            mMobileTerminatedDataLayer.emptyMobileTerminatedTable();

            Log.d(TAG, "resetApplicationStatus: MTDao null...");
            mMobileTerminatedDataLayer.setMobileTerminatedDao(null);

            Log.d(TAG, "resetApplicationStatus: clearing SI table...");
            mSessionInfoDataLayer.clearSessionInfoTable();

            Log.d(TAG, "resetApplicationStatus: SIDao null...");
            mSessionInfoDataLayer.setSessionInfoDao(null);

            Log.d(TAG, "resetApplicationStatus: clearing file table...");
            if (mFileDao != null) {
                mFileDao.deleteAll();
                mFileDao = null;
            }

            Log.d(TAG, "resetApplicationStatus: clearing Message table...");
            // The message and workflow rows are cleared through their content providers rather
            // than through the DAOs above.
            getContentResolver().delete(MessageContract.MessageEntry.CONTENT_URI, null, null);

            Log.d(TAG, "resetApplicationStatus: clearing Workflow table...");
            getContentResolver().delete(WorkflowContract.WorkflowEntry.CONTENT_URI, null, null);

            Log.d(TAG, "resetApplicationStatus: closing database...");
            closeDataBase();
        }

        Log.d(TAG, "resetApplicationStatus: deleting generic shared preference...");
        GenericPreference.deleteAllSharedPreferences();

        Log.d(TAG, "resetApplicationStatus: deleting settings...");
        // The default settings preferences are cleared as well, separately from the generic and
        // macro stores; commit writes synchronously, so the clear is done before this method
        // returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();

        // Unregister receiver
        Log.d(TAG, "resetApplicationStatus: unregistered receiver...");
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mActivationResultReceiver);

        Log.d(TAG, "resetApplicationStatus: Done.");

        // Stop check updates Alarm
        if (sIsBridge) {
            stopCheckUpdatesAlarm();
        }
    }

    private void stopJanitor() {

        Context context = getApplicationContext();

        Intent intent = new Intent(context, JanitorReceiver.class);
        // An equal intent and request code yield a PendingIntent matching the one scheduled in
        // initJanitorModule, which is what lets cancel find it.
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Cancel alarms
        mAlarmManager.cancel(mAlarmSender);
    }

    private boolean stopCommService() {
        // Returns whether a running service was actually asked to stop.
        return stopService(new Intent(this, CommunicationService.class));
    }

    private void stopCheckUpdatesAlarm() {
        Intent intent = new Intent(this.getApplicationContext(), LastReleaseGetter.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);
        // Cancel alarms
        mAlarmManager.cancel(pendingIntent);
    }

    private void closeDataBase() {
        mDtaDataBase.close();
    }

    public void terminateApplication() {
        // Clean up application status
        resetApplicationStatus();

        // Written after the reset, which deletes the generic preferences, so that the
        // permissions-asked flag is still stored when the process dies.
        GenericPreference.persistPermissionsAsked();

        // Terminate process
        Process.killProcess(Process.myPid());
    }

    public void launchExternalLocationAlertDialog () {
        Intent dialogIntent = new Intent(getInstance(), ExternalAlertActivity.class);
        // A non-activity context needs the new-task flag to start an activity; the extra tells the
        // alert activity that the launch comes from a location notification.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra("locationNotification", true);
        getInstance().startActivity(dialogIntent);
    }

    public boolean checkPlayServices() {
        // Any result other than SUCCESS, such as missing or outdated services, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Initializes the database, modules and services once the activation has succeeded.
     */
    private final BroadcastReceiver mActivationResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Setup runs before the receiver unregisters itself, so a second "activationSuccess"
            // that arrives while setup is still running is still delivered here.
            if(intent.getAction().equals("activationSuccess")) {
                Log.d(TAG, "Activation success received");
                // All clear, init
                initDatabaseAndAllServicesAndModules();
                // Unregister receiver
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mActivationResultReceiver);
                // And check for upgrade
                if (sIsBridge) {
                    startCheckUpdatesAlarm();
                }
            }
        }
    };

    // Kill the app when its user is sent to the background,
    // i.e. another user has been switched to
    private static final BroadcastReceiver BACKGROUND_USER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The user ID is read from the extras only for the log line, with -1 when it is
            // absent; the permissions-asked flag is saved before the process is killed.
            if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
                Log.i(TAG, "Changed user. Received intent " + intent);
                Log.i(TAG, "Killing app for user id: " + intent.getExtras().getInt("android.intent.extra.user_handle", -1));

                GenericPreference.persistPermissionsAsked();

                Process.killProcess(Process.myPid());
            }
        }
    };

    // This tracks the activities currently resumed and not yet stopped, keyed by local class name
    // and instance identity. Two live instances of one class therefore count as separate entries. Focus and the analytics
    // session follow the set going from empty to non-empty and back.
    private static final class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public static final String TAG = "MyActivityLifecycleCallbacks";
        private final Set<String> mCurrentActivities = new HashSet<>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d(TAG, "onActivityCreated:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d(TAG, "onActivityStarted:" + activity.getLocalClassName());

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "onActivityResumed:" + activity.getLocalClassName());
            // Runs on every resume, not just on the focus transition, so notifications are removed
            // each time any activity comes to the front.
            DTANotificationManager.getInstance().removeNotificationsByAppOpenedByUser(DTAApplication.getInstance().getBaseContext());
            // Adding to a set makes repeated resumes of the same instance harmless. For example, A
            // resumes and the set is {A@1}, so focus turns on and the session starts; B resumes
            // and the set is {A@1, B@2}, with no new session.
            mCurrentActivities.add(activity.getLocalClassName() + "@" + System.identityHashCode(activity));
            if (!DTAApplication.getInstance().isAppFocused()) {
                DTAApplication.getInstance().setIsAppFocused(true);
                DTAApplication.getInstance().getAnalytics().startSession();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(TAG, "onActivityPaused:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(TAG, "onActivityStopped:" + activity.getLocalClassName());
            // Continuing that example, stopping A leaves {B@2} and nothing happens; stopping B
            // empties the set, which clears focus and ends the session. Removing a key that was
            // never added changes nothing.
            mCurrentActivities.remove(activity.getLocalClassName() + "@" + System.identityHashCode(activity));
            if (mCurrentActivities.isEmpty()) {
                DTAApplication.getInstance().setIsAppFocused(false);
                DTAApplication.getInstance().getAnalytics().endSession();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.d(TAG, "onActivitySaveInstanceState:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(TAG, "onActivityDestroyed:" + activity.getLocalClassName());
        }
    }

    // Supplies the default dumper plugins for the given context, copied into a new list.
    private static class SampleDumperPluginsProvider implements DumperPluginsProvider {
        private final Context mContext;

        SampleDumperPluginsProvider(Context context) {
            mContext = context;
        }

        @Override
        public Iterable<DumperPlugin> get() {
            ArrayList<DumperPlugin> plugins = new ArrayList<>();
            for (DumperPlugin plugin : Stetho.defaultDumperPluginsProvider(mContext).get()) {
                plugins.add(plugin);
            }
            return plugins;
        }
    }
}
