package com.epson.mobilephone.common.escpr;

/**
 * Receives the result of {@link EscprLib#get_epsISubsUpdateStatus(epsISubsUpdateStatusCallback)}
 */
public interface epsISubsUpdateStatusCallback {
    /**
     * @param result result code of the update
     * @param status update result from the driver
     */
    void onUpdateStatus(int result, int status);
}
