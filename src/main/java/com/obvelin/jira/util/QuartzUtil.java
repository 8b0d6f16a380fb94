/*
 * Quartz scheduling helpers. HelloJob prints a timestamp when it fires, and initQuartz looks up a
 * named scheduler from the factory that Quartz's servlet initializer listener stored in the
 * servlet context. main schedules HelloJob on a cron trigger in a default StdSchedulerFactory
 * scheduler and blocks until that scheduler shuts down.
 */
package com.obvelin.jira.util;

import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.ee.servlet.QuartzInitializerListener;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzUtil {
    public static class HelloJob implements Job {
        public void execute(JobExecutionContext context) throws JobExecutionException {
            System.out.println("Job A is runing at " + new Date());
        }
    }

    /**
     * A missing factory attribute shows up as a NullPointerException, which is printed and
     * swallowed like every other failure here.
     */
    public static void initQuartz(ServletConfig cfg) {
        String key = QuartzInitializerListener.QUARTZ_FACTORY_KEY;
        try {
            ServletContext servletContext = cfg.getServletContext();
            StdSchedulerFactory factory = (StdSchedulerFactory) servletContext.getAttribute(key);
            factory.getScheduler("MyQuartzScheduler");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules jobA only when it is not already registered in the default scheduler, then starts
     * the scheduler. If jobA already exists it returns at once without starting anything.
     */
    private static void testCronSchedule(String cronSchedule) {
        SchedulerFactory factory = new StdSchedulerFactory();
        try {
            Scheduler scheduler = factory.getScheduler();
            JobKey jobKeyA = new JobKey("jobA", "group1");
            if (scheduler.getJobDetail(jobKeyA) == null) {
                JobDetail jobA = JobBuilder.newJob(HelloJob.class).withIdentity(jobKeyA).build();
                Trigger trigger1 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName1", "group1").withSchedule(CronScheduleBuilder.cronSchedule(cronSchedule))
                        .startNow().build();
                scheduler.scheduleJob(jobA, trigger1);
                scheduler.start();

                // Polls once per second to keep the calling thread alive while the job fires. An
                // interrupt prints the trace and returns, leaving the scheduler running.
                while (scheduler.isShutdown() == false) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // every 5 seconds
        String cronSchedule = "0/5 * * * * ?";
        testCronSchedule(cronSchedule);

    }
}
