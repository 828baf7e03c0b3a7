/*
 * Maps driver error codes to a pair of string resource ids for showing them to the user. Printer
 * errors use small positive codes, while the negative communication and I/O codes all share one
 * message. Each call returns a new array with the message id first and the title id second.
 */
package com.epson.mobilephone.common.escpr;

import com.epson.pocketdocument.R;

/**
 * Printer error codes reported by the driver, and the strings shown for them
 */
public class MediaInfo {
    public static final int EPS_PRNERR_GENERAL = 1;
    public static final int EPS_PRNERR_PAPEROUT = 4;
    public static final int EPS_PRNERR_PAPERJAM = 5;
    public static final int EPS_PRNERR_INKOUT = 6;
    public static final int EPS_PRNERR_COVEROPEN = 7;
    public static final int EPS_PRNERR_BUSY = 100;
    public static final int EPS_ERR_COMM_ERROR = -1100;
    public static final int EPS_ERR_NOT_OPEN_IO = -1101;
    public static final int EPS_ERR_NOT_CLOSE_IO = -1102;
    public static final int EPS_ERR_2ND_OPEN_IO = -1103;

    /**
     * The lookup is stateless, and every known code gets a new two-element array.
     */
    public static class ErrorTable {
        /**
         * @param code error code from the driver
         * @return {message, title} string resource ids, or null for a code not in the table
         */
        public static Integer[] getStringId(int code) {
            // For example, code 5 gives {PAPERJAM_MSG, PAPERJAM_TITLE}.
            switch (code) {
            case EPS_PRNERR_GENERAL:
                return new Integer[]{R.string.EPS_PRNERR_GENERAL_MSG, R.string.EPS_PRNERR_GENERAL_TITLE};
            case EPS_PRNERR_PAPEROUT:
                return new Integer[]{R.string.EPS_PRNERR_PAPEROUT_MSG, R.string.EPS_PRNERR_PAPEROUT_TITLE};
            case EPS_PRNERR_PAPERJAM:
                return new Integer[]{R.string.EPS_PRNERR_PAPERJAM_MSG, R.string.EPS_PRNERR_PAPERJAM_TITLE};
            case EPS_PRNERR_INKOUT:
                return new Integer[]{R.string.EPS_PRNERR_INKOUT_MSG, R.string.EPS_PRNERR_INKOUT_TITLE};
            case EPS_PRNERR_COVEROPEN:
                return new Integer[]{R.string.EPS_PRNERR_COVEROPEN_MSG, R.string.EPS_PRNERR_COVEROPEN_TITLE};
            case EPS_PRNERR_BUSY:
                return new Integer[]{R.string.EPS_PRNERR_BUSY_MSG, R.string.EPS_PRNERR_BUSY_TITLE};
            // The four negative codes, -1100 to -1103, fall through to the same communication
            // message and title.
            case EPS_ERR_COMM_ERROR:
            case EPS_ERR_NOT_OPEN_IO:
            case EPS_ERR_NOT_CLOSE_IO:
            case EPS_ERR_2ND_OPEN_IO:
                return new Integer[]{R.string.EPS_PRNERR_COMM_MSG, R.string.EPS_PRNERR_COMM_TITLE};
            }
            // Any other code, such as 0, 2 or 3, gets null, so callers must check the result
            // before indexing it.
            return null;
        }
    }
}
