/*
 * Collects crash and exception reports, writes each one to a file in the report directory, and
 * uploads the stored files over HTTP from a background scheduler. Fatal reports (uncaught
 * exceptions, and native dump files found at startup) are written synchronously on the calling
 * thread. Non-fatal reports are built on a single-thread executor, which then triggers a send.
 * Each stored file holds a length, a content type and the multipart body. The upload loop picks
 * the next sendable file under the daily cap, posts it to the crash or exception URL by severity,
 * and reschedules itself with a delay that grows on server errors. initialize starts the startup
 * scan and sending, and awaitInitialization blocks until that scan is done.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;
import android.net.TrafficStats;

import app.util.LogUtils;
import app.util.Logger;
import common.Streams;
import logging.MultipartForm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class CrashReportSender {
    /**
     * Runs every upload attempt, so uploadReport, retryDelayMillis and throttleCount are only
     * touched from this one thread.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Guards pendingSend, so that scheduling and cancelling do not race.
     */
    private Object sendLock = new Object();
    /**
     * Builds and saves non-fatal reports one at a time, off the caller's thread.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Wait before the next upload when more reports remain. It starts at 10 s, is set to 60 s on
     * throttling, grows by 1.5x on other failures up to one hour, and resets to 10 s on success.
     */
    private long retryDelayMillis = 10000;
    /**
     * Consecutive throttled responses, capped at 3; a fatal report is dropped once it reaches 3.
     */
    private int throttleCount = 0;
    /**
     * Written by the init thread before initLatch is released, so awaitInitialization reads the
     * final value.
     */
    private boolean hasPendingReports = false;
    private final CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * Set once, under uncaughtLock, so only the first uncaught exception is reported.
     */
    private boolean uncaughtQueued = false;
    private Object uncaughtLock = new Object();
    private Object saveLock = new Object();
    private final CrashReportBuilder reportBuilder;
    private final File reportDir;
    private final boolean requireApproval;
    private final URL crashesUrl;
    private final URL exceptionsUrl;
    private final Application application;
    /**
     * Last scheduled upload task, used to merge immediate send requests and to cancel sending
     * before a fatal write.
     */
    private Future pendingSend;

    /**
     * Fails with NullPointerException if either upload URL is missing. The logged value is the
     * same tag that each upload thread sets for traffic stats.
     */
    public CrashReportSender(Application application, YCrashManagerConfig.FrozenConfig config, CrashReportBuilder reportBuilder) {
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.application = application;
        this.reportDir = config.reportDir;
        this.crashesUrl = config.crashesURL();
        this.exceptionsUrl = config.exceptionsURL();
        if (this.crashesUrl == null) {
            throw new NullPointerException("crashesURL is null");
        }
        if (this.exceptionsUrl == null) {
            throw new NullPointerException("exceptionsURL is null");
        }
        this.requireApproval = config.requireReportApproval;
        this.reportBuilder = reportBuilder;
        Logger.info("THREAD_STATS_TAG %x", Integer.valueOf(5849933));
    }

    /**
     * Turns one native dump file into a FATAL report if the daily cap allows it. The dump files
     * are deleted in every case, even when no report was built, so a dump is never processed
     * twice.
     */
    private void processStoredFile(File reportFile) {
        YCrashSeverity severity = YCrashSeverity.FATAL;
        // Passing null skips the redundancy callback, so only the daily limit applies here.
        if (canQueueReport(null, severity)) {
            MultipartForm report = this.reportBuilder.buildForNativeCrash(reportFile);
            if (report != null) {
                saveReport(report, severity);
            }
        }
        YCrashReportUtil.deleteReportFiles(reportFile);
    }

    /**
     * Fatal reports run on the caller's thread because the process is about to die and an executor
     * task might never run. Non-fatal reports go to uploadExecutor and schedule a send once they
     * are saved.
     */
    private void queueReport(final Throwable throwable, final YCrashSeverity severity, final Thread thread) {
        final boolean fatal = severity.isFatal();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (CrashReportSender.this.canQueueReport(throwable, severity)) {
                    MultipartForm report = CrashReportSender.this.reportBuilder.buildForException(throwable, severity, thread);
                    if (report != null) {
                        CrashReportSender.this.saveReport(report, severity);
                        // A fatal report is left on disk for the next start, when initialize
                        // schedules the send.
                        if (!fatal) {
                            CrashReportSender.this.scheduleSend();
                        }
                    }
                }
            }
        };
        if (fatal) {
            // Fatal reports are written synchronously before the process dies
            cancelScheduledSend();
            runnable.run();
        } else {
            this.uploadExecutor.submit(runnable);
        }
    }

    /**
     * Returns true if any dump file existed, even if none of them produced a report.
     */
    private boolean processStoredReports() {
        String[] dumpFiles = YCrashReportUtil.listDumpFiles(this.reportDir);
        for (String filename : dumpFiles) {
            processStoredFile(new File(this.reportDir, filename));
        }
        return dumpFiles.length > 0;
    }

    /**
     * The final name depends on severity, and uploadReport later reads the severity back from that
     * name to choose the URL and the daily counter.
     */
    private File renameReport(File tmpFile, YCrashSeverity severity) throws IOException {
        File okFile = new File(this.reportDir, YCrashReportUtil.createReportName(severity));
        if (tmpFile.renameTo(okFile)) {
            return okFile;
        }
        throw new IOException("Renaming " + tmpFile + " to " + okFile + " failed");
    }

    private void clearPreviousState() {
        YCrashReportUtil.markReportSentTime(this.application);
    }

    /**
     * The report is written to a temp file first and only renamed into place when complete, so the
     * send loop never sees a partly written report. On IOException the failure is logged and the
     * temp file is deleted; other throwables also delete it but are rethrown.
     */
    private boolean writeReport(MultipartForm report, YCrashSeverity severity) {
        if (report == null) {
            return false;
        }
        File tmpFile = null;
        try {
            try {
                tmpFile = writeReportFile(report);
                File okFile = renameReport(tmpFile, severity);
                Logger.info("Wrote %s (%s bytes)", okFile, Long.valueOf(okFile.length()));
                return true;
            } catch (IOException exception) {
                Logger.error(exception, "in YCrashReportSender.saveReport");
            }
        } catch (Throwable th) {
            if (tmpFile != null) {
                tmpFile.delete();
            }
            throw th;
        }
        // Reached only after an IOException. If the rename failed, tmpFile still names the
        // unrenamed temp file.
        if (tmpFile != null) {
            tmpFile.delete();
        }
        return false;
    }

    /**
     * The lock stops the fatal path (caller thread) and the non-fatal path (executor) from writing
     * and pruning at the same time. Pruning runs only after a successful write.
     */
    private void saveReport(MultipartForm report, YCrashSeverity severity) {
        synchronized (this.saveLock) {
            if (writeReport(report, severity)) {
                YCrashReportUtil.pruneReports(this.reportDir, 3, 2);
            }
        }
    }

    /**
     * File layout: an int content length, the content type written with writeUTF, then the body.
     * uploadReport and prettyPrintReport read the same two header fields in the same order.
     */
    private File writeReportFile(MultipartForm report) throws IOException {
        File f = YCrashReportUtil.createReportTempFile(this.reportDir);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(report.getContentLength());
            out.writeUTF(report.getContentType());
            report.writeBody(out);
        }
        // With approval required, a file that cannot be marked unapproved is an IOException, so
        // writeReport deletes it instead of leaving it in a state that might be sent. Without
        // approval, the result of marking it approved is ignored.
        if (this.requireApproval) {
            if (!YCrashReportUtil.setReportApproved(f, false)) {
                throw new IOException("Setting " + f + " to not approved failed");
            }
        } else {
            YCrashReportUtil.setReportApproved(f, true);
        }
        return f;
    }

    private long getSendDelay() {
        return YCrashReportUtil.getMillisUntilNextReport(this.application, this.retryDelayMillis);
    }

    /**
     * Reads the header, posts the rest of the file, and decides from the status code whether to
     * keep, delete or retry the report. A missing file is skipped silently.
     */
    private void uploadReport(String filename) {
        Logger.info("Uploading %s", filename);
        FileInputStream in = null;
        try {
            in = openReport(filename);
            if (in == null) {
                return;
            }
            DataInputStream dis = new DataInputStream(in);
            try {
                // This is the content length written by writeReportFile, and postReport uses it as
                // the fixed streaming length.
                int formatVersion = dis.readInt();
                // This is the content type written by writeReportFile.
                String headerName = dis.readUTF();
                boolean isFatal = YCrashReportUtil.reportSeverity(filename) == YCrashSeverity.FATAL;
                URL reportUrl = isFatal ? this.crashesUrl : this.exceptionsUrl;
                Logger.debug("ReportURL is %s", reportUrl);
                Response response = postReport(reportUrl, formatVersion, headerName, dis);
                Logger.info("Upload %s code=%s response=%s", filename, Integer.valueOf(response.statusCode), response.body);
                // Checked before the 4xx branch because 429 is itself a client error. Example for
                // a fatal report: the first 429 sets the count to 1 and the second to 2, and the
                // file is kept both times; the third sets it to 3 and deletes it. A non-fatal
                // report is deleted on the first 429.
                if (response.isThrottled()) {
                    this.retryDelayMillis = 60000L;
                    int i = this.throttleCount + 1;
                    this.throttleCount = i;
                    if (i >= 3) {
                        this.throttleCount = 3;
                    }
                    if (!isFatal || this.throttleCount >= 3) {
                        Logger.debug("Deleting report due to throttling");
                        deleteReport(filename);
                    }
                } else if (response.isSuccess() || response.isClientError()) {
                    this.retryDelayMillis = 10000L;
                    this.throttleCount = 0;
                    deleteReport(filename);
                    recordSentReport(filename);
                } else {
                    // Back off exponentially, capped at one hour
                    this.retryDelayMillis = (long) (this.retryDelayMillis * 1.5d);
                    if (this.retryDelayMillis > 3600000) {
                        this.retryDelayMillis = 3600000L;
                    }
                }
            } catch (IOException e) {
                Logger.error(e, "in YCrashReportSender.sendReport(\"%s\")", filename);
                deleteReport(filename);
            }
        } finally {
            LogUtils.closeQuietly(in);
        }
    }

    /**
     * Returns false if the app callback marks the exception redundant, or if 100 reports of this
     * class (fatal or non-fatal) were already sent today. An exception thrown by the callback is
     * logged and the report goes ahead.
     */
    private boolean canQueueReport(Throwable exception, YCrashSeverity severity) {
        YCrashManagerCallback callback = YCrashManager.getCallback();
        if (exception != null && callback != null) {
            try {
                if (callback.isRedundantException(exception, severity)) {
                    Logger.info("Not queueing %s report - YCrashManagerCallback.isRedundantException returned true", new Object[]{severity.levelName()});
                    return false;
                }
            } catch (RuntimeException e) {
                Logger.error(e, "in YCrashManagerCallback.isRedundantException");
            }
        }
        boolean fatal = severity == YCrashSeverity.FATAL;
        int sentCountToday = YCrashReportUtil.getSentCountToday(this.application, fatal);
        if (sentCountToday >= 100) {
            Logger.info("Not queueing %s report - maximum per day reached", new Object[]{severity.levelName()});
            return false;
        }
        return true;
    }

    /**
     * Applies the same daily cap of 100 per class, using the severity stored in the file name.
     */
    private boolean canSendReport(String filename) {
        YCrashSeverity severity = YCrashReportUtil.reportSeverity(filename);
        boolean fatal = severity == YCrashSeverity.FATAL;
        int sentCountToday = YCrashReportUtil.getSentCountToday(this.application, fatal);
        return sentCountToday < 100;
    }

    private void scheduleSend() {
        scheduleSendAfter(0L);
    }

    /**
     * Each run uploads at most one report, then schedules the next run. The wait comes from
     * getSendDelay, or from retryDelayMillis if that wait was zero and reports remain. The chain
     * stops when no sendable report is left.
     */
    private void scheduleSendAfter(long delay) {
        Runnable target = new Runnable() {

            @Override
            public void run() {
                // Tags this scheduler thread's network traffic with the same tag the constructor
                // logged.
                TrafficStats.setThreadStatsTag(5849933);
                String nextReport = CrashReportSender.this.nextReportToSend();
                if (nextReport == null) {
                    return;
                }
                long delayval = CrashReportSender.this.getSendDelay();
                if (delayval == 0) {
                    // Records the send time before the upload, which getSendDelay uses to space
                    // later sends.
                    CrashReportSender.this.clearPreviousState();
                    CrashReportSender.this.uploadReport(nextReport);
                    if (CrashReportSender.this.nextReportToSend() != null) {
                        delayval = CrashReportSender.this.retryDelayMillis;
                    }
                }
                if (delayval > 0) {
                    Logger.debug("Next send attempt in %s seconds", Long.valueOf(delayval / 1000));
                    CrashReportSender.this.scheduleSendAfter(delayval);
                }
            }
        };
        synchronized (this.sendLock) {
            // A zero-delay request is dropped while an earlier task is still pending, so repeated
            // scheduleSend calls merge into one run. A delayed request always replaces
            // pendingSend.
            if (this.pendingSend == null || this.pendingSend.isDone() || delay > 0) {
                this.pendingSend = this.scheduler.schedule(target, delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void cancelScheduledSend() {
        synchronized (this.sendLock) {
            if (this.pendingSend != null) {
                this.pendingSend.cancel(false);
            }
        }
    }

    /**
     * Passes the flag straight to checkAndSetHadUncaughtException. The uncaught path passes true,
     * and startup passes false and uses the returned value.
     */
    private boolean hasReportsToSend(boolean checkFatal) {
        return YCrashReportUtil.checkAndSetHadUncaughtException(this.reportDir, checkFatal);
    }

    /**
     * Read and write failures are wrapped in different types: postReport rethrows ReadException so
     * the caller deletes the unreadable report, and turns WriteException into an empty Response so
     * the report is retried.
     */
    private void copyStream(InputStream in, OutputStream os) throws ReadException, WriteException {
        int length;
        byte[] buffer = new byte[4096];
        while (true) {
            try {
                int length2 = in.read(buffer);
                length = length2;
            } catch (IOException exception) {
                throw new ReadException(exception);
            }
            // read returns -1 at end of stream. Zero cannot occur here, because the buffer is
            // never empty.
            if (length <= 0) {
                return;
            }
            try {
                os.write(buffer, 0, length);
            } catch (IOException exception2) {
                throw new WriteException(exception2);
            }
        }
    }

    private void cleanupReportDir() {
        YCrashReportUtil.deleteStaleTempFiles(this.reportDir);
    }

    private void recordSentReport(String filename) {
        boolean fatal = YCrashReportUtil.reportSeverity(filename) == YCrashSeverity.FATAL;
        YCrashReportUtil.incrementSentCount(this.application, fatal);
    }

    /**
     * Returns the first listed report still under its daily cap, or null. A capped fatal report
     * does not block a non-fatal one behind it.
     */
    private String nextReportToSend() {
        String[] reports = YCrashReportUtil.listReportsByApproval(this.reportDir, this.requireApproval);
        for (String report : reports) {
            if (canSendReport(report)) {
                return report;
            }
        }
        return null;
    }

    private FileInputStream openReport(String filename) {
        try {
            return new FileInputStream(new File(this.reportDir, filename));
        } catch (FileNotFoundException exception) {
            return null;
        }
    }

    /**
     * Every failure except a report read error comes back as a Response with status -1, which
     * uploadReport treats as a retryable server error.
     */
    private Response postReport(URL url, int contentLen, String contentType, InputStream in) throws ReadException {
        HttpURLConnection connection = null;
        OutputStream os = null;
        try {
            try {
                connection = (HttpURLConnection) url.openConnection();
                // Connect and read timeouts are both set so a silent server cannot block the upload.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("Content-type", contentType);
                connection.setRequestProperty("User-Agent", "YCrashManager-Android/4.8.0");
                connection.setRequestProperty("connection", "close");
                connection.setDoOutput(true);
                // Streams the body without buffering it. The declared length must match the bytes
                // copied from the file.
                connection.setFixedLengthStreamingMode(contentLen);
                os = connection.getOutputStream();
                try {
                    copyStream(in, os);
                    // The output stream is closed before the status is read, which ends the
                    // request body.
                    LogUtils.closeQuietly(os);
                    try {
                        Response response = Response.fromConnection(connection);
                        LogUtils.closeQuietly(os);
                        if (connection != null) {
                            connection.disconnect();
                        }
                        return response;
                    } catch (IOException exception) {
                        Logger.error(exception, "in Response.fromConnection");
                        LogUtils.closeQuietly(os);
                        connection.disconnect();
                        return new Response();
                    }
                } catch (WriteException exception2) {
                    Logger.error(exception2, "in YCrashReportSender.copyPostData");
                    LogUtils.closeQuietly(os);
                    if (connection != null) {
                        connection.disconnect();
                    }
                    return new Response();
                }
            } catch (ReadException exception4) {
                // Read failures of the report are passed on to the caller
                throw exception4;
            } catch (IOException exception3) {
                Logger.error(exception3, "establishing connection in YCrashReportSender.postData");
                LogUtils.closeQuietly(os);
                if (connection != null) {
                    connection.disconnect();
                }
                return new Response();
            }
        } catch (Throwable th) {
            LogUtils.closeQuietly(os);
            if (connection != null) {
                connection.disconnect();
            }
            throw th;
        }
    }

    /**
     * Skips the length, then parses the remaining body with the stored content type to build a
     * readable summary. Returns null if the file is missing or cannot be parsed.
     */
    public String prettyPrintReport(String filename) {
        FileInputStream in = openReport(filename);
        if (in == null) {
            return null;
        }
        DataInputStream dis = new DataInputStream(in);
        try {
            try {
                dis.readInt();
                String headerName = dis.readUTF();
                MultipartCrashReport report = new MultipartCrashReport(dis, headerName);
                return report.getSummary();
            } catch (IOException exception) {
                Logger.error(exception, "in YCrashReportSender.prettyReport(\"%s\")", filename);
                return null;
            }
        } finally {
            LogUtils.closeQuietly(in);
        }
    }

    public void reportException(Throwable throwable, YCrashSeverity severity) {
        queueReport(throwable, severity, null);
    }

    /**
     * Only the first call queues a report; later calls return at once, so nested or repeated
     * crashes do not write duplicates.
     */
    public void uncaughtException(Thread thread, Throwable error) {
        synchronized (this.uncaughtLock) {
            if (this.uncaughtQueued) {
                Logger.info("Not queueing uncaught exception since one is already queued.");
                return;
            }
            this.uncaughtQueued = true;
        }
        hasReportsToSend(true);
        queueReport(error, YCrashSeverity.FATAL, thread);
    }

    /**
     * Runs on its own thread so the caller is not blocked by file scanning. hasPendingReports is
     * set before the latch is released, and cleanup and the first send happen after.
     */
    public void initialize() {
        new Thread() {
            @Override
            public void run() {
                boolean hasSavedCrashReport = CrashReportSender.this.hasReportsToSend(false);
                boolean findNativeCrashes = CrashReportSender.this.processStoredReports();
                CrashReportSender.this.hasPendingReports = hasSavedCrashReport || findNativeCrashes;
                CrashReportSender.this.initLatch.countDown();
                CrashReportSender.this.cleanupReportDir();
                CrashReportSender.this.scheduleSend();
            }
        }.start();
    }

    public String[] listReports() {
        return YCrashReportUtil.listUnapprovedReports(this.reportDir);
    }

    /**
     * Marks the file approved and triggers a send at once, so it need not wait for the next
     * scheduled run.
     */
    public boolean approveReport(String filename) {
        File reportFile = new File(this.reportDir, filename);
        boolean succeeded = YCrashReportUtil.setReportApproved(reportFile, true);
        if (succeeded) {
            scheduleSend();
        }
        return succeeded;
    }

    /**
     * Also used by the upload loop after success, client errors, throttling and read failures.
     */
    public boolean deleteReport(String filename) {
        Logger.info("Deleting %s", filename);
        File reportFile = new File(this.reportDir, filename);
        return YCrashReportUtil.deleteFile(reportFile);
    }

    /**
     * Blocks until initialize has scanned the directory. The return value is true if a saved crash
     * flag or native dump was found.
     */
    public boolean awaitInitialization() throws InterruptedException {
        this.initLatch.await();
        return this.hasPendingReports;
    }

    /**
     * Marks a failure while writing to the network connection.
     */
    public static class WriteException extends IOException {
        public WriteException(IOException exception) {
            super(exception);
        }
    }

    /**
     * Marks a failure while reading the stored report file.
     */
    public static class ReadException extends IOException {
        public ReadException(IOException exception) {
            super(exception);
        }
    }

    private static class Response {
        int statusCode;
        String body;

        /**
         * Status -1 matches none of the success, throttled or client-error checks.
         */
        private Response() {
            this.statusCode = -1;
            this.body = null;
        }

        /**
         * getInputStream throws for error statuses, so the body of such a response is read from
         * the error stream instead. The limit of 500 is passed to Streams.readString.
         */
        private static Response fromConnection(HttpURLConnection connection) throws IOException {
            Response response = new Response();
            response.statusCode = connection.getResponseCode();
            InputStream in = null;
            try {
                try {
                    in = connection.getInputStream();
                } catch (IOException exception) {
                    in = connection.getErrorStream();
                }
                response.body = Streams.readString(in, 500);
                return response;
            } finally {
                LogUtils.closeQuietly(in);
            }
        }

        private boolean isSuccess() {
            return this.statusCode >= 200 && this.statusCode < 300;
        }

        private boolean isThrottled() {
            return this.statusCode == 429;
        }

        private boolean isClientError() {
            return this.statusCode >= 400 && this.statusCode < 500;
        }
    }
}
