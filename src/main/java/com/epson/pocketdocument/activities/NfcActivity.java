/*
 * First page for writing an NFC tag. One button opens a form for typing an address. The other
 * opens a printer-search dialog, and the printer chosen there is passed on to the list-based
 * writing screen. Any running search is stopped when the activity stops.
 */
package com.epson.pocketdocument.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.R;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.SearchingPrinterDialogBuilder;

/**
 * The selection page of writing NFC tags: a typed address, or a printer found by search
 */
public class NfcActivity extends AppCompatActivity {

    /** Kept so that onStop can stop a search that is still running. */
    private SearchingPrinterDialogBuilder mSearchingPrinterDialogBuilder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);

        findViewById(R.id.activity_nfc_goto_form_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the form with no extras; the address is typed in there.
                startActivity(new Intent(NfcActivity.this, NfcWriteFormActivity.class));
            }
        });

        findViewById(R.id.activity_nfc_goto_search_printer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog and replaces this field, so onStop stops only the
                // newest search.
                mSearchingPrinterDialogBuilder = new SearchingPrinterDialogBuilder(NfcActivity.this, R.style.DialogTheme);
                mSearchingPrinterDialogBuilder.setOnPrinterSelectedListener(new SearchingPrinterDialogBuilder.OnPrinterSelectedListener() {
                    @Override
                    public void onPrinterSelected(EpsonPrinter epsonPrinter) {
                        // The printer travels as an Intent extra, so EpsonPrinter has to be
                        // Parcelable or Serializable for this call to compile.
                        Intent intent = new Intent(NfcActivity.this, NfcWriteViaListActivity.class);
                        // The key must match the one NfcWriteViaListActivity reads.
                        intent.putExtra("EpsonPrinter", epsonPrinter);
                        startActivity(intent);
                    }
                });
                mSearchingPrinterDialogBuilder.show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The field stays null until the search button has been tapped at least once.
        if (mSearchingPrinterDialogBuilder != null) {
            mSearchingPrinterDialogBuilder.stopSearching();
        }
    }
}
