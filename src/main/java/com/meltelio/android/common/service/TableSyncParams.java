package com.meltelio.android.common.service;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.Duration;

/**
 * Metadata for syncing tables.
 * Specifies which tables to sync, and how to do so.
 */
public class TableSyncParams {
    /**
     * Every default below applies both to the public constructor and to Gson. Gson uses the
     * private no-argument constructor, so field initializers run and fill in fields that are
     * missing from the JSON.
     */
    private static final Duration DEFAULT_DURATION_TO_SYNC =  Duration.standardDays(5);
    public static final int DEFAULT_MAX_EVENTS_PER_BATCH = 1024;

    public static class IndividualTableParams {
        public String name;

        /**
         * Whether the given table should be synced at all.
         */
        public boolean upload;

        /**
         * Whether we should submit the data to Marauder.
         */
        @SerializedName("use_marauder")
        public boolean useMarauder = true;

        /**
         * Whether we should split our data to small batches.
         * If not, we send 1 and all
         */
        @SerializedName("csv_batches")
        public boolean csvBatches = true;

        @SerializedName("marauder_uid")
        public String marauderUid = null;

        @SerializedName("use_s3")
        public boolean useS3 = false;

        @SerializedName("s3_http_upload_url")
        public String s3UploadUrl;

        @SerializedName("country_code")
        public String countryCode;

        /**
         * Defaults to 5 when the field is absent.
         */
        @SerializedName("days_to_sync")
        public long daysToSync = DEFAULT_DURATION_TO_SYNC.getStandardDays();

        @SerializedName("delete_synced_rows")
        public boolean deleteSyncedRows = false;

        @SerializedName("max_events_per_batch")
        public int maxEventsPerBatch = DEFAULT_MAX_EVENTS_PER_BATCH;

        public IndividualTableParams(String name, boolean upload, boolean csvBatches) {
            this.name = name;
            this.upload = upload;
            this.csvBatches = csvBatches;
        }

        // for gson
        private IndividualTableParams() {}
    }

    public int status;

    public long timestamp;

    public List<IndividualTableParams> tables;

    /**
     * Overrides the url used for marauder.
     */
    @SerializedName("marauder_override_url")
    public String marauderOverrideURL;
}
