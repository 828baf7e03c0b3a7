/*
 * Offers two ways into QR code making. One button opens the form page directly. The other opens a
 * printer search dialog, and once a printer is picked it starts the list-based page with that
 * printer passed under the "EpsonPrinter" extra. The dialog builder is kept in a field so onStop
 * can stop any search still running when the page leaves the screen.
 */
package com.epson.pocketdocument.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.R;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.SearchingPrinterDialogBuilder;

/**
 * The selection page of making and printing QR codes
 */
public class QRCodeActivity extends AppCompatActivity {

    private Button mButtonGotoForm = null;
    private Button mButtonGotoSearch = null;
    /**
     * Stays null until the search button is first pressed. Each press replaces it with a new
     * builder, so onStop only stops the most recent one.
     */
    private SearchingPrinterDialogBuilder mSearchingPrinterDialogBuilder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        // Handle of clicking the form-way making QR button to open the form page
        mButtonGotoForm = findViewById(R.id.activity_qrcode_goto_form_button);
        mButtonGotoForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QRCodeActivity.this, QRCodePrintFormActivity.class);
                startActivity(intent);
            }
        });

        // Handle the printer-list-way making QR button to open the searching printer dialog
        mButtonGotoSearch = findViewById(R.id.activity_qrcode_goto_search_printer);
        mButtonGotoSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the searching printer dialog
                mSearchingPrinterDialogBuilder = new SearchingPrinterDialogBuilder(QRCodeActivity.this, R.style.DialogTheme);
                // In onPrinterSelected, go to printer-list-way making QR page
                mSearchingPrinterDialogBuilder.setOnPrinterSelectedListener(new SearchingPrinterDialogBuilder.OnPrinterSelectedListener() {
                    @Override
                    public void onPrinterSelected(EpsonPrinter epsonPrinter) {
                        Intent intent = new Intent(QRCodeActivity.this, QRCodePrintViaListActivity.class);
                        // The key must match the one QRCodePrintViaListActivity reads with
                        // getParcelableExtra, or that page gets null.
                        intent.putExtra("EpsonPrinter", epsonPrinter);
                        startActivity(intent);
                    }
                });
                // The listener must be set before show so a selection made in the dialog reaches
                // it.
                mSearchingPrinterDialogBuilder.show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guards the case where the search button was never pressed, so no builder exists yet.
        if(mSearchingPrinterDialogBuilder != null) {
            mSearchingPrinterDialogBuilder.stopSearching();
        }
    }
}
