package com.epson.pocketdocument.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.PrintForegroundService;
import com.epson.pocketdocument.printer.PrintJob;
import com.epson.pocketdocument.printer.SearchingPrinterDialogBuilder;
import com.epson.pocketdocument.utilities.Tools;

/**
 * The page that make QR codes by filling out some information on a form and do the printing
 */
public class QRCodePrintFormActivity extends AppCompatActivity {

    private boolean readyToPrint = false;
    /**
     * Set only by checkPayload after a valid input. The print listener reads it when a printer is
     * picked, so it holds the text accepted at the latest press.
     */
    private String qrcodePayload = "";
    private Button mButtonDoPrint = null;
    private SearchingPrinterDialogBuilder mSearchingPrinterDialogBuilder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_print_form);

        // Handle the starting printing button click
        mButtonDoPrint = findViewById(R.id.activity_qrcode_do_print);
        mButtonDoPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If input incorrect QR code payload, bring up the toast on the fly
                if(!checkPayload()) {
                    // Click handlers already run on the UI thread, so this Runnable runs at once.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    R.string.qrcode_print_invalid_format,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    // No search dialog opens until the input passes one of the two checks.
                    return;
                }

                // Show a dialog and search for a printer
                mSearchingPrinterDialogBuilder = new SearchingPrinterDialogBuilder(QRCodePrintFormActivity.this, R.style.DialogTheme);
                // In onPrinterSelected, define the PrintJob and do the printing
                mSearchingPrinterDialogBuilder.setOnPrinterSelectedListener(new SearchingPrinterDialogBuilder.OnPrinterSelectedListener() {
                    @Override
                    public void onPrinterSelected(EpsonPrinter epsonPrinter) {
                        PrintJob printJob = Tools.defineQRCodePrintJob(epsonPrinter, qrcodePayload);
                        // A null job means nothing is printed and no analytics event is logged,
                        // with no message shown.
                        if (printJob == null) {
                            return;
                        }

                        PrintForegroundService.print(QRCodePrintFormActivity.this, printJob);
                        // Logged only after the job has been handed to the service.
                        MyFirebaseAnalytics.logFunctionEvent("Print QR");
                    }
                });
                mSearchingPrinterDialogBuilder.setDialogTitle(getString(R.string.qrcode_print_by_search_dialog_title));
                mSearchingPrinterDialogBuilder.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /* Verify if the info user filled out is valid, to form up the QR code payload */
    public boolean checkPayload() {
        // Accept an IP address or a serial number
        EditText qrCodeEditText = findViewById(R.id.printQRCodeAddrIpInputForm);
        // The text is stored unchanged as the payload if either validator accepts it.
        String inputString = qrCodeEditText.getText().toString();
        if (Tools.isValidIpAddress(inputString) || Tools.isValidSerialNumber(inputString)) {
            qrcodePayload = inputString;
            readyToPrint = true;
        } else {
            // On failure qrcodePayload keeps its previous value; only the false return stops
            // printing.
            readyToPrint = false;
            return false;
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null until a valid print press has opened the dialog.
        if(mSearchingPrinterDialogBuilder != null) {
            mSearchingPrinterDialogBuilder.stopSearching();
        }
    }
}
