package com.epson.pocketdocument.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.epson.flipview.FvActivity;
import com.epson.flipview.widgets.FvScene;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.license.ManhattanLicenseInfo;
import com.epson.pocketdocument.scenes.ImportScene;

import java.util.ArrayList;
import java.util.List;

/**
 * Imports PDFs opened in or shared from another app (VIEW, SEND, SEND_MULTIPLE), or a link shared
 * as text, on an ImportScene of its own. ImportScene then hands the new ids to MainActivity.
 */
public class ImportActivity extends FvActivity {
    public static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 1;

    private final List<Uri> mToBeImportedUriList = new ArrayList<>();
    private String mToBeImportedLink = "";
    private boolean mPermissionRequested = false;
    private boolean mPermissionRefused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is imported before the licence is agreed: MainActivity's normal start asks for it.
        if (!ManhattanLicenseInfo.isAgreedCurrentVersion(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        MySharedPreferences sharedPreferences = new MySharedPreferences(this);
        sharedPreferences.setLaunchCountImport(sharedPreferences.getLaunchCountImport() + 1);

        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() != null) mToBeImportedUriList.add(intent.getData());
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) mToBeImportedUriList.addAll(uris);
        } else if ("text/plain".equals(intent.getType())) {
            String link = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (link != null) mToBeImportedLink = link.trim();
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) mToBeImportedUriList.add(uri);
        }
        startScene(ImportScene.class, null);
    }

    /**
     * ImportScene asks for the read permission before importing file: Uris. A grant resumes its
     * import; a refusal ends the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE) return;
        mPermissionRequested = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FvScene scene = getFvSurfaceView().getCurrentScene();
            if (scene instanceof ImportScene) {
                ((ImportScene) scene).startImport();
            }
        } else {
            mPermissionRefused = true;
            finish();
        }
    }

    public boolean getPermissionRefused() {
        return mPermissionRefused;
    }

    public void setPermissionRequested(boolean permissionRequested) {
        mPermissionRequested = permissionRequested;
    }

    /** The shared link, "" when none (the name is what ImportScene calls). */
    public String getToBeImporteLink() {
        return mToBeImportedLink;
    }

    public List<Uri> getToBeImportedUriList() {
        return mToBeImportedUriList;
    }

    public boolean isActivityLaunchFromHistory() {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }
}
