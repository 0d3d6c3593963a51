/*
 * Carries the progress of one masking task for one table (pid, table name, record counts, message,
 * error) together with a nested Overall object that holds run-level data such as start and finish
 * dates and table counts. Its setters return this, so calls can be chained. complete() and fail()
 * move the task to a final status. The Status enum turns each state into a statistics label
 * through forStatistics and into a MaskingStatus through toMaskingStatus. When reading JSON,
 * Jackson skips properties this class does not declare.
 */
package com.valnetra.server.model.representation.masking;

import com.valnetra.server.enums.MaskingStatus;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.Date;

/**
 * Lombok builds equals and hashCode from every instance field, including error and overall. Two
 * messages are therefore equal only if their Throwables are equal, and Throwable compares by
 * identity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
public class StatusMessage {
    /**
     * A new message starts as PENDING at task level, while its Overall starts as RUNNING, so the
     * two statuses can differ from the start.
     */
    private Status currentTaskStatus = Status.PENDING;
    private String pid;
    private String endpointName;
    private String tableName;
    private long numberOfRecords = 0;
    private long numberOfCompletedRecords = 0;
    private String message = "";
    private Overall overall = new Overall();
    /**
     * This value is stored on its own terms. Nothing in this class derives it from numberOfRecords
     * and numberOfCompletedRecords, so updating the counts does not change it.
     */
    private int percentageCompleted;
    private Throwable error = null;
    private String authToken;

    /**
     * Writes into whatever Overall is currently held. If setOverall(null) or the all-args
     * constructor left overall null, this throws NullPointerException.
     */
    public StatusMessage setOverallPercentage(int percentage) {
        getOverall().setTotalPercentage(percentage);
        return this;
    }

    /**
     * Only the task status and the overall percentage change. The overall status and the
     * task-level percentageCompleted keep their old values, so callers who want them final must
     * set them separately.
     */
    public StatusMessage complete() {
        currentTaskStatus = Status.COMPLETE;
        getOverall().setTotalPercentage(100);
        return this;
    }

    /**
     * Replaces the message but does not touch error or overall. To record the cause, call setError
     * as well.
     */
    public StatusMessage fail(String message) {
        currentTaskStatus = Status.ERROR;
        this.message = message;
        return this;
    }

    public StatusMessage(String pid) {
        this.pid = pid;
    }

    public StatusMessage(String pid, String tableName) {
        this.pid = pid;
        this.tableName = tableName;
    }

    public Throwable getError() {
        return error;
    }

    public StatusMessage setError(Throwable error) {
        this.error = error;
        return this;
    }

    /**
     * Does the same thing as setCurrentTaskStatus.
     */
    public StatusMessage setStatus(Status status) {
        this.currentTaskStatus = status;
        return this;
    }

    public Status getCurrentTaskStatus() {
        return currentTaskStatus;
    }

    public String getPid() {
        return pid;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getTableName() {
        return tableName;
    }

    public long getNumberOfRecords() {
        return numberOfRecords;
    }

    public long getNumberOfCompletedRecords() {
        return numberOfCompletedRecords;
    }

    public String getMessage() {
        return message;
    }

    public Overall getOverall() {
        return overall;
    }

    public int getPercentageCompleted() {
        return percentageCompleted;
    }

    public String getAuthToken() {
        return authToken;
    }

    public StatusMessage setCurrentTaskStatus(Status currentTaskStatus) {
        this.currentTaskStatus = currentTaskStatus;
        return this;
    }

    public StatusMessage setPid(String pid) {
        this.pid = pid;
        return this;
    }

    public StatusMessage setEndpointName(String endpointName) {
        this.endpointName = endpointName;
        return this;
    }

    public StatusMessage setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public StatusMessage setNumberOfRecords(long numberOfRecords) {
        this.numberOfRecords = numberOfRecords;
        return this;
    }

    public StatusMessage setNumberOfCompletedRecords(long numberOfCompletedRecords) {
        this.numberOfCompletedRecords = numberOfCompletedRecords;
        return this;
    }

    public StatusMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public StatusMessage setOverall(Overall overall) {
        this.overall = overall;
        return this;
    }

    public StatusMessage setPercentageCompleted(int percentageCompleted) {
        this.percentageCompleted = percentageCompleted;
        return this;
    }

    public StatusMessage setAuthToken(String authToken) {
        this.authToken = authToken;
        return this;
    }

    /**
     * Prints every field. The error is shown through its own toString and overall through the one
     * Lombok generates.
     */
    public String toString() {
        return "StatusMessage(currentTaskStatus=" + this.getCurrentTaskStatus() + ", pid=" + this.getPid() + ", endpointName=" + this.getEndpointName() + ", tableName=" + this.getTableName() + ", numberOfRecords=" + this.getNumberOfRecords() + ", numberOfCompletedRecords=" + this.getNumberOfCompletedRecords() + ", message=" + this.getMessage() + ", overall=" + this.getOverall() + ", percentageCompleted=" + this.getPercentageCompleted() + ", error=" + this.getError() + ", authToken=" + this.getAuthToken() + ")";
    }

    public StatusMessage() {
    }

    /**
     * Assigns each argument as given. Unlike the other constructors, a null overall or message
     * stays null here instead of taking the field defaults.
     */
    public StatusMessage(Status currentTaskStatus, String pid, String endpointName, String tableName, long numberOfRecords, long numberOfCompletedRecords, String message, Overall overall, int percentageCompleted, Throwable error, String authToken) {
        this.currentTaskStatus = currentTaskStatus;
        this.pid = pid;
        this.endpointName = endpointName;
        this.tableName = tableName;
        this.numberOfRecords = numberOfRecords;
        this.numberOfCompletedRecords = numberOfCompletedRecords;
        this.message = message;
        this.overall = overall;
        this.percentageCompleted = percentageCompleted;
        this.error = error;
        this.authToken = authToken;
    }

    /**
     * The lifecycle states a task or run can be in. The constants that override forStatistics give
     * the labels used for statistics.
     */
    public static enum Status {
        IMPORTING,
        REFRESHING,
        NOT_SCANNED,
        PENDING,
        PRE_PROCESSING,
        RUNNING_PRE_SCRIPT,
        CALCULATION_ROWS_COUNT,
        DISABLING_DB_OBJECTS,
        RUNNING{
            @Override
            public String forStatistics() {
                return "ACTIVE";
            }
        },
        MASKING,
        SKIPPED,
        POST_PROCESSING,
        ENABLING_DB_OBJECTS,
        RUNNING_POST_SCRIPT,
        COMPLETE{
            @Override
            public String forStatistics() {
                return "COMPLETE";
            }
        },
        PARTLY_COMPLETED{
            @Override
            public String forStatistics() {
                return "PARTLY_COMPLETED";
            }
        },
        ERROR
                {
                    @Override
                    public String forStatistics() {
                        return "FAILED";
                    }
                },
        FAIL
                {
                    @Override
                    public String forStatistics() {
                        return "FAILED";
                    }
                },
        INTERRUPTED{
            @Override
            public String forStatistics() {
                return "DELAYED";
            }
        },
        STOPPING{
            @Override
            public String forStatistics() {
                return "DELAYED";
            }
        },
        STOPPED;

        /**
         * This is the fallback label for constants without an override. PENDING, MASKING, SKIPPED
         * and STOPPED all report INACTIVE. ERROR and FAIL both report FAILED, and INTERRUPTED and
         * STOPPING both report DELAYED.
         */
        public String forStatistics() {
            return "INACTIVE";
        }

        // statuses without a masking counterpart map to null
        static public MaskingStatus toMaskingStatus(Status overallStatus) {
            // A null argument throws NullPointerException at this switch. PARTLY_COMPLETED is
            // grouped with the failures, not with COMPLETE. INTERRUPTED becomes ERROR, but
            // STOPPING, STOPPED, SKIPPED and NOT_SCANNED fall through to the default case.
            switch (overallStatus) {
                case MASKING:
                case IMPORTING:
                case REFRESHING:
                case PENDING:
                case RUNNING:
                case PRE_PROCESSING:
                case POST_PROCESSING:
                case ENABLING_DB_OBJECTS:
                case RUNNING_POST_SCRIPT:
                case RUNNING_PRE_SCRIPT:
                case CALCULATION_ROWS_COUNT:
                case DISABLING_DB_OBJECTS:
                    return MaskingStatus.IN_PROGRESS;
                case COMPLETE:
                    return MaskingStatus.COMPLETED;
                case ERROR:
                case FAIL:
                case INTERRUPTED:
                case PARTLY_COMPLETED:
                    return MaskingStatus.ERROR;
                default:
                    return null;
            }
        }
    }

    /**
     * Lombok generates a getter and setter for every field, including the package-private ones.
     * Because accessors are chained, each setter returns this Overall.
     */
    @NoArgsConstructor
    @Data
    @Accessors(chain = true)
    public static class Overall {
        Date startDate;
        /**
         * A new Overall reports RUNNING until a caller sets another status.
         */
        private Status status = Status.RUNNING;

        private String message = "";
        Date finishDate;
        int totalTables;
        int completedTables;
        int totalPercentage;

        /**
         * The message is not a parameter, so it keeps its default of an empty string.
         */
        public Overall(Date startDate, Date finishDate, Status status, int totalPercentage, int totalTables, int completedTables) {
            this.startDate = startDate;
            this.finishDate = finishDate;
            this.status = status;
            this.totalPercentage = totalPercentage;
            this.totalTables = totalTables;
            this.completedTables = completedTables;
        }

        /**
         * Copies field by field. The Date objects are shared, not cloned, so changing a Date in
         * place also changes it in the copy.
         */
        public Overall(Overall other) {
            this.startDate = other.startDate;
            this.status = other.status;
            this.message = other.message;
            this.finishDate = other.finishDate;
            this.totalPercentage = other.totalPercentage;
            this.totalTables = other.totalTables;
            this.completedTables = other.completedTables;
        }
    }
}
