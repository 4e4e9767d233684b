/*
 * Stand-in for the analytics dispatch job service
 * (com.google.android.gms.analytics.AnalyticsJobService): a plain JobService with no analytics
 * work, so each job is done as soon as it starts.
 */
package com.google.android.gms.analytics;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class AnalyticsJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
