/*
 * Robolectric tests that drive the app's reply form from the main screen through the reply
 * selector. They attach camera and gallery photos, a signature and a scanned document, then check
 * that the copies kept in the internal "Attachments" folder reach the upload server under
 * `TestApp.UPLOADS` once the reply is sent and communication runs. No other app really starts, so
 * each helper answers the form's `startActivityForResult` request itself with `receiveResult` and
 * then idles the main looper so the form's callback runs. The static `PICTURES` map is shared
 * between `pickFromGallery`, which fills it, and `MediaStoreStandIn`, which reads it. Other tests
 * cover the five-photo limit, the single non-empty signature, a photo the camera never wrote and
 * the upload retry timing.
 */
package eu.lanmetix.dta;

import static eu.lanmetix.dta.MtBlocks.OPTIONAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants.ApplicationId;
import eu.lanmetix.dta.activities.AttachDocumentActivity;
import eu.lanmetix.dta.activities.CaptureSignatureActivity;
import eu.lanmetix.dta.activities.WorkflowReplyActivity;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.mobile.WorkflowReplySelectorMobileActivity;
import eu.lanmetix.dta.filesystem.AppFileSystem;
import eu.lanmetix.dta.fragments.ImagePreviewDialogFragment;
import standin.FileUploadServer;

/** Photos, a signature and a scanned document attached to a reply, and their upload. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * Reply id given to `MtBlocks.reply` in `openReplyForm`'s configuration, so the field and text
     * definitions describe the same reply.
     */
    private static final int LOADED = 6;
    /**
     * Prefix of every name the tests expect on the upload server: `PHONE + "_" + md5` followed by
     * the extension for data, or `.json` for metadata.
     */
    private static final String PHONE = "34600000000";

    /**
     * `ReflectionHelpers` reads the field by its name, so this setup depends on `FileProvider`'s
     * private static field being called `sCache`.
     */
    @Before
    public void setUp() {
        // FileProvider keeps the roots it read once per process; each test has its own files folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the communication that `startCommunication` or `activate` set going, so it does
        // not run on into the next test's app.
        TestApp.stopCommunication();
    }

    /**
     * From the app's start behind the check (phone): a reply that can be sent unsolicited, with a
     * text and a numeric field (ids 1 and 2), is opened from the assignments' unsolicited-reply
     * button and its selector.
     */
    static WorkflowReplyActivity openReplyForm() {
        // `openMain` hands back an activity controller, and `get()` yields the started activity.
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        // The reply's field definition holds a text field with id 1 and a numeric field with id 2,
        // and its texts carry tab and carriage-return separated labels. The first test later
        // relies on field 1 appearing in the form as the `EditText` with view id 1.
        TestApp.storeMt(ApplicationId.CONFIGURATION, MtBlocks.concat(
                MtBlocks.fieldDefinition(MtBlocks.reply(LOADED), 1, new byte[] {1, 0, 0, 0, 0, 1},
                        MtBlocks.textField(1, OPTIONAL, 0, 20), MtBlocks.numericField(2, OPTIONAL, 0, 999, 0)),
                MtBlocks.textDefinition(MtBlocks.reply(LOADED), 1, 1, "Loaded", "Seal\t\rPallets\t\r", "",
                        new int[] {1, 6, 20, 1}, new int[] {2, 9, 3, 2})));
        AssignmentsTest.phoneAssignments(main);
        View unsolicited = main.findViewById(R.id.unsolicited_reply);
        // The unsolicited-reply button becomes visible only after the assignments are shown, so it
        // is awaited rather than clicked at once.
        TestApp.await("the unsolicited reply offered", unsolicited::isShown);
        click(unsolicited);
        WorkflowReplySelectorMobileActivity selector = AssignmentsTest.startedActivity(WorkflowReplySelectorMobileActivity.class);
        // Tapping row 0 picks the first reply the selector lists, which is the one configured
        // above.
        AssignmentsTest.tap(selector.findViewById(R.id.recycler_view_workflow_replies), 0);
        WorkflowReplyActivity form = AssignmentsTest.startedActivity(WorkflowReplyActivity.class);
        // Robolectric also keeps the starts so far among those for a result, where the form's go
        while (shadowOf(form).getNextStartedActivityForResult() != null) {
        }
        return form;
    }

    /**
     * Idling after the click runs the work the click posted, such as dialogs, fragment
     * transactions and started activities, before the caller asserts anything.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a 1600×1200 JPEG of one colour at quality 90 into the stream, which the caller opens
     * and closes. Camera photos are blue and gallery photos green.
     */
    private static void picture(OutputStream out, int color) {
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    // the camera app takes a picture into the file it was given
    private static void takePhoto(WorkflowReplyActivity form) throws Exception {
        // The form passes the camera an `EXTRA_OUTPUT` uri, and the test writes the picture
        // through the content resolver to that uri.
        click(form.findViewById(R.id.attachment_picture_button));
        ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        // This holds only because `openReplyForm` drained the earlier starts, so the next request
        // is the capture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        try (OutputStream out = form.getContentResolver().openOutputStream(
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(out, Color.BLUE);
        }
        // Result data is null, as with a camera that wrote to `EXTRA_OUTPUT`, so the form must
        // find the picture at the uri it chose.
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's media store: the picture of each id, as the gallery's content uris name them. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates sees what `pickFromGallery` stored.
         * Entries map an id string to a file path and are never removed.
         */
        static final Map<String, String> PICTURES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // With an unknown id the cursor is returned with no rows.
            if (PICTURES.containsKey(selectionArgs[0])) {
                cursor.addRow(new Object[] {PICTURES.get(selectionArgs[0])});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // the gallery returns the media store's uri of a picture taken earlier
    private static void pickFromGallery(WorkflowReplyActivity form, int id) throws Exception {
        // For id 7 the file is `DCIM/IMG_7.jpg`, and the uri returned below is
        // `EXTERNAL_CONTENT_URI` with `/7` appended. The form resolves that uri through the
        // provider, which finds the path only if "7" is the first selection argument.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IMG_" + id + ".jpg");
        // The public DCIM folder may not exist yet in the test's storage.
        picture.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picture)) {
            picture(out, Color.GREEN);
        }
        MediaStoreStandIn.PICTURES.put(String.valueOf(id), picture.getPath());
        click(form.findViewById(R.id.attachment_from_gallery_button));
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery's answer carries the picture as the intent's data uri, not as a file.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first `TextView` whose whole text equals `text`, or null
     * when none does. It finds the Save button by its label, since no view id is used for it.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // the signature screen the form opened
    private static CaptureSignatureActivity signatureScreen(WorkflowReplyActivity form) {
        // Robolectric does not start the screen the form asked for, so it is built from that
        // request's intent, and `setup()` takes it through create, start and resume. If the form
        // started nothing, the null request makes this throw.
        return Robolectric.buildActivity(CaptureSignatureActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
    }

    // the driver signs on it
    private static CaptureSignatureActivity draw(CaptureSignatureActivity signature) {
        View pad = signature.findViewById(R.id.signature_view);
        long now = SystemClock.uptimeMillis();
        // One stroke: down at (10,10), a move to (60,40) 10 ms later and up at (90,20) after 20
        // ms, which leaves the pad with a drawn signature.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        return signature;
    }

    // and saves: a saved signature goes back to the form
    private static void save(WorkflowReplyActivity form, CaptureSignatureActivity signature) {
        click(withText(signature.getWindow().getDecorView(), signature.getString(R.string.save)));
        // Only an accepted signature finishes the screen. A refused one, such as an empty pad,
        // sends the form nothing, and the signature screen stays open for another try.
        if (signature.isFinishing()) {
            // `receiveResult` matches the screen's own intent against the form's pending request
            // to recover its request code.
            shadowOf(form).receiveResult(signature.getIntent(), shadowOf(signature).getResultCode(),
                    shadowOf(signature).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // a document the scanner app saved is chosen on the documents screen
    private static void attachDocument(WorkflowReplyActivity form) {
        click(form.findViewById(R.id.attachment_document_button));
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        AttachDocumentActivity documents = Robolectric.buildActivity(AttachDocumentActivity.class, request.intent).setup().get();
        // row 0 is the "today" header
        click(AssignmentsTest.row(documents.findViewById(R.id.recycler_view), 1));
        click(documents.findViewById(R.id.attach_button));
        // Attach finishes the documents screen, and its result code and intent are forwarded to
        // the form the way the system would.
        assertTrue(documents.isFinishing());
        shadowOf(form).receiveResult(request.intent, shadowOf(documents).getResultCode(), shadowOf(documents).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment preview(WorkflowReplyActivity form) {
        // Returns null when no dialog is showing, and throws `ClassCastException` if the tagged
        // fragment is not a `DialogFragment`.
        return (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // `BigInteger(1, …)` reads the digest as positive, and `%032x` keeps leading zeros, so a
        // digest starting with byte `0x0a` gives "0a…" rather than a 31-character name.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void photosSignatureAndDocumentAreAttachedAndUploadedOnceTheReplyIsAcknowledged() throws Exception {
        TestApp.standIns();
        // Makes the gallery uris from `pickFromGallery` resolve to `MediaStoreStandIn`.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Granted up front so the form's buttons go straight to the other apps without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the scanner app installed, the documents screen lists the PDF written below from
        // that app's documents folder.
        ScannerAppsTest.install("com.appxy.tinyscanner");
        File scanned = new File(Environment.getExternalStorageDirectory(), "MyTinyScan/Documents/Delivery note.pdf");
        scanned.getParentFile().mkdirs();
        Files.write(scanned.toPath(), "%PDF-1.4 delivery note".getBytes(StandardCharsets.US_ASCII));

        WorkflowReplyActivity form = openReplyForm();
        RecyclerView grid = form.findViewById(R.id.attachments_grid);
        takePhoto(form);
        pickFromGallery(form, 7);
        click(form.findViewById(R.id.attachment_signature_button));
        save(form, draw(signatureScreen(form)));
        attachDocument(form);
        // Four attachments: the camera photo, the gallery photo, the signature and the document,
        // in that order in the grid.
        TestApp.await("four attachments shown", () -> grid.getAdapter().getItemCount() == 4);

        // the gallery photo is previewed and removed (Robolectric has no PdfRenderer for a document's)
        click(AssignmentsTest.row(grid, 1));
        assertTrue(preview(form) instanceof ImagePreviewDialogFragment);
        click(preview(form).getDialog().findViewById(R.id.attachment_preview_delete));
        assertEquals(3, grid.getAdapter().getItemCount());

        // the files to upload (the compressed photo, the signature, the document's copy) go under
        // data/, their metadata under json/, named by the phone and the file's MD5
        TestApp.await("the copies made", () -> new File(AppFileSystem.getInternalDirectory("Attachments")).list().length == 3);
        Map<File, byte[]> data = new HashMap<>();
        Map<File, String> metadata = new HashMap<>();
        for (File file : new File(AppFileSystem.getInternalDirectory("Attachments")).listFiles()) {
            // For a copy `x.jpg` with MD5 `m`, the data goes to `data/34600000000_m.jpg` and the
            // metadata to `json/34600000000_m.json`, which must contain
            // `"Path":"data/34600000000_m.jpg"`.
            String remote = PHONE + "_" + md5(file);
            // The extension is taken from the last dot, so a copy without one would make
            // `substring(-1)` throw.
            String path = "data/" + remote + file.getName().substring(file.getName().lastIndexOf('.'));
            data.put(new File(TestApp.UPLOADS, path), Files.readAllBytes(file.toPath()));
            metadata.put(new File(TestApp.UPLOADS, "json/" + remote + ".json"), "\"Path\":\"" + path + "\"");
        }
        // Leftovers from earlier runs are removed, so files that appear later prove this upload.
        data.keySet().forEach(File::delete);
        metadata.keySet().forEach(File::delete);

        ((EditText) form.findViewById(1)).setText("SEAL-4711");
        click(form.findViewById(R.id.workflow_reply_send));
        TestApp.await("the reply sent", form::isFinishing);
        // Sending alone uploads nothing. The uploads wait for the server to acknowledge the reply,
        // which needs communication to run.
        assertTrue(data.keySet().stream().noneMatch(File::exists));
        // the reply reaches the server, which acknowledges it
        TestApp.startCommunication();
        TestApp.await("the uploads", () -> data.keySet().stream().allMatch(File::exists)
                && metadata.keySet().stream().allMatch(File::exists));
        for (Map.Entry<File, byte[]> upload : data.entrySet()) {
            // The uploaded bytes must equal the copies read before sending.
            assertArrayEquals(upload.getValue(), Files.readAllBytes(upload.getKey().toPath()));
        }
        for (Map.Entry<File, String> upload : metadata.entrySet()) {
            assertTrue(new String(Files.readAllBytes(upload.getKey().toPath()), StandardCharsets.UTF_8).contains(upload.getValue()));
        }
    }

    private static String latestDialogTitle() {
        // Title of the most recent alert dialog, which is how the refusals and the replace
        // question are told apart.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void fivePhotosAtMostAndOneSignatureThatIsNotEmpty() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WorkflowReplyActivity form = openReplyForm();
        RecyclerView grid = form.findViewById(R.id.attachments_grid);
        for (int i = 0; i < 5; i++) {
            takePhoto(form);
        }
        // Five photos reach the form's limit.
        TestApp.await("five photos shown", () -> grid.getAdapter().getItemCount() == 5);
        // a sixth is refused before the camera opens
        click(form.findViewById(R.id.attachment_picture_button));
        // Refused before any request is made, so nothing is waiting to start.
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        assertEquals(form.getString(R.string.too_many_images_title), latestDialogTitle());

        // an empty signature is refused, and the signature screen stays
        click(form.findViewById(R.id.attachment_signature_button));
        CaptureSignatureActivity signature = signatureScreen(form);
        // Saving an empty pad leaves the screen open and shows the signature error dialog.
        save(form, signature);
        assertFalse(signature.isFinishing());
        assertEquals(form.getString(R.string.signature_error_title), latestDialogTitle());
        // The same screen, now drawn on, is accepted. The grid then holds 6 items, the five photos
        // and the signature.
        save(form, draw(signature));
        assertEquals(6, grid.getAdapter().getItemCount());

        // a second one asks first, and replaces the first
        File first = new File(AppFileSystem.getInternalDirectory("Attachments")).listFiles((dir, name) -> name.endsWith(".png"))[0];
        click(form.findViewById(R.id.attachment_signature_button));
        assertEquals(form.getString(R.string.notification_title_signature_already_added), latestDialogTitle());
        // Confirming the question opens a new signature screen, which `signatureScreen` then
        // builds.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        save(form, draw(signatureScreen(form)));
        // The old copy is deleted and the count stays at 6, so the new signature replaced the old
        // one instead of being added.
        assertFalse(first.exists());
        assertEquals(6, grid.getAdapter().getItemCount());
    }

    @Test
    public void aPhotoTheCameraDidNotSaveIsDroppedWithAMessage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WorkflowReplyActivity form = openReplyForm();
        click(form.findViewById(R.id.attachment_picture_button));
        // `RESULT_OK` arrives although nothing was written at the output uri, so the form has no
        // picture to add.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        TestApp.await("the error shown", () -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) form.findViewById(R.id.attachments_grid)).getAdapter().getItemCount());
    }

    private static long uploadErrors() {
        // Counts the `FileSyncModule` log lines reporting a failed upload. Robolectric clears
        // `ShadowLog` between tests, so within one test the count only grows: 1, then 2.
        return ShadowLog.getLogsForTag("FileSyncModule").stream().filter(item -> item.msg.contains("finished with error")).count();
    }

    /** A file to upload and the names it gets on the server: its data, then its metadata. */
    private static File[] upload(String text) throws Exception {
        // The file name and content come from `text`, so callers pass text with `nanoTime` in it
        // to give each run its own MD5 and server names.
        File file = new File(DTAApplication.getInstance().getCacheDir(), text + ".txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        String remote = PHONE + "_" + md5(file);
        File data = new File(TestApp.UPLOADS, "data/" + remote + ".txt");
        File metadata = new File(TestApp.UPLOADS, "json/" + remote + ".json");
        // Server files left from an earlier run are deleted, so only this upload can create them.
        data.delete();
        metadata.delete();
        DTAApplication.getInstance().getFileSyncModule().putFileWithMetadata(file.getPath(), new HashMap<>(), true);
        // Index 0 is the local file, 1 its data name and 2 its metadata name on the server.
        return new File[] {file, data, metadata};
    }

    @Test
    public void aFailedUploadIsRetriedAfterThreeSecondsAndAFileGoneMeanwhileIsGivenUp() throws Exception {
        TestApp.standIns();
        TestApp.activate();
        FileUploadServer server = TestApp.uploadServer();

        // With the server down the first attempt fails. The `finally` block restarts it even if
        // the await times out.
        server.stop();
        File[] first;
        try {
            first = upload("first " + System.nanoTime());
            TestApp.await("the upload failed", () -> uploadErrors() == 1);
        } finally {
            server.start(TestApp.UPLOADS);
        }
        // 2900 ms after the failure the retry has not run yet, and the next 100 ms reaches the
        // 3-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(first[1].exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestApp.await("uploaded on the retry", () -> first[1].exists() && first[2].exists());
        // The local file is deleted once its upload succeeds.
        assertFalse(first[0].exists());

        server.stop();
        File[] gone;
        File[] last;
        try {
            gone = upload("gone " + System.nanoTime());
            last = upload("last " + System.nanoTime());
            // The error count only needs to reach 2, that is one more failure than before.
            TestApp.await("the upload failed", () -> uploadErrors() == 2);
        } finally {
            server.start(TestApp.UPLOADS);
        }
        // The first file's source is removed while it waits for the retry.
        gone[0].delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the 3-second retry the remaining file uploads, and the removed one never shows up
        // under either server name.
        TestApp.await("the next one uploaded", () -> last[1].exists() && last[2].exists());
        assertFalse(gone[1].exists());
        assertFalse(gone[2].exists());
    }
}
