package com.syleza.sdk;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

@TargetApi(21)
public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try{
            Intent requestIntent = new Intent(this, NotificationJobIntentService.class);
            requestIntent.setAction(QgConstants.fetchUserDataAction);
            NotificationJobIntentService.enqueueIntent(JobSchedulerService.this, requestIntent);
        }catch (Exception e){
            Utility.logFormatted(LogLevel.DEBUG, "JobSchedulerService",
                    "Exception in starting intent for fetching inapp and notificaiton : %s", e);
        }
        // Reporting the job finished, with no reschedule, and returning false ends it at once; the
        // enqueued intent service does the fetch independently of this job.
        jobFinished(jobParameters, false);
        return false;

    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        // Returning false tells the scheduler not to reschedule a job that was stopped early.
        return false;
    }
}
