/*
 * Runs print jobs through a shared PrintQueue while an Android foreground service keeps a progress
 * notification on screen for as long as printing lasts. print() wires the queue's callbacks once,
 * hands the job to the queue, and starts the service if none is running. onStartCommand() creates
 * the notification channel, calls startForeground and publishes the instance in a static field.
 * All state is static: the current job, page counters, printer status, error text and the service
 * instance. Queue callbacks update that state, refresh the notification and forward events to the
 * app's listeners, and the static getters expose it to UI code. A one-permit semaphore guards the
 * service instance; the service is stopped on print end, on an uncontinuable error or when the
 * task is removed.
 */
package com.epson.pocketdocument.printer;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.epson.pocketdocument.R;

import java.util.concurrent.Semaphore;

/**
 * Never instantiated by app code; Android creates it from startForegroundService(), and everything
 * else goes through static members.
 */
public class PrintForegroundService extends Service {

    /**
     * The builder and the NotificationChannel made in onStartCommand() use the same ID, so
     * notifications built here land in that silent channel.
     */
    private static final String CHANNEL_ID = "EPSON_POCKET_DOCUMENT_CHANNEL";
    /**
     * One fixed ID is used, so startForeground() and every later notify() replace the same
     * notification instead of stacking new ones.
     */
    private static final int NOTIFICATION_ID_SERVICE = 1;

    /**
     * Built when the service is constructed, with the service as its context. Every callback
     * mutates and reuses it, so a setting such as the progress bar persists until a later call
     * overwrites it.
     */
    private final NotificationCompat.Builder mNotificationBuilder
            = new NotificationCompat.Builder(this, CHANNEL_ID);
    /**
     * Assigned in onStartCommand() before sForegroundService is set, so any callback that has
     * passed the non-null service check can use it.
     */
    private static NotificationManager sNotificationManager;

    /**
     * Created on the first print() call; its listeners are registered only at that time.
     */
    private static PrintQueue sPrintQueue;

    /**
     * One permit guards sForegroundService and its builder. A Semaphore rather than a lock is used
     * because print() acquires the permit and onStartCommand() releases it, in a different call.
     * Callbacks that arrive between those two calls wait until the instance exists.
     */
    private static Semaphore sForegroundServiceSemaphore = new Semaphore(1);
    /**
     * Non-null from onStartCommand() until print end, an uncontinuable error or task removal sets
     * it back to null.
     */
    private static PrintForegroundService sForegroundService = null;
    // True from startService() in print() until onStartCommand() runs
    private static volatile boolean sServiceStarting = false;

    // 현재 모니터 중인 프린터 상태
    public enum PrinterStatus {
        IDLE,
        PRINTING,
        CONTINUABLE_ERROR,
        UNCONTINUABLE_ERROR
    }
    /**
     * Set to PRINTING on job start and progress, to IDLE on job end and cancel, and to one of the
     * error values by the error callbacks. Print start does not reset it.
     */
    private static PrinterStatus sPrinterStatus = PrinterStatus.IDLE;
    /**
     * Reset to null on print start and set again by job start and progress events; while it is
     * null, the notification title is empty and the description is left unchanged.
     */
    private static PrintJob sPrintJob = null;      // 처리 중인 인쇄 작업

    // 처리 중인 인쇄 작업 정보
    private static int sCurrentPage = 0;           // 현재 출력한 페이지 수(0 base)
    /**
     * Updated only by progress events; the notification text reads the job's page list size
     * instead.
     */
    private static int sTotalPageCountOfJob = 0;   // 처리 중인 인쇄 작업의 총 페이지 수
    /**
     * Zero means the current job is the last one, which selects the short single-job notification
     * layout.
     */
    private static int sRemainingJobCount = 0;     // 이 인쇄 작업 이후 남은 작업 수

    // 현재까지 누적 페이지 정보
    private static int sCurrentPageOfAll = 0;      // 현재 출력한(전체 진행 페이지 수)
    /**
     * Together with sCurrentPageOfAll, gives the remaining page count and the progress bar
     * position.
     */
    private static int sTotalPageCountOfAll = 0;   // 남은 작업들의 총 페이지 수

    // 에러 정보
    private static String sCurrentErrorTitle = "";
    /**
     * Both error fields are cleared on cancel and when an error is solved, but not on print start.
     */
    private static String sCurrentErrorDescription = "";

    // 인쇄 작업 시작 리스너
    public interface OnPrintStartListener {
        void onPrintStart();
    }
    static private OnPrintStartListener sOnPrintStartListener = null;
    /**
     * Each setter keeps only one listener, so a new call replaces the old one. Passing null turns
     * the event off, because every call site checks for null first.
     */
    static public void setOnPrintStartListener(OnPrintStartListener listener) {
        sOnPrintStartListener = listener;
    }

    // 인쇄 작업 종료 리스너
    public interface OnPrintEndListener {
        void onPrintEnd();
    }
    static private OnPrintEndListener sOnPrintEndListener = null;
    static public void setOnPrintEndListener(OnPrintEndListener listener) {
        sOnPrintEndListener = listener;
    }

    // 개별 작업 시작 리스너
    public interface OnJobStartListener {
        /**
         * remainingJobCount counts the jobs after this one, so it is 0 for the last job.
         */
        void onJobStart(PrintJob job, int remainingJobCount);
    }
    static private OnJobStartListener sOnJobStartListener = null;
    static public void setOnJobStartListener(OnJobStartListener listener) {
        sOnJobStartListener = listener;
    }

    // 개별 작업 종료 리스너
    public interface OnJobEndListener {
        void onJobEnd(PrintJob job, int remainingJobCount);
    }
    static private OnJobEndListener sOnJobEndListener = null;
    static public void setOnJobEndListener(OnJobEndListener listener) {
        sOnJobEndListener = listener;
    }

    // 진행도 관련 리스너
    public interface OnProgressListener {
        /**
         * Pages are 0-based; the "OfAll" pair spans every queued job rather than only this one.
         */
        void onProgress(PrintJob job,
                        int currentPage, int totalPageCountOfJob, int remainingJobCount,
                        int currentPageOfAll, int totalPageCountOfAll);
    }
    static private OnProgressListener sOnProgressListener = null;
    static public void setOnProgressListener(OnProgressListener listener) {
        sOnProgressListener = listener;
    }

    // 현재 페이지의 진행도 관련 리스너
    public interface OnPageProgressListener {
        /**
         * The value arrives from PrintQueue unchanged; this class neither stores it nor uses it
         * for the notification.
         */
        void onPageProgress(float progress);
    }
    static private OnPageProgressListener sOnPageProgressListener = null;
    static public void setOnPageProgressListener(OnPageProgressListener listener) {
        sOnPageProgressListener = listener;
    }

    // 에러 리스너
    public interface OnErrorListener {
        /**
         * Continuable errors keep the service and notification; uncontinuable ones stop the
         * service; onErrorSolved restores the progress notification.
         */
        void onContinuableError(String title, String description);
        void onUncontinuableError(String title, String description);
        void onErrorSolved();
    }
    static private OnErrorListener sOnErrorListener = null;
    static public void setOnErrorListener(OnErrorListener listener) {
        sOnErrorListener = listener;
    }

    /**
     * Android requires the started service to call startForeground() soon after this, which
     * onStartCommand() does. The only caller is print(), which holds the permit at that point.
     */
    static public void startService(Context context) {
        Intent intent = new Intent(context, PrintForegroundService.class);
        context.startForegroundService(intent);
    }

    // 표준 인쇄 진행 상태 제목 생성, 표준 상태 제목 설정
    static private String createStandardNotificationTitle() {
        // An empty title is returned before any job has started.
        if (sPrintJob == null) {
            return "";
        }

        String title = "";
        // Reads strings through sForegroundService, so callers must already hold the permit and
        // have checked that the instance is non-null.
        title += sForegroundService.getString(R.string.foreground_service_printing_prefix);
        title += sPrintJob.getName();
        // With the job "Report" and 2 remaining, the title is the printing prefix, then "Report",
        // the remaining prefix, "2" and the remaining suffix; with 0 remaining, only the plain
        // suffix follows the name.
        if (sRemainingJobCount >= 1) {
            title += sForegroundService.getString(R.string.foreground_service_printing_remaining_prefix);
            title += String.valueOf(sRemainingJobCount);
            title += sForegroundService.getString(R.string.foreground_service_printing_remaining_suffix);
        }
        else {
            title += sForegroundService.getString(R.string.foreground_service_printing_suffix);
        }
        return title;
    }
    /**
     * Only called while the permit is held and the service is known to exist.
     */
    static private void setStandardNotificationTitle() {
        // 제목 설정
        sForegroundService.mNotificationBuilder.setContentTitle(createStandardNotificationTitle());
    }

    // 표준 인쇄 진행 상태 설명 설정
    static private void setStandardNotificationDescription() {
        // With no job, the previous BigTextStyle stays on the builder.
        if (sPrintJob == null) {
            return;
        }

        // 인쇄 작업 설명 작성

        String description = "";

        // "프린터:"
        description += sForegroundService.getString(R.string.foreground_service_printer);
        // The first line names the printer and its IP address in parentheses.
        description += sPrintJob.getPrinter().name + " (" + sPrintJob.getPrinter().ipAddress + ")";
        description += "\n";

        // A last or only job shows just its page line; otherwise the job name, job count and
        // remaining pages are added.
        if (sRemainingJobCount == 0) {
            // "페이지:" <현재 작업 페이지> "/" <현재 작업의 총 페이지 수> "페이지"
            description += sForegroundService.getString(R.string.foreground_service_printing_page_prefix);
            // sCurrentPage is 0-based, so index 2 of a 5-page job shows "3/5".
            description += (sCurrentPage + 1) + "/" + sPrintJob.getPageList().size();
            description += sForegroundService.getString(R.string.foreground_service_printing_page_suffix);
        }
        else {
            // <현재 작업명> ": "
            description += sPrintJob.getName() + ": ";

            // "페이지:" <현재 작업 페이지> "/" <현재 작업의 총 페이지 수> "페이지"
            description += sForegroundService.getString(R.string.foreground_service_printing_page_prefix);
            description += (sCurrentPage + 1) + "/" + sPrintJob.getPageList().size();
            description += sForegroundService.getString(R.string.foreground_service_printing_page_suffix);
            description += "\n";

            // "남은 작업:" <표시한 현재 작업을 포함해 남은 작업 수로 1부터 센 카운트> "건"
            description += sForegroundService.getString(R.string.foreground_service_job_count_prefix);
            // The remaining count excludes the current job, so 2 jobs still waiting display as 3.
            description += sRemainingJobCount + 1;
            description += sForegroundService.getString(R.string.foreground_service_job_count_suffix);

            // The remaining pages that follow are total minus done, for example 12 - 5 = 7.
            description += " ";

            // "남은 페이지:" <남은 페이지 수> "페이지"
            description += sForegroundService.getString(R.string.foreground_service_total_page_count_prefix);
            // 남은 페이지 수 = 전체 페이지 수 - 현재까지 진행한 페이지 수
            description += sTotalPageCountOfAll - sCurrentPageOfAll;
            description += sForegroundService.getString(R.string.foreground_service_total_page_count_suffix);
        }

        // 설명 문자열을 알림 설명에 설정
        sForegroundService.mNotificationBuilder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(description));
    }

    /**
     * Synchronized on the class, so concurrent print() calls run one at a time and the queue
     * listeners are wired only once.
     */
    static public synchronized void print(final Context context, PrintJob job) {
        // 인쇄 큐 초기화
        if (sPrintQueue == null) {
            sPrintQueue = PrintQueue.getInstance(context);
            // Clears the job and page counters for a new run, but leaves the printer status and
            // error text as they were.
            sPrintQueue.setOnPrintStartListener(new PrintQueue.OnPrintStartListener() {
                @Override
                public void onPrintStart() {
                    // 새 인쇄를 위해 진행 정보 초기화
                    sPrintJob = null;
                    sCurrentPage = 0;
                    sTotalPageCountOfJob = 0;
                    sRemainingJobCount = 0;
                    sCurrentPageOfAll = 0;
                    sTotalPageCountOfAll = 0;

                    if (sOnPrintStartListener != null) {
                        sOnPrintStartListener.onPrintStart();
                    }
                }
            });
            // Stops the service while holding the permit, then calls the app listener after
            // releasing it, so that listener can call print() without blocking on the semaphore.
            sPrintQueue.setOnPrintEndListener(new PrintQueue.OnPrintEndListener() {
                @Override
                public void onPrintEnd() {
                    // 공유 자원 획득
                    try {
                        sForegroundServiceSemaphore.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // If interrupted, this returns without stopping the service or notifying
                        // the app listener.
                        return;
                    }

                    // 포그라운드 서비스 종료
                    if (sForegroundService != null) {
                        sForegroundService.stopSelf();
                        sForegroundService = null;
                    }

                    // 자원 반납
                    sForegroundServiceSemaphore.release();

                    // 인쇄 종료 이벤트 처리
                    if (sOnPrintEndListener != null) {
                        sOnPrintEndListener.onPrintEnd();
                    }
                }
            });

            // Updates the job, status and notification only while a service exists. With no
            // service, none of these change and the job start listener is also skipped.
            sPrintQueue.setOnJobStartListener(new PrintQueue.OnJobStartListener() {
                @Override
                public void onJobStart(PrintJob job, int remainingJobCount) {
                    // 공유 자원 획득
                    try {
                        sForegroundServiceSemaphore.acquire();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // 서비스가 없으면 알림을 갱신하지 않고 리턴한다.
                    if (sForegroundService == null) {
                        sForegroundServiceSemaphore.release();
                        return;
                    }

                    // 인쇄 작업 정보 설정
                    sPrinterStatus = PrinterStatus.PRINTING;
                    sPrintJob = job;
                    sRemainingJobCount = remainingJobCount;

                    // 알림 텍스트 업데이트
                    setStandardNotificationTitle();
                    setStandardNotificationDescription();
                    sNotificationManager.notify(NOTIFICATION_ID_SERVICE,
                            sForegroundService.mNotificationBuilder.build());

                    // 작업 시작 리스너 실행
                    if (sOnJobStartListener != null) {
                        // The listener runs while the permit is held, so it must not call print()
                        // or anything else that acquires the semaphore, or it would wait forever.
                        sOnJobStartListener.onJobStart(job, remainingJobCount);
                    }

                    // 자원 반납
                    sForegroundServiceSemaphore.release();
                }
            });
            // Only the status and the app listener are touched; the notification keeps its last
            // text.
            sPrintQueue.setOnJobEndListener(new PrintQueue.OnJobEndListener() {
                @Override
                public void onJobEnd(PrintJob job, int remainingJobCount) {
                    sPrinterStatus = PrinterStatus.IDLE;
                    if (sOnJobEndListener != null) {
                        sOnJobEndListener.onJobEnd(job, remainingJobCount);
                    }
                }
            });
            // Cancel resets the status and clears the error text; no app listener is notified.
            sPrintQueue.setOnCancelListener(new PrintQueue.OnCancelListener() {
                @Override
                public void onCancel() {
                    sPrinterStatus = PrinterStatus.IDLE;
                    sCurrentErrorTitle = "";
                    sCurrentErrorDescription = "";
                }
            });
            // The counters are stored before taking the permit, so the getters reflect the
            // progress even when no service exists to show it.
            sPrintQueue.setOnProgressListener(new PrintQueue.OnProgressListener() {
                @Override
                public void onProgress(PrintJob job,
                                       int currentPage, int totalPageCountOfJob,
                                       int remainingJobCount,
                                       int currentPageOfAll, int totalPageCountOfAll) {
                    // 인쇄 진행 정보 설정
                    sPrinterStatus = PrinterStatus.PRINTING;
                    sPrintJob = job;
                    sCurrentPage = currentPage;
                    sTotalPageCountOfJob = totalPageCountOfJob;
                    sRemainingJobCount = remainingJobCount;

                    sCurrentPageOfAll = currentPageOfAll;
                    sTotalPageCountOfAll = totalPageCountOfAll;

                    // 공유 자원 획득
                    try {
                        sForegroundServiceSemaphore.acquire();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // 서비스가 없으면 알림을 갱신하지 않고 리턴한다.
                    if (sForegroundService == null) {
                        sForegroundServiceSemaphore.release();
                        return;
                    }

                    // 알림 텍스트 업데이트
                    setStandardNotificationTitle();
                    // After the text, the bar gets max 2 × total and value 2 × done + 1, which
                    // puts it at the middle of the current page: page index 2 of 5 gives 5/10 =
                    // 50%.
                    setStandardNotificationDescription();

                    // 진행도 상태바 업데이트
                    // (2 * 현재 페이지 수 + 1) / (2 * 전체 페이지 수)
                    sForegroundService.mNotificationBuilder.setProgress(
                            2 * sTotalPageCountOfAll, 2 * sCurrentPageOfAll + 1, false);

                    sNotificationManager.notify(NOTIFICATION_ID_SERVICE,
                            sForegroundService.mNotificationBuilder.build());

                    // 자원 반납
                    sForegroundServiceSemaphore.release();

                    // 진행 리스너 실행
                    if (sOnProgressListener != null) {
                        // Called after the permit is released, so this listener may call print().
                        sOnProgressListener.onProgress(
                                job,
                                currentPage, totalPageCountOfJob,
                                remainingJobCount,
                                currentPageOfAll, totalPageCountOfAll);
                    }
                }
            });
            // Forwarded straight through, with no semaphore and no notification update.
            sPrintQueue.setOnPageProgressListener(new PrintQueue.OnPageProgressListener() {
                @Override
                public void onPageProgress(float progress) {
                    if (sOnPageProgressListener != null) {
                        sOnPageProgressListener.onPageProgress(progress);
                    }
                }
            });
            // Keeps the service running and swaps the notification for the error text. The status
            // and error fields change only if a service exists.
            sPrintQueue.setOnErrorListener(new PrintQueue.OnErrorListener() {
                @Override
                public void onContinuableError(String title, String description) {
                    // 공유 자원 획득
                    try {
                        sForegroundServiceSemaphore.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // 서비스가 없으면 알림을 갱신하지 않고 리턴한다.
                    if (sForegroundService == null) {
                        sForegroundServiceSemaphore.release();
                        return;
                    }

                    sPrinterStatus = PrinterStatus.CONTINUABLE_ERROR;
                    sCurrentErrorTitle = title;
                    sCurrentErrorDescription = description;

                    // 알림 텍스트 업데이트(제목과 설명)
                    sForegroundService.mNotificationBuilder.setProgress(0, 0, true);
                    sForegroundService.mNotificationBuilder.setContentTitle(title);

                    String errorDescription = "";
                    errorDescription += sForegroundService.getString(R.string.foreground_service_printer);

                    // Before any job has started, the printer label stays without a name or
                    // address.
                    if (sPrintJob != null) {
                        errorDescription += sPrintJob.getPrinter().name;
                        errorDescription += " (" + sPrintJob.getPrinter().ipAddress + ")";
                    }
                    errorDescription += "\n\n";
                    errorDescription += description;
                    sForegroundService.mNotificationBuilder.setStyle(
                            new NotificationCompat.BigTextStyle().bigText(errorDescription));

                    sNotificationManager.notify(NOTIFICATION_ID_SERVICE,
                            sForegroundService.mNotificationBuilder.build());

                    // 자원 반납
                    sForegroundServiceSemaphore.release();

                    // 설정 에러 리스너 실행
                    if (sOnErrorListener != null) {
                        // Runs after the permit is released, so this listener may call print().
                        sOnErrorListener.onContinuableError(title, description);
                    }
                }

                @Override
                public void onUncontinuableError(String title, String description) {
                    // 대기하지 않고 자원 획득을 시도한다.
                    boolean acquired = sForegroundServiceSemaphore.tryAcquire();

                    sPrinterStatus = PrinterStatus.UNCONTINUABLE_ERROR;
                    sCurrentErrorTitle = title;
                    sCurrentErrorDescription = description;

                    // 포그라운드 서비스 종료
                    if (sForegroundService != null) {
                        sForegroundService.stopSelf();
                        sForegroundService = null;
                    }

                    // 자원 반납
                    if (acquired) {
                        // The permit is released only if this call took it, so the count never
                        // rises above one.
                        sForegroundServiceSemaphore.release();
                    }

                    // 설정 에러 리스너 실행
                    if (sOnErrorListener != null) {
                        sOnErrorListener.onUncontinuableError(title, description);
                    }
                }

                @Override
                public void onErrorSolved() {
                    // 공유 자원 획득
                    try {
                        sForegroundServiceSemaphore.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // 서비스가 없으면 알림을 갱신하지 않고 리턴한다.
                    if (sForegroundService == null) {
                        sForegroundServiceSemaphore.release();
                        return;
                    }

                    // The status stays CONTINUABLE_ERROR until the next job start or progress
                    // event sets PRINTING.
                    sPrinterStatus = PrinterStatus.CONTINUABLE_ERROR;  // 에러가 해결되었을 때는 일단 PrinterStatus.CONTINUABLE_ERROR로 돌아감
                    sCurrentErrorTitle = "";
                    sCurrentErrorDescription = "";

                    // 알림 텍스트 업데이트
                    setStandardNotificationTitle();
                    setStandardNotificationDescription();

                    // 진행도 상태바 업데이트
                    sForegroundService.mNotificationBuilder.setProgress(
                            sTotalPageCountOfAll, sCurrentPageOfAll, false);

                    // The bar set just above uses raw counts, for example 5 of 12, rather than the
                    // doubled scale of onProgress; the next progress event switches back to that
                    // scale.
                    sNotificationManager.notify(NOTIFICATION_ID_SERVICE,
                            sForegroundService.mNotificationBuilder.build());

                    // 설정 에러 리스너 실행
                    if (sOnErrorListener != null) {
                        // Runs with the permit held, so it must not call print() or anything else
                        // that acquires the semaphore.
                        sOnErrorListener.onErrorSolved();
                    }

                    // 자원 반납
                    sForegroundServiceSemaphore.release();
                }
            });
        }

        // 인쇄 큐가 취소 작업 중일 때는 새로 시작하지 않는다.
        if (sPrintQueue.isOnCanceling()) {
            // 메인 스레드에서 취소 중 안내 다이얼로그를 표시한다.
            final Context context2 = context;
            // The job is dropped, not queued. The dialog is posted to the main looper because
            // print() may run on another thread, and the context must be able to host a dialog,
            // such as an Activity.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context2, R.style.DialogTheme);
                    builder.setMessage(R.string.foreground_service_on_canceling);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
            });
        }
        else {
            // 인쇄 시작
            sPrintQueue.print(job);

            // The service is already being started; onStartCommand() will release the permit.
            if (sServiceStarting) {
                // The pending start already holds the permit. Acquiring here would block, and on
                // the main thread it would keep onStartCommand() from ever running to release it.
                return;
            }

            try {
                // If interrupted, the job stays queued but no service is started.
                sForegroundServiceSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            // 포그라운드 서비스가 없으면 새로 시작한다.
            // (이 경우 자원은 onStartCommand()에서 반납된다)
            if (sForegroundService == null) {
                // The flag is set before startService() so that a second print() before
                // onStartCommand() returns early. The permit stays held until onStartCommand().
                sServiceStarting = true;
                PrintForegroundService.startService(context);
            }
            else {
                // A service already exists, so the permit is handed back at once.
                sForegroundServiceSemaphore.release();
            }
        }
    }

    /**
     * Runs on the main thread on every start. It rebuilds the channel and calls startForeground()
     * before publishing the instance, so waiting callbacks never see a service without its
     * notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 포그라운드 서비스를 위한 초기화

        // 알림 내용 설정
        mNotificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getApplicationContext().getString(R.string.foreground_service_preparing))
                .setProgress(0, 0, true);

        // 알림 매니저 획득
        sNotificationManager = getSystemService(NotificationManager.class);

        // 알림 채널 생성
        CharSequence channelName = getString(R.string.foreground_service_channel_name);
        String channelDescription = getString(R.string.foreground_service_channel_description);
        // Default importance with the sound removed below shows the notification in the status bar
        // without any sound.
        int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel
                = new NotificationChannel(CHANNEL_ID, channelName, channelImportance);
        channel.setDescription(channelDescription);
        channel.setSound(null, null);   // 소리 사용 안 함
        // Creating a channel with an ID that already exists does not create a second one, so
        // repeated starts are harmless.
        sNotificationManager.createNotificationChannel(channel);

        // A foreground service must provide a notification for the status bar, so that it’s shown
        // to users.
        startForeground(NOTIFICATION_ID_SERVICE,
                mNotificationBuilder.build());

        // 포그라운드 서비스가 시작되었음을 표시
        sForegroundService = this;
        // The instance is published and the flag cleared before the release, so a callback that
        // acquires the permit next sees the running service.
        sServiceStarting = false;

        // 자원 반납(print()에서 획득한 자원)
        sForegroundServiceSemaphore.release();

        // START_NOT_STICKY : 비정상 종료 후 복구 불요
        return START_NOT_STICKY;
    }

    /**
     * The service is only started, never bound, so no binder is offered.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * When the app's task is swiped away, the queue is cancelled first and the service is then
     * stopped under the permit.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);

        // 인쇄 취소
        if (sPrintQueue != null) {
            // The queue is cancelled even if the permit cannot be taken below.
            sPrintQueue.cancel();
        }

        // 공유 자원 획득
        try {
            sForegroundServiceSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        if (sForegroundService != null) {
            sForegroundService.stopSelf();
            sForegroundService = null;
        }

        // 자원 반납
        sForegroundServiceSemaphore.release();
    }

    /**
     * All getters read the static fields without locking and return whatever the last callback
     * stored.
     */
    public static PrinterStatus getPrinterStatus() {
        return  sPrinterStatus;
    }

    public static PrintJob getCurrentPrintJob() {
        return  sPrintJob;
    }

    /**
     * The value is 0-based; add 1 for display, as the notification does.
     */
    public static int getCurrentPage() {
        return sCurrentPage;
    }


    public static int getTotalPageCountOfJob() {
        return sTotalPageCountOfJob;
    }

    public static int getRemainingJobCount() {
        return sRemainingJobCount;
    }

    /**
     * Pages done across all jobs, the same value used for the progress bar and the remaining page
     * count.
     */
    public static int getCurrentPageOfAll() {
        return sCurrentPageOfAll;
    }

    public static int getTotalPageCountOfAll() {
        return sTotalPageCountOfAll;
    }

    /**
     * Empty after a cancel or a solved error; otherwise the title of the last reported error.
     */
    public static String getCurrentErrorTitle() {
        return  sCurrentErrorTitle;
    }

    public static String getCurrentErrorDescription() {
        return sCurrentErrorDescription;
    }
}
