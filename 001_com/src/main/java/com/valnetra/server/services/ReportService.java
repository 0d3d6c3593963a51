/*
 * Builds display-ready reports on storage use, space savings, datasets and license limits. Each
 * public method pulls data from StorageCapacityService or LicenseService and turns the numbers
 * into strings, mostly with Utils.humanReadableGbCountSI. It then fills a new ReportResponse:
 * table rows go into getListableFields as maps from column title to cell text, and summary values
 * go into getFields under "total" and "legend". The only state shared between calls is the date
 * formatter used by the license report.
 */
package com.valnetra.server.services;

import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.License;
import com.valnetra.server.model.representation.DiskUsageDgt;
import com.valnetra.server.model.representation.SpaceSavingDgt;
import com.valnetra.server.model.representation.response.ReportResponse;
import com.valnetra.server.utils.Utils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class ReportService {

    /**
     * Row keys used only by getLicenseReport. Its rows are label/value pairs, not titled columns
     * like the other reports.
     */
    public static final String CALC_REPORT_COLUMN_1 = "column1";
    public static final String CALC_REPORT_COLUMN_2 = "column2";
    /**
     * Formats the license expiration row as two-digit day and month and four-digit year, separated
     * by slashes.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private final StorageCapacityService storageCapacityService;
    private final LicenseService licenseService;

    @Inject
    public ReportService(StorageCapacityService storageCapacityService, LicenseService licenseService) {
        this.storageCapacityService = storageCapacityService;
        this.licenseService = licenseService;
    }

    public ReportResponse getSpaceSavingsReport(AuthInfo authInfo) {
        SpaceSavingDgt spaceSaving = storageCapacityService.getSpaceSaving(authInfo);
        ReportResponse report = new ReportResponse();
        // Each row is an anonymous HashMap with an instance initializer, so it captures
        // spaceSaving. Rows appear in the list in the order they are added.
        report.getListableFields().add(new HashMap<String, String>() {
            {
                put("Name", "Total virtual");
                put("Size, GB", Utils.humanReadableGbCountSI(spaceSaving.getVirtual()));
            }
        });
        report.getListableFields().add(new HashMap<String, String>() {
            {
                put("Name", "Total physical");
                put("Size, GB", Utils.humanReadableGbCountSI(spaceSaving.getPhysical()));
            }
        });
        // A saved value of zero or below is shown as the literal "0" and is not formatted. For
        // example, saved = -5 yields "0".
        String totalSaved = spaceSaving.getSaved() > 0 ? Utils.humanReadableGbCountSI(spaceSaving.getSaved()) : "0";
        report.getListableFields().add(new HashMap<String, String>() {
            {
                put("Name", "Total saved");
                put("Size, GB", totalSaved);
            }
        });

        // The chart total adds physical and virtual sizes. Only these summary fields get the "GB"
        // suffix, because the row cells rely on the "Size, GB" column title.
        long totalDbSize = spaceSaving.getPhysical() + spaceSaving.getVirtual();
        report.getFields().put("total", Utils.humanReadableGbCountSI(totalDbSize) + "GB");
        // A saved percentage of zero or below becomes "0%". A positive value is printed as it is.
        String savedPrc = spaceSaving.getSavedPrc() > 0 ? String.valueOf(spaceSaving.getSavedPrc()) : "0";
        report.getFields().put("legend", savedPrc + "%");
        return report;
    }

    public ReportResponse getDiscUsageReport() {
        DiskUsageDgt discUsage = storageCapacityService.getDiscUsage();
        ReportResponse report = new ReportResponse();
        report.getListableFields().add(new HashMap<String, String>() {
            {
                put("Name", "Total");
                put("Size, GB", Utils.humanReadableGbCountSI(discUsage.getTotal()));
            }
        });
        report.getListableFields().add(new HashMap<String, String>() {
            {
                put("Name", "Used");
                put("Size, GB", Utils.humanReadableGbCountSI(discUsage.getUsed()));
            }
        });
        report.getListableFields().add(new HashMap<String, String>() {
            {
                put("Name", "Free");
                put("Size, GB", Utils.humanReadableGbCountSI(discUsage.getFree()));
            }
        });

        // Unlike the savings report, the total here is the disk total alone. The used percentage
        // is appended without the clamping to zero used elsewhere.
        long totalDbSize = discUsage.getTotal();
        report.getFields().put("total", Utils.humanReadableGbCountSI(totalDbSize) + "GB");
        report.getFields().put("legend", discUsage.getUsedPrc() + "%");
        return report;
    }

    public ReportResponse getDatasetsReport(AuthInfo authInfo) {
        ReportResponse report = new ReportResponse();
        // Adds one row per dataset, in the order the collection yields them. An empty collection
        // gives a report with no rows and no summary fields.
        storageCapacityService.getDatasets(authInfo).forEach(e -> {
            String percentSaved = e.getSavedPrc() > 0 ? String.valueOf(e.getSavedPrc()) : "0";
            Map<String, String> dayStatistics = new HashMap<>();
            dayStatistics.put("Name", e.getName());
            // Rounds to two decimals with the default locale, so 12.345 becomes "12.35", and some
            // locales print a comma separator.
            dayStatistics.put("Size (GB)", String.format("%.2f", e.getSizeGB()));
            dayStatistics.put("Ratio (%)", e.getRatioPrc() + "");
            dayStatistics.put("No. of VDBs", e.getVolumesCnt() + "");
            dayStatistics.put("No. of snaps", e.getSnapshotsCnt() + "");
            dayStatistics.put("Percent saved", percentSaved);
            report.getListableFields().add(dayStatistics);
        });
        return report;
    }

    public ReportResponse getLicenseReport() {
        ReportResponse licenseReport = new ReportResponse();

        License license = licenseService.getLicense();

        String dbSizeInfo = "";
        // A byte limit of 0 or -2 is shown as "Unlimited". In that case getTotalSizeOfDbUsed is
        // not called.
        if (license.getDbSizeBytes() == 0 || license.getDbSizeBytes() == -2) {
            dbSizeInfo = "Unlimited";
        } else {
            // Produces text such as "40GB out of 100GB". The arguments are already strings, so
            // MessageFormat applies no number formatting of its own.
            dbSizeInfo = MessageFormat.format("{0}GB out of {1}GB"
                    , Utils.humanReadableGbCountSI(licenseService.getTotalSizeOfDbUsed())
                    , Utils.humanReadableGbCountSI(license.getDbSizeBytes()));
        }

        Map<String, String> dbSizeData = new HashMap<>();
        dbSizeData.put(CALC_REPORT_COLUMN_1, "Databases size:");
        dbSizeData.put(CALC_REPORT_COLUMN_2, dbSizeInfo);
        licenseReport.getListableFields().add(dbSizeData);

        Map<String, String> expirationData = new HashMap<>();
        expirationData.put(CALC_REPORT_COLUMN_1, "Expiration date:");
        // A null end date gives an empty cell, but the row is still added, so the report always
        // holds both rows.
        expirationData.put(CALC_REPORT_COLUMN_2, null == license.getEndDate() ? "" : dateFormat.format(license.getEndDate()));
        licenseReport.getListableFields().add(expirationData);

        return licenseReport;
    }

}
