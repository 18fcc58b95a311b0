/*
 * Lets the user draw a signature, clear it, and save it as this activity's result. onCreate forces
 * landscape through a bundle flag and finds the SignatureView. clearSignature and saveSignature
 * both act on that view.
 */
package eu.lanmetix.dta.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.filesystem.AppFileSystem;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.views.SignatureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class CaptureSignatureActivity extends UpBugFixAppCompatActivity {

    private static final String TAG = "CaptureSignatureActivity";
    private SignatureView mSignatureView;

    @Override
    public void onCreate(Bundle bundle) {
        // A fresh bundle is made when there is no saved state, so the landscape flag reaches
        // super.onCreate on every start.
        if(bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("extraForceLandscape", true);
        super.onCreate(bundle);
        setContentView(R.layout.activity_capture_signature);
        mSignatureView = findViewById(R.id.signature_view);
    }

    public void clearSignature(View view) {
        mSignatureView.clear();
    }

    /**
     * Saves the signature as a PNG in the internal Attachments folder and returns its file Uri as
     * the result's data. An empty signature only shows a dialog and keeps the screen open.
     */
    public void saveSignature(View view) {
        if (mSignatureView.isEmpty()) {
            DTANotificationManager.getInstance().showDialogWithButtons(
                    DTANotificationManager.getInstance().getWorkflowNotificationManager().getEmptySignatureDialog(this));
            return;
        }
        // A random UUID name gives each save its own file, so an earlier signature is never
        // overwritten.
        File file = new File(AppFileSystem.getInternalDirectory("Attachments") +
                File.separator + UUID.randomUUID() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            mSignatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Error saving signature to " + file, e);
            DTANotificationManager.getInstance().showLongToast(this, R.string.error_capturing_signature);
            // Returning before setResult keeps the screen open so the user can try saving again.
            return;
        }
        Intent result = new Intent();
        result.setData(Uri.fromFile(file));
        setResult(RESULT_OK, result);
        finish();
    }
}
