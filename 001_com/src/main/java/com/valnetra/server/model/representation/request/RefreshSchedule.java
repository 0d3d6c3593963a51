/*
 * Holds a refresh schedule (run every N days, hours, minutes or seconds from a start date, plus
 * how long snapshots are kept) and turns it into a Quartz cron expression. Jackson builds it
 * through RefreshScheduleDeserializer, which calls the String constructor. That constructor parses
 * the date, validates the date and count, then calls init, which stores the fields and derives
 * cronExpression. A count of zero or less is not rejected; it yields the fixed CRON_NEVER_RUN
 * expression instead.
 */
package com.valnetra.server.model.representation.request;

import static com.cronutils.model.field.expression.FieldExpressionFactory.always;
import static com.cronutils.model.field.expression.FieldExpressionFactory.every;
import static com.cronutils.model.field.expression.FieldExpressionFactory.on;
import static com.cronutils.model.field.expression.FieldExpressionFactory.questionMark;
import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;
import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_WRITE;

import com.cronutils.builder.CronBuilder;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.validation.ValidationException;

import lombok.Data;
import lombok.experimental.Accessors;

@ApiModel
@JsonDeserialize(using = RefreshScheduleDeserializer.class)
@Data
@Accessors(chain = true)
public class RefreshSchedule {

    /**
     * Each unit carries its length in milliseconds, for example DAYS is 1000*60*60*24 =
     * 86,400,000.
     */
    public enum Interval {
        DAYS("DAYS", 1000 * 60 * 60 * 24L),
        HOURS("HOURS", 1000 * 60 * 60L),
        MINUTES("MINUTES", 1000 * 60L),
        SECONDS("SECONDS", 1000L);

        private final String full;
        private final long milliseconds;

        Interval(String full, long milliseconds) {
            this.full = full;
            this.milliseconds = milliseconds;
        }

        public String getFullName() {
            return full;
        }

        public long getMilliseconds() {
            return milliseconds;
        }

    }

    /**
     * A single shared formatter; SimpleDateFormat is not thread-safe, so every use must lock on
     * it. The single-letter M and d also accept non-padded months and days such as 2020-3-5 13:00.
     */
    public static final SimpleDateFormat sdfDate =
            new SimpleDateFormat("yyyy-M-d HH:mm", Locale.ENGLISH);
    /**
     * Quartz expression with a fixed year, so a schedule with a non-positive count gets a cron
     * that has no recurring firings.
     */
    public static final String CRON_NEVER_RUN =
            "0 0 0 1 1 ? 2099";

    @ApiModelProperty(value = "How often to run the operation (every N intervals)", example = "12")
    private int count = 4;
    @ApiModelProperty(value = "In which units the count is measured (DAYS, HOURS, MINUTES, SECONDS)", example = "HOURS")
    private Interval interval = Interval.HOURS;
    @ApiModelProperty(value = "When to start the first operation. If the date is in the past - the operation will start immediately.In ISO format: 'yyyy-MM-dd HH:mm'", example = "2020-12-22 13:00", accessMode = READ_WRITE)
    private String startFromDate;
    @ApiModelProperty(accessMode = READ_ONLY, hidden = true)
    private Date startDate;
    @ApiModelProperty(accessMode = READ_ONLY, hidden = true)
    private String cronExpression;
    @ApiModelProperty(value = "For how long to keep the snapshots", example = "4")
    private int retentionCount;
    @ApiModelProperty(value = "In which units the retention count is measured (DAYS, HOURS, MINUTES, SECONDS)", example = "DAYS")
    private Interval retentionInterval;

    public RefreshSchedule() {
    }

    /**
     * validateInterval runs before init and calls Calendar.setTime on the date.
     */
    public RefreshSchedule(int count, Interval interval, Date startFromDate) {
        final Date finalStartFromDate = startFromDate;
        validateInterval(interval, count, startFromDate);
        init(interval, count, finalStartFromDate);
    }

    /**
     * An unparseable date fails with a ValidationException naming the expected pattern.
     */
    public RefreshSchedule(int count, Interval interval, String startFromDateString) {
        Date startFromDate;
        try {
            // Lock on the shared formatter so concurrent requests do not corrupt its internal
            // state.
            synchronized (sdfDate) {
                startFromDate = sdfDate.parse(startFromDateString);
            }
        } catch (Exception e) {
            throw new ValidationException("StartFromDate must be ISO date representation '" + sdfDate.toPattern() + "'");
        }
        // Both the raw text and the parsed Date are kept; init overwrites startDate with the same
        // value.
        this.startDate = startFromDate;
        this.startFromDate = startFromDateString;
        final Date finalStartFromDate = startFromDate;
        validateInterval(interval, count, startFromDate);
        init(interval, count, finalStartFromDate);
    }

    /**
     * Stores the inputs and derives cronExpression. Only the time of day of startFromDate is used;
     * the date part does not shift the schedule.
     */
    private void init(Interval interval, int count, Date startFromDate) {
        // A null start means one minute from now.
        if (null == startFromDate) {
            Calendar clndr = Calendar.getInstance();
            clndr.add(Calendar.MINUTE, 1);
            startFromDate = clndr.getTime();
        }
        this.interval = interval;
        this.count = count;
        this.startDate = startFromDate;
        // Non-positive counts are normalised to 0 and mapped to the never-run expression rather
        // than rejected.
        if (count <= 0) {
            cronExpression = CRON_NEVER_RUN;
            this.count = 0;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            int startHour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
            int startMinute = calendar.get(java.util.Calendar.MINUTE);
            Cron cron = null;
            // Every case fixes seconds at 0 except SECONDS. Quartz counts "every N" from the
            // field's lowest value, not from the start time.
            switch (this.interval) {
                // Every N days of the month at the start hour and minute; with count 10 that is
                // days 1, 11, 21 and 31, restarting each month.
                case DAYS:
                    cron = CronBuilder.cron(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))
                            .withYear(always())
                            .withDoM(every(this.count))
                            .withMonth(always())
                            .withDoW(questionMark())
                            .withHour(on(startHour))
                            .withMinute(on(startMinute))
                            .withSecond(on(0))
                            .instance();
                    break;
                // Every N hours from hour 0 at the start minute; the start hour is ignored. With
                // count 4 and start 13:30, it fires at 00:30, 04:30, 08:30 and so on.
                case HOURS:
                    cron = CronBuilder.cron(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))
                            .withYear(always())
                            .withDoM(always())
                            .withMonth(always())
                            .withDoW(questionMark())
                            .withHour(every(this.count))
                            .withMinute(on(startMinute))
                            .withSecond(on(0))
                            .instance();
                    break;
                // Every N minutes from minute 0 of each hour, at second 0; start hour and minute
                // are ignored.
                case MINUTES:
                    cron = CronBuilder.cron(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))
                            .withYear(always())
                            .withDoM(always())
                            .withMonth(always())
                            .withDoW(questionMark())
                            .withHour(always())
                            .withMinute(every(this.count))
                            .withSecond(on(0))
                            .instance();
                    break;
                case SECONDS:
                    cron = CronBuilder.cron(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))
                            .withYear(always())
                            .withDoM(always())
                            .withMonth(always())
                            .withDoW(questionMark())
                            .withHour(always())
                            .withMinute(always())
                            .withSecond(every(this.count))
                            .instance();
                    break;
            }
            this.cronExpression = cron.asString();
        }
    }

    /**
     * The year must lie within [1970, 2099], the year range that Quartz cron accepts; then the
     * count is checked against its unit.
     */
    private RefreshSchedule validateInterval(Interval interval, int count, Date startFromDate) throws ValidationException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startFromDate);
        if (calendar.get(Calendar.YEAR) > 2099 || calendar.get(Calendar.YEAR) < 1970)
            throw new ValidationException("StartFromDate must be in range [1970, 2099]");
        return validateInterval(count, interval);
    }

    /**
     * Each unit's upper bound is the largest "every N" step its cron field can hold. Counts of
     * zero or less skip the check because init turns them into the never-run schedule.
     */
    private RefreshSchedule validateInterval(int count, Interval interval) throws ValidationException {
        if (count <= 0)
            return this;
        switch (interval) {
            case DAYS:
                if (31 < count)
                    throw new ValidationException("Number of Days must be between 1 and 31");
                break;
            case HOURS:
                if (23 < count)
                    throw new ValidationException("Number of Hours must be between 1 and 23");
                break;
            case MINUTES:
                if (59 < count)
                    throw new ValidationException("Number of Minutes must be between 1 and 59");
                break;
            case SECONDS:
                if (59 < count)
                    throw new ValidationException("Number of Seconds must be between 1 and 59");
                break;
        }
        return this;
    }
}
