/*
 * Writes either the serial number or the IP address of a printer passed in the launching intent
 * onto an NFC tag as one NDEF text record. onCreate shows the printer's name, serial number and IP
 * address, checks the serial radio button and seeds mTagPayload with the serial number. The radio
 * buttons' onClick then replaces mTagPayload with the chosen field. Reader mode is held between
 * onResume and onPause. Each tag delivered to onTagDiscovered on a non-UI thread receives the
 * current mTagPayload, with all UI feedback posted through runOnUiThread.
 */
package com.epson.pocketdocument.activities;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.R;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.utilities.Tools;

import java.io.IOException;

/**
 * Activity for writing the serial number or IP address of the selected printer into an NFC Tag.
 */
public class NfcWriteViaListActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback, View.OnClickListener {

    /**
     * Read from the intent extra "EpsonPrinter" and dereferenced at once in onCreate, so the
     * launching intent must carry it.
     */
    private EpsonPrinter mSelectedPrinter;

    /**
     * Holds the serialNumber or ipAddress of mSelectedPrinter, whichever radio button was last
     * chosen; this is the text written to the next tag.
     */
    private String mTagPayload = "";
    private TextView mPrinterInfoTextView = null;
    /* IP radio button */
    private RadioButton mIpRadioButton = null;
    /* Serial number radio button */
    private RadioButton mSerialRadioButton = null;
    /* Currently selected payload type */
    private TagType mSelectedType = TagType.SERIAL;
    /* NFC Adapter instance */
    private NfcAdapter mNfcAdapter;

    /**
     * @brief Tipo de datos a guardar en el tag NFC
     */
    private enum TagType {
        /**
         * Records which printer field mTagPayload holds; onCreate and onClick set it together with
         * mTagPayload.
         */
        SERIAL,
        IP
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_write_via_list);

        mSelectedPrinter = getIntent().getParcelableExtra("EpsonPrinter");
        //　プリンター情報を表示
        mPrinterInfoTextView = findViewById(R.id.printer_info_textView);
        mPrinterInfoTextView.setText(mSelectedPrinter.name + "\n" + mSelectedPrinter.serialNumber + "\n" + mSelectedPrinter.ipAddress);
        // IPアドレス選択ボタン
        mIpRadioButton = findViewById(R.id.radioButton_ip);
        mIpRadioButton.setOnClickListener(this);
        // シリアルナンバー選択ボタン
        mSerialRadioButton = findViewById(R.id.radioButton_serial);
        mSerialRadioButton.setOnClickListener(this);
        // シリアルナンバー選択状態
        RadioButton serialRadioButton = findViewById(R.id.radioButton_serial);
        // setChecked does not fire the click listener, so the matching type and payload are
        // assigned directly below instead of through onClick.
        serialRadioButton.setChecked(true);

        mSelectedType = TagType.SERIAL;
        mTagPayload = mSelectedPrinter.serialNumber;
        // NFC Adapterインスタンスを取得
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // NFCが使用可能か確認
        if (mNfcAdapter == null) {
            Toast.makeText(this, "NO NFC Capabilities", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // NFCアダプタの有効化
        if (mNfcAdapter != null) {
            Bundle options = new Bundle();
            // Polls tag presence every 250 ms while a tag is held in reader mode.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

            // Enable ReaderMode for all types of card and disable platform sounds
            mNfcAdapter.enableReaderMode(this,
                    this,
                    NfcAdapter.FLAG_READER_NFC_A |
                            NfcAdapter.FLAG_READER_NFC_B |
                            NfcAdapter.FLAG_READER_NFC_F |
                            NfcAdapter.FLAG_READER_NFC_V |
                            NfcAdapter.FLAG_READER_NFC_BARCODE |
                            NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    options);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reader mode is valid only while resumed, so it is released here and requested again in
        // onResume.
        if (mNfcAdapter != null) mNfcAdapter.disableReaderMode(this);
    }

    /*
     * @brief Comprobación del contenido del tag
     */
    public boolean checkTagPayload() {
        String str = mTagPayload;

        // IPアドレスまたはシリアルナンバーかどうかをチェック
        if (Tools.isValidAddress(str)) {
            mTagPayload = str;
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // The payload is read when the tag arrives, so the radio selection at that moment decides
        // which printer field is written.
        if (!checkTagPayload()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.nfc_invalid_format, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Ndef.get returns null for tags without NDEF support; those tags are ignored with no
        // message.
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            // A single "en" text record replaces any NDEF content the tag held before.
            NdefRecord record = NdefRecord.createTextRecord("en", mTagPayload);
            NdefMessage message = new NdefMessage(record);
            try {
                // connect must precede writeNdefMessage; both block on tag I/O, which is
                // acceptable because this callback is off the UI thread.
                ndef.connect();
                ndef.writeNdefMessage(message);
                runOnUiThread(() -> {
                    Tools.vibeAndRing();
                    Toast.makeText(getApplicationContext(), R.string.nfc_write_success_message, Toast.LENGTH_SHORT).show();
                });
            } catch (FormatException e) {
                // NDEFのフォーマットが正しくない場合の処理
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.nfc_write_failed_message, Toast.LENGTH_SHORT).show());
            } catch (TagLostException e) {
                // タグが離れた場合の処理
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.nfc_write_failed_message, Toast.LENGTH_SHORT).show());
            } catch (IOException e) {
                // 書き込み不能タグに対する処理
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.nfc_write_failed_message, Toast.LENGTH_SHORT).show());
            } finally {
                // close runs in finally so the tag connection is released after success and after
                // every caught failure alike.
                try {
                    ndef.close();
                } catch (IOException e) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.nfc_write_failed_message, Toast.LENGTH_SHORT).show());
                }
            }
        }
    }

    /**
     * @brief Selección de tipo de contenido
     */
    @Override
    public void onClick(View view) {
        // Dispatches on view id, so only the two radio buttons registered in onCreate change the
        // payload; any other view leaves type and payload unchanged.
        switch (view.getId()) {
            case R.id.radioButton_ip:
                mSelectedType = TagType.IP;
                mTagPayload = mSelectedPrinter.ipAddress;
                break;
            case R.id.radioButton_serial:
                mSelectedType = TagType.SERIAL;
                mTagPayload = mSelectedPrinter.serialNumber;
                break;
        }

    }
}
