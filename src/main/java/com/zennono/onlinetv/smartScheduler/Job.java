package com.zennono.onlinetv.smartScheduler;

/**
 * One job for SmartScheduler, built with Job.Builder. Only alarm jobs (type 3) are run: they fire
 * once, intervalMillis after they are added.
 */
public class Job {

    /**
     * Job type of a one-off alarm job.
     */
    public static final int TYPE_ALARM = 3;

    private final int jobId;
    private final SmartScheduler.JobScheduledCallback jobScheduledCallback;
    private final int jobType;
    private final long intervalMillis;

    private Job(Builder builder) {
        this.jobId = builder.jobId;
        this.jobScheduledCallback = builder.jobScheduledCallback;
        this.jobType = builder.jobType;
        this.intervalMillis = builder.intervalMillis;
    }

    public int getJobId() {
        return jobId;
    }

    SmartScheduler.JobScheduledCallback getJobScheduledCallback() {
        return jobScheduledCallback;
    }

    int getJobType() {
        return jobType;
    }

    long getIntervalMillis() {
        return intervalMillis;
    }

    public static final class Builder {
        private final int jobId;
        private final SmartScheduler.JobScheduledCallback jobScheduledCallback;
        private final int jobType;
        private final String periodicTaskTag;
        private int requiredNetworkType;
        private boolean requiresCharging;
        private long intervalMillis;

        /**
         * The callback is told when the job runs. The tag names the job; an alarm job does not
         * use it.
         */
        public Builder(int jobId, SmartScheduler.JobScheduledCallback jobScheduledCallback, int jobType,
                       String periodicTaskTag) {
            this.jobId = jobId;
            this.jobScheduledCallback = jobScheduledCallback;
            this.jobType = jobType;
            this.periodicTaskTag = periodicTaskTag;
        }

        /**
         * An alarm job fires at its time whatever the network.
         */
        public Builder setRequiredNetworkType(int requiredNetworkType) {
            this.requiredNetworkType = requiredNetworkType;
            return this;
        }

        /**
         * An alarm job fires at its time whether charging or not.
         */
        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        /**
         * For an alarm job, the delay in ms from addJob until it runs.
         */
        public Builder setIntervalMillis(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
