/*
 * Prints a QR code for a printer chosen earlier. onCreate reads the printer from the
 * "EpsonPrinter" extra, shows its name, serial number and IP address, and starts with the serial
 * number as the payload. Both radio buttons route through this activity's onClick, which swaps the
 * payload between the printer's IP address and serial number. The print button passes the current
 * payload and printer to Tools.defineQRCodePrintJob and hands the job to PrintForegroundService.
 */
package com.epson.pocketdocument.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.R;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.PrintForegroundService;
import com.epson.pocketdocument.printer.PrintJob;
import com.epson.pocketdocument.utilities.Tools;

/**
 * The page that is chosen from printer list way in QR code making, and do the printing.
 */
public class QRCodePrintViaListActivity extends AppCompatActivity implements View.OnClickListener {

    private enum QRCodeType {
        SERIAL, IP
    }

    private EpsonPrinter mSelectedPrinter;
    private String mQRCodePayload = "";
    private QRCodeType mSelectedType = QRCodeType.SERIAL;

    private TextView mPrinterInfoTextView = null;
    private Button mButtonDoPrint = null;
    private RadioButton mIpRadioButton = null;
    private RadioButton mSerialRadioButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcode_print_via_list);
        // The lines below read this printer's fields directly, so the caller must always supply
        // this extra under the same key.
        mSelectedPrinter = getIntent().getParcelableExtra("EpsonPrinter");

        // Display the info of the single printer, that was selected from the searching dialog
        mPrinterInfoTextView = findViewById(R.id.qrcode_print_printer_info_textView);
        String printerInfo = mSelectedPrinter.name + "\n"
                + mSelectedPrinter.serialNumber + "\n"
                + mSelectedPrinter.ipAddress;
        mPrinterInfoTextView.setText(printerInfo);

        // Initial making archive is serial number way
        RadioButton serialRadioButton = findViewById(R.id.qrcodePrintRadioButton_serial);
        // Checked in code so the shown selection agrees with the starting payload, and a payload
        // exists before the user clicks anything.
        serialRadioButton.setChecked(true);
        mSelectedType = QRCodeType.SERIAL;
        mQRCodePayload = mSelectedPrinter.serialNumber;

        // Assign buttons events
        mIpRadioButton = findViewById(R.id.qrcodePrintRadioButton_ip);
        mIpRadioButton.setOnClickListener(this);
        mSerialRadioButton = findViewById(R.id.qrcodePrintRadioButton_serial);
        mSerialRadioButton.setOnClickListener(this);

        mButtonDoPrint = findViewById(R.id.activity_qrcode_print_via_list_do_print);
        mButtonDoPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the chosen field of the printer is null or empty, the press does nothing and
                // shows no message.
                if(mQRCodePayload == null || mQRCodePayload.isEmpty()) {
                    return;
                }

                PrintJob printJob = Tools.defineQRCodePrintJob(mSelectedPrinter, mQRCodePayload);
                // A null job from Tools.defineQRCodePrintJob also ends the press silently.
                if (printJob == null) {
                    return;
                }

                PrintForegroundService.print(QRCodePrintViaListActivity.this, printJob);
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

    /**
     * Check if the payload is valid
     * @return true
     */
    public boolean checkQRCodePayload() {
        Tools.isValidAddress(mQRCodePayload);
        return true;
    }

    /**
     * When user selected payload type, update the QR code payload content
     * @param v 单选按钮
     */
    @Override
    public void onClick(View v) {

        // Both radio buttons share this listener, and any other view id falls to default and
        // leaves the payload unchanged. For example, clicking IP after serial sets the payload to
        // the printer's ipAddress, which the next print press then uses.
        switch(v.getId()) {
            case R.id.qrcodePrintRadioButton_ip:
                mSelectedType = QRCodeType.IP;
                mQRCodePayload = mSelectedPrinter.ipAddress;
                break;
            case R.id.qrcodePrintRadioButton_serial:
                mSelectedType = QRCodeType.SERIAL;
                mQRCodePayload = mSelectedPrinter.serialNumber;
                break;
            default:
                break;
        }
    }
}
