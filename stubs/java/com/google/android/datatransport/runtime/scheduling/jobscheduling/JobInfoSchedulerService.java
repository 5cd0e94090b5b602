// Stand-in for the transport runtime's job service: counts the jobs it started.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class JobInfoSchedulerService extends JobService {
  /** Jobs started in this process. */
  public static int i;

  @Override
  public boolean onStartJob(JobParameters params) {
    i++;
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false;
  }
}
