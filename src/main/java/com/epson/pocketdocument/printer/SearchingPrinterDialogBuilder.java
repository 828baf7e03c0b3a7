/*
 * Shows a dialog listing printers found on the network while a search runs, and reports the row
 * the user taps. show() stops any earlier searcher, clears the shared list and starts a new
 * searcher with this object as its found-listener. It builds the list dialog only if start()
 * succeeds, and otherwise shows an unavailable message. Each onPrinterFound call appends to
 * mPrinterList, which the adapter wraps directly, so notifyDataSetChanged redraws the rows.
 * Cancelling, dismissing or picking a row stops the search, and a pick reaches the listener on the
 * main thread about half a second later.
 */
package com.epson.pocketdocument.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.pocketdocument.R;
import com.epson.pocketdocument.constants.Dimens;

import java.util.ArrayList;
import java.util.List;

public class SearchingPrinterDialogBuilder implements NetworkPrinterSearcher.OnPrinterFoundListener {

    private Context mContext = null;
    private PrinterInfoAdapter mAdapter = null;
    /**
     * The adapter is built over this same list object, so adding or clearing here changes the rows
     * once the adapter is notified.
     */
    private ArrayList<EpsonPrinter> mPrinterList = new ArrayList<>();
    private String mDialogTitle = "";

    private OnPrinterSelectedListener mListener = null;

    private NetworkPrinterSearcher mNetworkPrinterSearcher = null;

    public interface OnPrinterSelectedListener {
        void onPrinterSelected(EpsonPrinter printer);
    }

    public SearchingPrinterDialogBuilder(Context context, int themeResId) {
        mContext = context;
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // adapter's resource.
        mAdapter = new PrinterInfoAdapter(mContext,0,mPrinterList);
        mDialogTitle = mContext.getString(R.string.printer_search);
    }

    public void setOnPrinterSelectedListener(OnPrinterSelectedListener listener) {
        mListener = listener;
    }

    public void setDialogTitle(String dialogTitle) {
        mDialogTitle = dialogTitle;
    }

    public void show() {
        if (mNetworkPrinterSearcher != null) {
            mNetworkPrinterSearcher.stop();
        }
        // Cleared before the new search so printers from a previous run do not stay listed.
        mPrinterList.clear();
        mAdapter.notifyDataSetChanged();

        mNetworkPrinterSearcher = new NetworkPrinterSearcher(mContext);
        mNetworkPrinterSearcher.setOnPrinterFoundListener(this);

        // The dialog is built only when the searcher reports it started; a false result leads to
        // the message dialog instead.
        if (mNetworkPrinterSearcher.start()) {
            ListView listView = new ListView(mContext, null, R.style.DialogTheme);
            listView.setDivider(mContext.getDrawable(R.drawable.divider));
            listView.setBackgroundColor(Color.WHITE);
            listView.setAdapter(mAdapter);

            AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                    .setTitle(mDialogTitle)
                    .setView(listView)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Stops the search when Cancel is pressed; the dismiss listener below
                            // also stops it for every other way the dialog closes.
                            mNetworkPrinterSearcher.stop();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            mNetworkPrinterSearcher.stop();
                        }
                    })
                    .create();
            // Shown before the resizing below, because the list view has layout params from its
            // parent only after the dialog has attached it.
            alertDialog.show();


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The tapped position indexes the adapter directly, since the list has no
                    // header rows.
                    final EpsonPrinter epsonPrinter = (EpsonPrinter) mAdapter.getItem(i);

                    if (mNetworkPrinterSearcher != null) {
                        mNetworkPrinterSearcher.stop();
                    }
                    alertDialog.dismiss();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The listener runs about 500 ms after the dialog is dismissed; an
                                // interrupted sleep is logged and delivery still happens.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Posting to the main looper makes the listener run on the UI thread,
                            // even though the delay runs on a background thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The listener is read at delivery time, so one replaced or
                                    // cleared during the delay decides what happens.
                                    if (mListener != null) {
                                        mListener.onPrinterSelected(epsonPrinter);
                                    }
                                }
                            });
                        }
                    })
                            .start();
                }
            });

            // Resize List View
            Window window = alertDialog.getWindow();
            Rect rect = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            int vw = rect.width();
            int vh = rect.height();

            ViewGroup.LayoutParams viewGroupLayoutParams = listView.getLayoutParams();
            // Height is the smaller of the visible width and half the visible height; for example,
            // a 1080x1920 frame gives min(1080, 960) = 960 pixels.
            viewGroupLayoutParams.height = Math.min(vw, vh / 2);
            ((ViewGroup.MarginLayoutParams) viewGroupLayoutParams)
                    .setMargins((int) Dimens.MARGIN_HUGE, (int) Dimens.MARGIN_DEFAULT,
                            (int) Dimens.MARGIN_HUGE, (int) Dimens.MARGIN_HUGE);
            listView.setLayoutParams(viewGroupLayoutParams);

        } else {
            // Shown when the searcher could not start; no list dialog is created and no selection
            // can follow.
            new AlertDialog.Builder(mContext, R.style.DialogTheme)
                    .setMessage(R.string.printer_searching_unavailable)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    public void onPrinterFound(EpsonPrinter epsonPrinter) {
        // Printers are listed in the order they are reported; nothing checks for one already
        // present, so a repeated report shows twice.
        mPrinterList.add(epsonPrinter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Needs show() to have run first, because mNetworkPrinterSearcher stays null until then.
     */
    public void stopSearching() {
        mNetworkPrinterSearcher.stop();
    }

    public class PrinterInfoAdapter extends ArrayAdapter<EpsonPrinter> {
        private LayoutInflater mLayoutInflater = null;
        public PrinterInfoAdapter(Context context, int resourceID, List<EpsonPrinter> list) {
            super(context,resourceID, list);
            mLayoutInflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            EpsonPrinter epsonPrinter = this.getItem(i);

            // A recycled row view is reused, and all three text fields are overwritten, so no
            // stale values remain from an earlier printer.
            if (view == null) {
                // Inflated without a parent, so the row layout's root layout parameters are not
                // applied from a parent view.
                view = mLayoutInflater.inflate(R.layout.list_view_item_printer_info, null);
            }

            TextView printerName = (TextView) view.findViewById(R.id.printer_name);
            printerName.setText(epsonPrinter.name);

            TextView serialNumber = (TextView) view.findViewById(R.id.serial_number);
            serialNumber.setText(epsonPrinter.serialNumber);

            TextView ip = (TextView) view.findViewById(R.id.ip_address);
            ip.setText(epsonPrinter.ipAddress);

            return view;
        }
    }
}
