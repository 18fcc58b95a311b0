/*
 * Receives workflow assignments from the external data handler, keeps them in a local workflow
 * database, raises notifications and tells registered observers about each change. Incoming data
 * is parsed into blocks, one per segment, and each block is processed and then reported back to
 * the data handler with a status. A block whose job GUID matches a stored assignment updates it,
 * or deletes it when the block has no fields. Replies and read receipts are built into mobile
 * originated packets and saved on a dedicated handler thread. Reply attachments wait in
 * preferences, keyed by the saved packet's creation time, until the send result hands them to file
 * sync or deletes them.
 */
package eu.lanmetix.dta.modules.workflow;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import eu.lanmetix.aal.datatypes.macro.Macro;
import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.IWorkflowManager;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtWorkflowMacroDataBlock;
import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.aal.utils.Pair;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.database.IOriginatedDataLayer;
import eu.lanmetix.dta.database.WorkflowDataLayer;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentReply;
import eu.lanmetix.dta.datatypes.AssignmentUi;
import eu.lanmetix.dta.datatypes.Attachment;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.datatypes.Position;
import eu.lanmetix.dta.dispatchers.iodata.DataListener;
import eu.lanmetix.dta.dispatchers.iodata.IExternalDataHandler;
import eu.lanmetix.dta.modules.macro.MacroModule;
import eu.lanmetix.dta.modules.positioning.PositioningModule;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.observer.WorkflowVoyeur;
import eu.lanmetix.dta.preference.GenericPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class WorkflowModule {

	public static final String TAG = "WorkflowModule";

	/**
	 * The param used for sorting the list of assignments: The oldest first
	 */
	public static final int ORDER_OLDEST_FIRST = 0;
	/**
	 * The param used for sorting the list of assignments: The newest first
	 */
	public static final int ORDER_NEWEST_FIRST = 1;
	/**
	 * The param used for sorting the list of assingments: the default ordering
	 * for the workflow list (updated first, then new, then no change)
	 */
	public static final int ORDER_DEFAULT = 0;

	/**
	 * Observers told when a workflow changes; the set is created on first registration and guarded
	 * by mLock.
	 */
	private Set<WorkflowVoyeur> mObservers;

	/**
	 * Ids of workflows updated since the last clearTrackedUpdatedWorkflows, used to count updated
	 * workflows apart from new ones in notifications; guarded by synchronizing on the list itself.
	 */
	private final List<Long> mUpdatedWorkflows = new ArrayList<Long>();

	private final Object mLock = new Object();

	/**
	 * Handler on a dedicated thread; it is given to the data listener and runs reply and receipt
	 * persistence and expired deletions, so these tasks run one after another.
	 */
	final private Handler mHandler;

	final private IExternalDataHandler mIODataHandler;

	final private IOriginatedDataLayer mMobileOriginatedDataLayer;

	final private PositioningModule mPositioningModule;

	final private MacroModule mMacroModule;

	final private WorkflowDataLayer mWorkflowDataLayer;

	final private IWorkflowManager mWorkflowManager;

	public WorkflowModule(IExternalDataHandler IODataHandler,
			IOriginatedDataLayer mobileOriginatedDataLayer,
			PositioningModule positioningModule, MacroModule macroModule) {

		// Only these two are checked; positioningModule and macroModule may be null, and the code
		// checks each for null before using it.
		if (IODataHandler == null || mobileOriginatedDataLayer == null) {
			throw new IllegalArgumentException(
					"Injected dependencies has to be not null.");
		}

		/* Injected dependencies */
		mIODataHandler = IODataHandler;
		mMobileOriginatedDataLayer = mobileOriginatedDataLayer;
		mPositioningModule = positioningModule;
		mMacroModule = macroModule;
		/* -------------------- */

		/* Creating the handler thread itself */
		HandlerThread handlerThread = new HandlerThread(
				"WorkflowHandlerThread");
		// The thread must be started before getLooper can return its looper for the handler.
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
		/* ---------------- */

		/* Protocol Managers */
		mWorkflowManager = QfvProtocolManager.getWorkflowManager();
		/* ----------------- */

		mWorkflowDataLayer = new WorkflowDataLayer();
	}

	/**
	 * Links the data handler to this module: incoming segments are processed and reported, and
	 * outgoing send results decide what happens to stored attachments.
	 */
	private final DataListener.IDataListenerCallback mWorkflowDataListenerCallback = new DataListener.IDataListenerCallback() {

		@Override
		public void onNewIncomingData(long requestId, byte[] data,
				int userSegmentIndex, long dateCreated) {
			// One payload becomes a list of blocks; each block is one segment, and its list index
			// is the segment number reported back.
			List<IMtBlock> parsedBlocks = mWorkflowManager
					.parseApplicationData(data);
			int totalNumberOfSegments = parsedBlocks.size();

			// Example: with 3 parsed blocks and userSegmentIndex 1, segments 1 and 2 are processed
			// and each is reported with status 0 and total 3. An index of 3, or an empty parse, is
			// reported once with status 1 under the given index.
			if (isCorrectNumberOfSegments(totalNumberOfSegments,
					userSegmentIndex)) {
				// Segments before userSegmentIndex are skipped. Each report follows its own
				// processing, so if processing throws, that segment and the later ones are not
				// reported.
				for (int i = userSegmentIndex; i < totalNumberOfSegments; i++) {
					processNewIncomingData(parsedBlocks.get(i));
					// 0: segment processed successfully
					mIODataHandler.reportProcessedIncomingData(
							QfvCommConstants.ApplicationId.WORKFLOW, requestId, i,
							0,
							totalNumberOfSegments);
				}
			} else {
				// The userSegmentIndex is illegal, notify irrecoverable fault
				// (1) regarding this message
				mIODataHandler.reportProcessedIncomingData(
						QfvCommConstants.ApplicationId.WORKFLOW, requestId, userSegmentIndex,
						1,
						totalNumberOfSegments);
			}
		}

		@Override
		public void onUpdatedOutgoingData(long assignmentId, long dateCreated,
				int processingStatus) {
			// Looking up the attachments also removes them from preferences, whatever the status
			// turns out to be.
			List<Attachment> attachmentsForAssignment = getAttachmentsForAssignment(assignmentId);
			if (processingStatus == 1) {
				// Everything went fine, the workflow was sent out
				mIODataHandler.reportProcessedOutgoingData(
						QfvCommConstants.ApplicationId.WORKFLOW,
						0, assignmentId);
				// If there are attachments for this packet, they should now be
				// uploaded through the file sync module
				sendAttachmentsToFileSyncModule(attachmentsForAssignment);
			}
			else if (processingStatus == 418) {
				// Something went wrong, notify it of this irrecoverable error
				mIODataHandler
						.reportProcessedOutgoingData(
								QfvCommConstants.ApplicationId.WORKFLOW,
								1,
								assignmentId);
				// Remove the local files of the attachments
				removeAttachments(attachmentsForAssignment);
			}
		}

		// Finds attachments stored under the creation time in milliseconds of the saved packet
		// with this id, the key sendAssignmentReply stores them under; returns an empty list if
		// the packet or the key is not found.
		private List<Attachment> getAttachmentsForAssignment(long assignmentId) {
			HashMap<Long, List<Attachment>> allAttachments = GenericPreference
					.getAllAttachments();
			MobileOriginated insertedBlock = mMobileOriginatedDataLayer
					.readMobileOriginatedFromId(assignmentId);
			if (insertedBlock != null) {
				for (Long key : allAttachments.keySet()) {
					// The Long key is unboxed here, so values are compared. Example: a packet
					// created at 5000 ms matches the key 5000.
					if (key == insertedBlock.getDateCreated().getTime()) {
						Log.d(TAG,
								"Found " + allAttachments.get(key).size()
										+ " attachments to be sent (using ID: " + key
										+ ")");
						List<Attachment> attachmentList = allAttachments
								.get(key);
						// Found the attachments for this assignment, remove
						// them from the stored ones
						GenericPreference.removeAttachmentsForDate(key);
						return attachmentList;
					}
				}
			}
			return new ArrayList<Attachment>();
		}

		private void sendAttachmentsToFileSyncModule(
				List<Attachment> attachmentList) {
			// Each attachment is passed to the application-wide file sync module with its local
			// path and metadata.
			for (Attachment attchment : attachmentList) {
				DTAApplication.getInstance().getFileSyncModule()
						.putFileWithMetadata(attchment.getLocalPath(), attchment.getMetadata(), true);
			}
		}
	};

	/**
	 * Example: with a total of 2, indexes 0 and 1 are accepted and 2 is rejected; a total of 0 is
	 * treated as a parse failure.
	 */
	private boolean isCorrectNumberOfSegments(int totalNumberOfSegments,
			int userSegmentIndex) {
		if (totalNumberOfSegments == 0) {
			Log.e(TAG, "Error parsing MT data.");
			return false;
		}
		if (userSegmentIndex >= totalNumberOfSegments) {
			Log.e(TAG, "Cannot parse a segment " + userSegmentIndex
					+ " (with index) higher or equal than the current total "
					+ totalNumberOfSegments);
			return false;
		}
		// The userSegmentIndex is legal
		return true;

	}

	/**
	 * Null is logged and ignored; registering an observer that is already in the set leaves a
	 * single entry.
	 */
	public void registerVoyeur(WorkflowVoyeur voyeur) {
		if (voyeur == null) {
			Log.e(TAG, "registerVoyeur: Don't register null bro");
			return;
		}

		synchronized (mLock) {
			if (mObservers == null) {
				mObservers = new HashSet<WorkflowVoyeur>();
			}

			mObservers.add(voyeur);
		}
	}

	/**
	 * An observer that is not registered, including when none ever was, is only logged.
	 */
	public void unregisterVoyeur(WorkflowVoyeur voyeur) {
		if (voyeur == null) {
			Log.e(TAG, "registerVoyeur: Don't register null bro");
			return;
		}

		synchronized (mLock) {
			if (mObservers != null && mObservers.contains(voyeur)) {
				mObservers.remove(voyeur);
			} else {
				Log.e(TAG,
						"unregisterVoyeur: Trying to unregister a non registered item");
			}
		}
	}

	/**
	 * Calls onWorkflowChanged on each observer. Iterating over a copy means an observer that
	 * registers or unregisters during the callback does not disturb the loop, because the lock is
	 * reentrant on the same thread.
	 */
	private void notifyObservers(long workflowId) {
		if (mObservers == null) {
			Log.w(TAG,
					"notifyObservers: sombody called notify with no observers");
			return;
		}

		synchronized (mLock) {
			List<WorkflowVoyeur> mObserversCopy = new ArrayList<WorkflowVoyeur>(
					mObservers);
			Iterator<WorkflowVoyeur> iterator = mObserversCopy.iterator();
			while (iterator.hasNext()) {
				WorkflowVoyeur workflowVoyeur = iterator.next();
				workflowVoyeur.onWorkflowChanged(workflowId);
			}
		}
	}

	/**
	 * This is where the listener is added, so workflow data only reaches this module once this has
	 * been called.
	 */
	public void registerListeners() {
		mIODataHandler.addModuleDataListener(QfvCommConstants.ApplicationId.WORKFLOW,
				new DataListener(mHandler, mWorkflowDataListenerCallback));
	}

	/**
	 * Process an incoming workflow block.
	 * 
	 * @param block
	 *            the workflow macro data block
	 */
	private void processNewIncomingData(IMtBlock block) {
		// The cast assumes every workflow block is a macro data block; any other block type throws
		// ClassCastException.
		IMtWorkflowMacroDataBlock workflow = (IMtWorkflowMacroDataBlock) block;
		
		// Assignments are matched by the block's job GUID: unknown jobs are inserted, known ones
		// are updated or deleted.
		Assignment assignment = mWorkflowDataLayer
				.findWorkflowInDataBaseByJobId(workflow.getJobGuid());
		if (assignment == null) {
			// A new job with no fields is not stored, so no notification is raised for it either.
			if (workflow.getFields().length != 0) {
				long id = mWorkflowDataLayer
						.insertNewWorkflowInDataBase(workflow);
				// false means the workflow counts as new rather than updated in the notification.
				launchWorkflowNotification(false, id);
			} else {
				Log.w(TAG,
						"Incoming workflow contains only EMPTY fields, not persisting to DB");
			}				
		} else {
			updateWorkflow(assignment, workflow.getTimestamp(),
					workflow.getFields());
		}

		// Verbose logging only
		if (workflow.getRequiresReadReceipt()) {
			Log.d(TAG,
					"New Workflow with read confirmation for: "
							+ workflow.getGuid() + ". Timestamp: "								
							+ workflow.getTimestamp());			
		} else {
			Log.d(TAG, "New Workflow with Timestamp: " + workflow.getTimestamp());			
		}

		// The macro check runs for every processed block, including new blocks with no fields that
		// were not stored.
		if(mMacroModule != null){
			// Id and version are narrowed to byte and short for the macro lookup; larger values
			// wrap, for example 300 becomes 44 as a byte.
			sendMacroDefinitionStatusMessageIfNecessary((byte)workflow.getMacroId(), (short)workflow.getMacroVersion());
		}
	}

	/**
	 * Non-empty fields reset the assignment to UNREAD with the new time and fields and flag it for
	 * notification; empty fields delete it. Observers are notified either way.
	 */
	private void updateWorkflow(Assignment assignment, long timestamp,
			byte[] fields) {
		if (fields.length == 0) {
			// An update with EMPTY fields removes the existing workflow
			mWorkflowDataLayer.deleteWorkflowInDataBase(assignment.getId());
		} else {
			mWorkflowDataLayer.updateWorkflowInDataBase(updateAssignment(
					assignment, Assignment.JobStatus.UNREAD, timestamp, fields));
			mWorkflowDataLayer.updateNotifyValueForWorkflowInDataBase(
					assignment.getId(), 1);
			// true adds this id to mUpdatedWorkflows. launchWorkflowNotification also notifies
			// observers, so on this path observers are called twice for the same id.
			launchWorkflowNotification(true, assignment.getId());
		}
		notifyObservers(assignment.getId());

	}

	/**
	 * Reports through the macro module when the workflow's forward macro is not fully known: with
	 * no cached macro, field definitions are missing; a cached macro without default-language text
	 * blocks lacks text definitions; otherwise nothing is sent.
	 */
	private void sendMacroDefinitionStatusMessageIfNecessary(byte macroId, short version) {

		Macro macroFromCacheEvenIfIncomplete = mMacroModule.getMacroFromCacheEvenIfIncomplete(macroId, version, MacroId.Type.FORWARD);

		if(macroFromCacheEvenIfIncomplete == null){
			sendMacroDefinitionStatus(macroId, version, QfvCommConstants.MacroDefinitionStatus.MISSING_FIELD_DEFINITIONS);
		}else{
			try {
				MacroViewData macroViewData = new MacroViewData(macroFromCacheEvenIfIncomplete);
				if(macroViewData.getMacroTextBlocks(QfvCommConstants.TextDefinitionLanguage.DEFAULT) == null){
					sendMacroDefinitionStatus(macroId, version, QfvCommConstants.MacroDefinitionStatus.MISSING_TEXT_DEFINITIONS);
				}
			} catch (ProtocolParseException e) {
				// A cached macro that fails to parse is only logged, and no status is sent for it.
				Log.e(TAG, "Exception parsing macro data from processNewIncomingData", e);
			}
		}
	}

	/**
	 * Wraps one forward macro id, version and status in a single-element list, the form
	 * sendMacroFieldDefinitionStatus takes.
	 */
	private void sendMacroDefinitionStatus(final byte macroId,
			final short version, final QfvCommConstants.MacroDefinitionStatus status) {

		MacroViewData.MacroViewId macroViewId = new MacroViewData.MacroViewId(macroId, MacroId.Type.FORWARD, version);
		Pair<MacroViewData.MacroViewId, QfvCommConstants.MacroDefinitionStatus> pair = new Pair<MacroViewData.MacroViewId, QfvCommConstants.MacroDefinitionStatus>(macroViewId, status);
		List<Pair<MacroViewData.MacroViewId, QfvCommConstants.MacroDefinitionStatus>> list = new ArrayList<Pair<MacroViewData.MacroViewId, QfvCommConstants.MacroDefinitionStatus>>();
		list.add(pair);
		mMacroModule.sendMacroFieldDefinitionStatus(list);

	}
	
	/**
	 * Method to update a workflow status.
	 * 
	 * @return true in case the status was successful in being changed
	 */
	public boolean updateWorkflowStatus(Assignment assignment,
			Assignment.JobStatus status) {
		// The update is built as a new Assignment; this code does not modify the one passed in.
		Assignment updatedAssignment = updateAssignmentStatus(assignment,
				status);
		int updatedRows = mWorkflowDataLayer
				.updateWorkflowInDataBase(updatedAssignment);
		// Zero rows returns false with no receipt and no observer call; more than one row is
		// logged but still counts as success.
		if (updatedRows > 0) {
			if (updatedRows > 1) {
				Log.w(TAG, "More than one rows have been affected.");
			}

			// send the read receipt if needed
			String macroDataJobGuid = mWorkflowDataLayer
					.getGuidWorkflowFromDataBase(updatedAssignment.getId());
			// A receipt is queued only when the new status is READ and the workflow has a stored
			// GUID; each call that sets READ queues another one.
			if (needToSendReadReceipt(macroDataJobGuid, status)) {
				sendReadReceipt(macroDataJobGuid);
			}
			notifyObservers(assignment.getId());
			return true;
		} else {
			Log.e(TAG,
					"Error updating the status of the assignment in workflow table.");
			return false;
		}
	}

	/**
	 * Helper method to only return a copy with the updated status of an
	 * assignment.
	 */
	private Assignment updateAssignmentStatus(Assignment assignment,
			Assignment.JobStatus status) {
		// Keeps the existing time and fields, so only the status differs.
		return updateAssignment(assignment, status, assignment.getTime(),
				assignment.getFields());
	}

	/**
	 * Helper method to return a copy of the supplied assignment, but with the
	 * updated status and fields.
	 */
	private Assignment updateAssignment(Assignment assignment,
			Assignment.JobStatus status, long time, byte[] fields) {
		// Id, reply status, reply, macro, version and trip are copied from the source; status,
		// time and fields come from the arguments.
		Assignment.AssignmentBuilder builder = Assignment.newAssignmentBuilder();
		builder.setId(assignment.getId());
		builder.setJobStatus(status);
		builder.setTime(time);
		builder.setFields(fields);
		builder.setReplyStatus(assignment.getReplyStatus());
		builder.setReply(assignment.getReply());
		builder.setMacro(assignment.getMacro());
		builder.setVersion(assignment.getVersion());
		builder.setTrip(assignment.getTrip());
		return builder.build();
	}

	/**
	 * Returns true only when at least one row was deleted; observers are not notified here.
	 */
	public boolean deleteAssignment(Assignment assignment) {
		// Only finished assignments can be deleted
		if (assignment.getJobStatus() != Assignment.JobStatus.FINISHED) {
			Log.w(TAG,
					"Tried to delete assignment which is not yet finished "
							+ assignment.getId());
			return false;
		}

		int updatedRows = mWorkflowDataLayer
				.deleteWorkflowInDataBase(assignment.getId());
		if (updatedRows > 0) {
			Log.d(TAG, "Removed assignment with id: " + assignment.getId());
			return true;
		} else {
			Log.e(TAG,
					"Could not delete assignment with id: "
							+ assignment.getId());
			return false;
		}
	}

	private boolean needToSendReadReceipt(String macroDataJobGuid,
			Assignment.JobStatus newStatus) {
		return ((macroDataJobGuid != null) && (newStatus == Assignment.JobStatus.READ));
	}

	/**
	 * The receipt is saved on the handler thread, so this returns before it is persisted.
	 */
	private void sendReadReceipt(final String macroDataGuid) {
		// create the Mo Block
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final MobileOriginated mobileOriginated = getMobileOriginatedPacketFromWorkflowMessageStatusMoBlock(macroDataGuid);
				mMobileOriginatedDataLayer.saveMobileOriginated(mobileOriginated);
				Log.d(TAG, "Persisted block with Message Status for Workflow into MO Database");
			}
		});
	}

	private MobileOriginated getMobileOriginatedPacketFromWorkflowMessageStatusMoBlock(
			String macroDataGuid) {

		// The block time is in seconds from the epoch that DateUtils uses, not Unix milliseconds.
		long time = DateUtils.getSecondsFromLanmetixEpochToDate(new Date());
		IMoBlock moBlock = mWorkflowManager.getNewMoWorkflowMessageStatusBlock(
				time, macroDataGuid, true);
		byte[] data = QfvProtocolManager.getMoStructure(moBlock);

		MobileOriginated mobileOriginated = new MobileOriginated(moBlock
				.getApplicationId().toInt(), data, 0);

		return mobileOriginated;
	}

	/**
	 * Logs an analytics funnel step, which is the unsolicited kind when there is no parent GUID.
	 * The reply packet is then built and saved on the handler thread, and any attachments are
	 * stored under the saved packet's creation time so onUpdatedOutgoingData can find them later.
	 */
	public void sendAssignmentReply(final AssignmentReply replyAssignment,
			final String parentAssignmentJobGuid, final UUID msgId,
			final List<Attachment> attachments) {
		if (parentAssignmentJobGuid == null)
			DTAApplication.getInstance().getAnalytics()
					.logFunnel("Finish unsolicited reply");
		else
			DTAApplication.getInstance().getAnalytics()
					.logFunnel("Finish workflow reply");
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Position currentPosition = null;
				// Coordinates are added only when a positioning module exists and reports a valid
				// position; otherwise the block carries none.
				if (mPositioningModule != null && mPositioningModule.hasValidPosition())
						currentPosition = mPositioningModule.getLastSavedPosition();
				final MobileOriginated mobileOriginated = getMobileOriginatedPacketFromWorkflowMacroDataMoBlock(replyAssignment, parentAssignmentJobGuid, currentPosition, msgId);
				long insertedBlockId = mMobileOriginatedDataLayer.saveMobileOriginated(mobileOriginated);
				Log.d(TAG,
						"Persisted block with Macro Data for Workflow into MO Database");
				if (attachments != null && !attachments.isEmpty()) {
					MobileOriginated insertedBlock = mMobileOriginatedDataLayer
							.readMobileOriginatedFromId(insertedBlockId);
					if (insertedBlock != null) {
						long idForNewPacket = insertedBlock.getDateCreated()
								.getTime();
						Log.d(TAG, "Storing " + attachments.size()
								+ " attachments to be sent later (using ID: "
								+ idForNewPacket + ")");
						GenericPreference.addAttachments(idForNewPacket,
								attachments);
					}
					else {
						Log.e(TAG,
								"Something went wrong inserting the workflow, cannot send attachments either then");
						// If the saved packet cannot be read back, no key exists to find the
						// attachments later, so their files are deleted.
						removeAttachments(attachments);
					}
				}				
			}
		});

	}

	/**
	 * The result of delete is ignored, so a file that cannot be deleted is passed over without
	 * notice.
	 */
	private void removeAttachments(List<Attachment> attachments) {
		for (Attachment attachment : attachments) {
			Log.v(TAG, "Deleting attachment: " + attachment.getLocalPath());
			File f = new File(attachment.getLocalPath());
			f.delete();
		}
	}

	private MobileOriginated getMobileOriginatedPacketFromWorkflowMacroDataMoBlock(
			AssignmentReply replyAssignment, String parentAssignmentJobGuid,
			Position position, final UUID msgId) {
		// The payload holds the macro data block, plus a message id block when msgId is given; the
		// packet's application id comes from the macro data block.
		List<IMoBlock> moBlocks = new ArrayList<IMoBlock>();
		IMoBlock block;
		
		if (position != null) {
			block = mWorkflowManager.getNewMoWorkflowMacroDataBlock(
					replyAssignment.getTime(), replyAssignment.getFields(),
					replyAssignment.getMacro(), replyAssignment.getVersion(),
					parentAssignmentJobGuid, position.getLatitude(),
					position.getLongitude());
		} else {
			block = mWorkflowManager.getNewMoWorkflowMacroDataBlock(
					replyAssignment.getTime(), replyAssignment.getFields(),
					replyAssignment.getMacro(), replyAssignment.getVersion(),
					parentAssignmentJobGuid);
		}
		
		moBlocks.add(block);
		
		if(msgId != null){
			moBlocks.add(mWorkflowManager.getNewMoWorkflowMessageIdBlock(msgId));
		}
		
		byte[] data = QfvProtocolManager.getMoStructure(moBlocks);

		MobileOriginated mobileOriginated = new MobileOriginated(block
				.getApplicationId().toInt(), data, 0);

		return mobileOriginated;
	}

	public List<Assignment> getAllAssignments() {
		return mWorkflowDataLayer.getAllAssignmentsFromDataBase();
	}

	public String getJobIdWorkflowFromWorkflowID(long workflowId) {
		return mWorkflowDataLayer.getJobIdWorkflowFromDataBase(workflowId);
	}

	/**
	 * @param jobId
	 *            the assignments job is
	 * @return the status of the assignment, UNKNOWN if not found
	 */
	public Assignment.JobStatus getWorkflowStatus(String jobId) {
		Assignment assignment = mWorkflowDataLayer
				.findWorkflowInDataBaseByJobId(jobId);
		if (assignment == null) {
			return Assignment.JobStatus.UNKNOWN;
		}
		return assignment.getJobStatus();
	}

	/**
	 * Retrieves the assignment with the supplied id, or null if not found
	 */
	public Assignment getAssignment(long id) {
		Assignment assignment = mWorkflowDataLayer
				.findWorkflowInDataBaseById(id);
		return assignment;
	}

	public void setAllWorkflowsAsAlreadyNotified() {
		mWorkflowDataLayer.updateAllWorkflowsAsNotifiedInDataBase();
	}

	/**
	 * Counts updated workflows from mUpdatedWorkflows and new ones as the ids to notify minus
	 * those updated. Example: tracked {4} and stored ids {3,4,5} give 1 updated and 2 new. If no
	 * notification is generated, every workflow is marked as notified, and observers then hear
	 * about lastId.
	 */
	private void launchWorkflowNotification(boolean isUpdate, long lastId) {
		Log.d(TAG, "Launching workflow notification. Isupdate=" + isUpdate
				+ " lastId=" + lastId);
		List<Long> ids;
		int updatedCount;
		// Adding, reading and subtracting under one lock keeps the two counts consistent with a
		// concurrent clearTrackedUpdatedWorkflows.
		synchronized (mUpdatedWorkflows) {
			if (isUpdate && (!mUpdatedWorkflows.contains(lastId))) {
				mUpdatedWorkflows.add(lastId);
			}
			ids = mWorkflowDataLayer
					.getIdsOfAssignmentsToNotifyFromDataBase();
			ids.removeAll(mUpdatedWorkflows);
			updatedCount = mUpdatedWorkflows.size();
		}
		Log.d(TAG, "counts: mNewUpdatedWorkflowsCount="
				+ updatedCount + " and newWorkflowsCount="
				+ ids.size());
		if (!DTANotificationManager
				.getInstance()
				.getWorkflowNotificationManager()
				.generateNotificationForUpdatedAndNewWorkflows(
						DTAApplication.getInstance(),
						updatedCount, ids.size(), lastId)) {
			// no notification was generated, so set all of them as notified
			setAllWorkflowsAsAlreadyNotified();
		}

		notifyObservers(lastId);

	}

	/**
	 * Returns how many deletions were queued; they run later on the handler thread, so they may
	 * not have happened yet when this returns. An expiration setting of 0 hours disables the
	 * check.
	 */
	public int deleteExpiredWorkflows() {
		int expiredDeleted = 0;
		// Use the hours to see if any workflows need to be deleted
		int hours = GenericPreference.getExpirationWorkflowHours();
		// not ever allow expired removal, only when set in the settings
		if (hours == 0) {
			return expiredDeleted;
		}
		// Current time, shifted by the default time zone offset
		Date now = new Date();

		TimeZone tz = TimeZone.getDefault();
		// Adding the default zone offset and reading the result through a GMT calendar compares
		// times as local wall-clock values. Example: at UTC+2, 10:00 UTC becomes 12:00.
		now = new Date(now.getTime() + tz.getOffset(now.getTime()));

		Calendar mCalendar = GregorianCalendar.getInstance();
		mCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		mCalendar.setTimeInMillis(now.getTime());
		List<Assignment> assignments = getAllAssignments();
		for (Assignment assignment : assignments) {
			try {
				AssignmentUi assignmentUi = new AssignmentUi(assignment,
						MacroId.Type.FORWARD);
				// Don't process assignments without a time stamp to compare
				if (assignmentUi.hasTimeField()
						&& !assignmentUi.hasTimeFieldData()) {
					continue;
				}
				long assignmentTimestamp;
				if (assignmentUi.hasTimeField()
						&& assignmentUi.hasTimeFieldData()) {
					assignmentTimestamp = assignmentUi.getTimeAsLong();
				} else {
					assignmentTimestamp = DateUtils
							.convertUtpTimeToUnixTimestamp(assignmentUi
									.getUpdatedTime());
				}

				// When the timestamp can't be computed, do nothing
				if (assignmentTimestamp > 0) {
					Calendar assignmentCalendar = GregorianCalendar
							.getInstance();
					assignmentCalendar.setTimeZone(TimeZone
							.getTimeZone("GMT"));
					assignmentCalendar.setTimeInMillis(assignmentTimestamp);
					// Expired means the timestamp plus the configured hours is before now.
					// Example: with 24 hours, a timestamp of 08:00 has expired by 09:00 the next
					// day.
					assignmentCalendar.add(Calendar.HOUR, hours);
					if (assignmentCalendar.before(mCalendar)) {
						final long id = assignment.getId();
						Log.d(TAG, "Need to delete this assignment, expired: " + id);
						expiredDeleted++;
						
						// Each expired id is deleted, and its observers notified, later on the
						// handler thread.
						mHandler.post(new Runnable() {							
							@Override
							public void run() {
								mWorkflowDataLayer.deleteWorkflowInDataBase(id);
								notifyObservers(id);								
							}
						});
					}
				}
			} catch (ProtocolParseException e) {
				Log.e(TAG, "Exception parsing macro data for assignment "
						+ assignment.getId(), e);
			}
		}
		return expiredDeleted;
	}

	/**
	 * Resets the updated count used by the next notification; the list is emptied only here.
	 */
	public void clearTrackedUpdatedWorkflows() {
		synchronized (mUpdatedWorkflows) {
			mUpdatedWorkflows.clear();
		}
	}
}
