/*
 * Shows a fixed full-screen message layout with the action bar hidden, and has no controls or
 * logic of its own.
 */
package com.epson.pocketdocument.activities.campaign;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.R;

public class CampaignIncorrectAccountTypeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_campaign_incorrect_account_type);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) actionBar.hide();
    }
}
