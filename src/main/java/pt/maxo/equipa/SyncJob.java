package pt.maxo.equipa;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Reconciliação oportunista via JobScheduler (jobs persistidos, com rede):
 * drena a fila e faz refresh em background sem o trabalhador abrir a app.
 */
public final class SyncJob extends JobService {

    // Dois ciclos independentes:
    //  - fila: job único com backoff enquanto houver pedidos pendentes;
    //  - refresh: periódico a cada 15 min via setPeriodic.
    static final int QUEUE_JOB_ID = 77;
    static final int POLL_JOB_ID = 78;

    static void plan(Context ctx) {
        if (Api.queue(ctx).length() == 0) return;
        JobInfo info = new JobInfo.Builder(QUEUE_JOB_ID,
                new ComponentName(ctx, SyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(60000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        try { ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(info); }
        catch (Exception ignored) {}
    }

    /** Poll a cada 15 min, agendado só se ainda não estiver pendente. */
    static void poll(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == POLL_JOB_ID) return;
        try {
            js.schedule(new JobInfo.Builder(POLL_JOB_ID, new ComponentName(ctx, SyncJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(15 * 60 * 1000L)
                    .build());
        } catch (Exception ignored) {}
    }

    /** Cancela todos os jobs agendados pela app. */
    static void cancelAll(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) js.cancelAll();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (!Api.paired(this)) return false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Api.sync(SyncJob.this);
                // Só o job da fila é repetido, enquanto houver pedidos pendentes
                boolean retry = params.getJobId() == QUEUE_JOB_ID
                        && Api.queue(SyncJob.this).length() > 0;
                try { Api.refresh(SyncJob.this); } catch (Exception ignored) {}
                Alarms.checkChat(SyncJob.this);
                jobFinished(params, retry);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
