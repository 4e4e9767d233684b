/*
 * Static helpers that each forward a single call to a platform or library method on the given
 * receiver, so callers reach those methods through one named entry point. Most share the name m
 * and differ only by parameter types. m_2 needs its own name because it takes the same single
 * SystemJobService as m(SystemJobService), and overloads cannot differ by return type alone.
 */
package com.google.android.gms.cast;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobParameters;
import android.content.Context;
import android.view.Window;

import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.foreground.SystemForegroundService;

import com.google.android.gms.analytics.AnalyticsJobService;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.google.android.gms.internal.zzbbm;

public final class zzr$$ExternalSyntheticApiModelOutline0 {
    public static Window m(CastPresentation castPresentation) {
        return castPresentation.getWindow();
    }

    /**
     * Returns Object, so the caller casts to the service class it asked for. getSystemService
     * gives null when no such service exists.
     */
    public static Object m(CastRemoteDisplayLocalService castRemoteDisplayLocalService, Class cls) {
        return castRemoteDisplayLocalService.getSystemService(cls);
    }

    /**
     * Start and end padding follow layout direction, so in right-to-left layouts start is the
     * right edge.
     */
    public static void m(zzbbm view, int start, int top, int end, int bottom) {
        view.setPaddingRelative(start, top, end, bottom);
    }

    public static void m(ExpandedControllerActivity expandedControllerActivity, boolean immersive) {
        expandedControllerActivity.setImmersive(immersive);
    }

    /**
     * A true needsReschedule asks the scheduler to run the job again later.
     */
    public static void m(AnalyticsJobService analyticsJobService, JobParameters jobParameters, boolean needsReschedule) {
        analyticsJobService.jobFinished(jobParameters, needsReschedule);
    }

    /**
     * Stops the service only if startId is its latest start id; returns whether it stopped.
     */
    public static boolean m(AnalyticsJobService analyticsJobService, int startId) {
        return analyticsJobService.stopSelfResult(startId);
    }

    public static void m(SystemJobService systemJobService, JobParameters jobParameters, boolean needsReschedule) {
        systemJobService.jobFinished(jobParameters, needsReschedule);
    }

    public static Context m_2(SystemJobService systemJobService) {
        return systemJobService.getApplicationContext();
    }

    public static Application m(SystemJobService systemJobService) {
        return systemJobService.getApplication();
    }

    public static void m(SystemForegroundService systemForegroundService, int id, Notification notification, int foregroundServiceType) {
        systemForegroundService.startForeground(id, notification, foregroundServiceType);
    }
}
