/*
 * Scans a QR code with the ZXing IntentIntegrator and shows the decoded text. A button press first
 * checks the camera permission. If it is granted the scan starts at once; otherwise the permission
 * is requested, and onRequestPermissionsResult starts the scan only when every result is granted.
 * The scanner's answer returns through onActivityResult, where
 * IntentIntegrator.parseActivityResult extracts the text, which is placed in the result view with
 * a toast.
 */
package com.epson.pocketdocument.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.R;
import com.epson.pocketdocument.utilities.Tools;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * The page for scanning QR code from another device, and show the scanning result data
 */
public class QRCodeReadActivity extends AppCompatActivity {

    /**
     * The two codes differ so the scan result and the permission answer can be told apart.
     * REQUEST_CODE_PERMISSION_TAKE_PHOTO is the one matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_QRCODE_SCAN = 1;
    public static final int REQUEST_CODE_PERMISSION_TAKE_PHOTO = 2;
    private Button mButtonOpenCamera = null;
    private TextView mResultTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_read);

        mResultTextView = findViewById(R.id.readQRCodeResultPayload);

        mButtonOpenCamera = findViewById(R.id.activity_qrcode_do_read);
        mButtonOpenCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the grant already held the scan opens now; otherwise the scan waits for the
                // user's answer in onRequestPermissionsResult.
                if(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    readQrCode();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            REQUEST_CODE_PERMISSION_TAKE_PHOTO);
                }
            }
        });
    }

    /**
     * Use IntentIntegrator API to read QR code
     */
    private void readQrCode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false); // false to support landscape mode
        // The scanner's result comes back to onActivityResult under this code.
        integrator.setRequestCode(REQUEST_CODE_QRCODE_SCAN);
        integrator.setPrompt(getString(R.string.qrcode_read_prompt_message));
        integrator.initiateScan();
    }

    /**
     * See if the user approved camera permission
     * @param requestCode from request (camera)
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_TAKE_PHOTO:
                // Starts false on an empty array, so a request that returns no results counts as
                // denied. It turns false if any entry is denied. With the single camera entry
                // granted, length 1 gives true and the scan opens.
                boolean cameraPermission = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        cameraPermission = false;
                    }
                }
                if (cameraPermission) {
                    readQrCode();
                } else {
                    // Shows a notice that cannot be cancelled and has only an OK button. No scan
                    // starts, and the user must press the button again to be asked anew.
                    new AlertDialog.Builder(this, R.style.DialogTheme)
                            .setMessage(R.string.qrcode_permissions_required_to_read_qr)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                break;
            default:
                break;
        }
    }


    /**
     * When the QR reader is over, get the result data of the QR code
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode and data are passed, so requestCode is not checked here, and any
        // returning result is parsed.
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);

        if(result != null) {
            // Null contents leave the previous text shown and give no feedback.
            if(result.getContents() != null) {
                // Show result and vibe if successful
                String resultContent = result.getContents();
                // The vibration, the text update and the toast run together in one UI-thread task,
                // so the user gets them at the same moment.
                runOnUiThread(() -> {
                    // Feedback should be synchronized with the QR data shown to user
                    Tools.vibeAndRing();
                    mResultTextView.setText(resultContent);
                    Toast.makeText(getApplicationContext(),
                            R.string.qrcode_read_success_message,
                            Toast.LENGTH_SHORT).show();
                });
            }
        }
    }
}
