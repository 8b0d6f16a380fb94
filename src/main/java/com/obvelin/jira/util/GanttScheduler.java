/*
 * Turns issue estimates and date fields into Gantt start and end dates for one module, following
 * each assignee's working-day calendar unless the module treats the issue as free time.
 * setGanttDates picks fixed dates from plan fields, due or resolution date, worklogs or completed
 * dependencies, while calcGanttDate walks a duration across working days and the boundary helpers
 * snap day-edge times onto working days. Estimates fall back from the original estimate to the
 * plan-date span, and TimerCollector sums leaf estimates and time spent into a parent's percent
 * done. Hours per day is read once, at construction.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.IIssueBean;
import com.obvelin.jira.api.IUserBean;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.JiraTaskList;
import com.obvelin.jira.model.ScheduledIssueType;
import com.obvelin.jira.module.Module;
import com.obvelin.jira.plugins.GanttAppContext;
import com.obvelin.jira.plugins.GanttConfiguration;
import com.obvelin.jira.workingday.IWorkingDaySetting;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GanttScheduler {

    private Map<String, Object> dataMap = new HashMap<String, Object>();
	private Module module;
	/**
	 * Taken from the configuration for the module's free flag when the scheduler is built, and
	 * used by calcGanttDate to turn seconds into working days.
	 */
	private float hoursPerDay;
	private GanttConfiguration configuration;
    private CustomFieldUtil.GanttFieldManager fieldManager;
	public GanttScheduler(Module module) {
		this.configuration = GanttAppContext.getInstance().getConfiguration();
		this.hoursPerDay = configuration.getHoursPerDay(module.isFree());
		this.module = module;
        this.fieldManager = GanttAppContext.getInstance().getGanttFieldManager();
	}

    public Module getModule() {
        return module;
    }

    public Object getData(String key) {
		return dataMap.get(key);
	}
	
	public void clearData(String key) {
		dataMap.remove(key);
	}
	/**
	 *  Get time info at start date time
	 * @param sourceCalendar: should use a clean date without time
	 * @param duration : seconds need to duration
	 * @param dir : order forward : 1, otherwise -1
	 * @param issueBean:issue need to calculate start/end date
	 * @param isEnd: true if calculate end date otherwise start date(for adjusting)
	 * @return endDate: contains info about time 
	 */
	
	public Calendar calcGanttDate(Calendar sourceCalendar,  Long duration, int dir, IIssueBean issueBean, boolean isEnd) {
		// Works on a clone so the caller's calendar is never moved; a null or zero duration
		// returns that unrefined copy.
		Calendar cal = (Calendar)sourceCalendar.clone();

		if (duration == null || duration == 0) {
			return cal;
		}
		float secondsPerDay = 3600F * hoursPerDay;
		// Example with 8 hours per day: secondsPerDay is 28800, so a duration of 43200 seconds
		// gives daysDouble 1.5.
		float daysDouble = duration / secondsPerDay;
        
		
		if (!module.getTimeTypeManager().isFreeTimeIssue(issueBean)) {
			IWorkingDaySetting helper = getWorkingDaySetting(issueBean);
			// Rounds up, so 1.5 days takes two whole day steps before the fraction is trimmed back
			// below.
			int daysInt = (int)Math.ceil(daysDouble);
			// When starting on a non-working day the calendar is reset to the day's beginning and
			// shifted to a working day in the walk direction; going backward that shift uses up
			// one of the day steps.
			if(!helper.isWorkingDay(cal)) {
				DateTimeUtil.setBeginningDayTime(cal);
				helper.toWorkingDay(cal, dir);
				if(dir < 0) {
					daysInt--;
				}
			}
			// Each step moves one calendar day and then skips over non-working days in the same
			// direction.
			while(daysInt > 0) {
				daysInt--;
				cal.add(Calendar.DAY_OF_MONTH, dir);
				helper.toWorkingDay(cal, dir);
			}
			
			// The unused part of the last day is taken off the result; for 1.5 days the extra
			// fraction is 0.5, which is 0.5 * 12 * 3600 * 1000 = 21600000 ms, subtracted going
			// forward and added going backward, after which the calendar is moved onto a working
			// day against the walk direction.
			double decimalDay = daysDouble - Math.floor(daysDouble);
			if(decimalDay > 0) {
				double extraDecimalDay = 1 - decimalDay;
				long extraMillSecond = Math.round(extraDecimalDay * 12 * 3600 * 1000);
				Date rs = cal.getTime();
				//decrease to find end date
				if(dir == GanttUtil.POSITIVE_DIRECTION){
					rs.setTime(rs.getTime()-extraMillSecond);
				} else if(dir == GanttUtil.NEGATIVE_DIRECTION){
					//increase to find start date
					rs.setTime(rs.getTime()+extraMillSecond);
				}
				cal.setTime(rs);
				helper.toWorkingDay(cal, -dir);
			}
		} else {
			// Free-time issues ignore working days: the truncated whole days are added, then the
			// remaining seconds, e.g. 43200 s at 28800 per day adds 1 day and 14400 s, both
			// negated when dir is -1.
			cal.add(Calendar.DAY_OF_MONTH, (int)(dir * daysDouble));
			cal.add(Calendar.SECOND, Math.round(dir * duration % secondsPerDay));
		}
		if(isEnd) {
			refinedEndDate(issueBean, cal);
		} else {
			refinedStartDate(issueBean, cal);
		}
		return cal;
	}

	/**
	 * An end that falls at the beginning of a day is moved back one second into the previous day
	 * and then onto a working day searching backward, passing the free-time flag to the helper.
	 */
	public void refinedEndDate(IIssueBean issueBean, Calendar endCalendar) {
		if(DateTimeUtil.isBeginningOfDayTime(endCalendar)) {
			endCalendar.add(Calendar.SECOND, -1);
			IWorkingDaySetting helper = getWorkingDaySetting(issueBean);
			helper.findWorkingDay(endCalendar, GanttUtil.NEGATIVE_DIRECTION, module.getTimeTypeManager().isFreeTimeIssue(issueBean));
		}
	}
	
	/**
	 * Mirror of refinedEndDate: a start at the end of a day moves one second forward into the next
	 * day, then onto a working day searching forward.
	 */
	public void refinedStartDate(IIssueBean issueBean, Calendar startCalendar) {
		if(DateTimeUtil.isEndOfDayTime(startCalendar)) {
			startCalendar.add(Calendar.SECOND, 1);
			IWorkingDaySetting helper = getWorkingDaySetting(issueBean);
			helper.findWorkingDay(startCalendar, GanttUtil.POSITIVE_DIRECTION, module.getTimeTypeManager().isFreeTimeIssue(issueBean));
		}
	}
	
	/**
	 * The working-day calendar is chosen by the issue's assignee, so two issues in the same module
	 * can follow different calendars.
	 */
	private IWorkingDaySetting getWorkingDaySetting(IIssueBean issueBean) {
		IUserBean u = issueBean.getAssignee();
		return module.getWorkingDayHelper(u);
	}
	
	/**
	 * Free-time issues are left untouched; otherwise a beginning-of-day start becomes the last
	 * second of the previous working day.
	 */
	public void toEndWorkingDayFromStartDate(IIssueBean issueBean, Calendar startCalendar) {
		if(module.getTimeTypeManager().isFreeTimeIssue(issueBean)) return;
		if(DateTimeUtil.isBeginningOfDayTime(startCalendar)) {
			startCalendar.add(Calendar.SECOND, -1);
			IWorkingDaySetting helper = getWorkingDaySetting(issueBean);
			helper.toWorkingDay(startCalendar, GanttUtil.NEGATIVE_DIRECTION);
		}
	}

	/**
	 * Unlike refinedEndDate, this moves a beginning-of-day end to the loading end time of that
	 * same day before searching backward for a working day.
	 */
	public void toEndDateInWorkingDay(IIssueBean issueBean, Calendar endCalendar) {
		if(module.getTimeTypeManager().isFreeTimeIssue(issueBean)) return;
		if(DateTimeUtil.isBeginningOfDayTime(endCalendar)) {
			DateTimeUtil.toLoadingEndTime(endCalendar);
			IWorkingDaySetting helper = getWorkingDaySetting(issueBean);
			helper.toWorkingDay(endCalendar, GanttUtil.NEGATIVE_DIRECTION);
		}
		
	}
	
	public void toStartDateInWorkingDay(IIssueBean issueBean, Calendar startCalendar) {
		if(module.getTimeTypeManager().isFreeTimeIssue(issueBean)) return;
		if(DateTimeUtil.isEndOfDayTime(startCalendar)) {
			startCalendar.add(Calendar.SECOND, 1);
			IWorkingDaySetting helper = getWorkingDaySetting(issueBean);
			helper.toWorkingDay(startCalendar, GanttUtil.POSITIVE_DIRECTION);
		}
		
	}
	
	/**
	 * Inverse of toEndDateInWorkingDay: an end-of-day value is reset to the beginning of that day,
	 * then moved backward onto a working day.
	 */
	public void toEndDateInWorkingDayForUpdate(IIssueBean issueBean, Calendar endCalendar) {
		if(module.getTimeTypeManager().isFreeTimeIssue(issueBean)) return;
		if(DateTimeUtil.isEndOfDayTime(endCalendar)) {
			DateTimeUtil.setBeginningDayTime(endCalendar);
			IWorkingDaySetting helper = getWorkingDaySetting(issueBean);
			helper.toWorkingDay(endCalendar, GanttUtil.NEGATIVE_DIRECTION);
		}
	}
	
	/**
	 * End date priority is plan end field (only when plan dates are configured), then due date,
	 * then resolution date, then completed dependencies; start comes from the plan start field,
	 * then the earliest worklog, then completed dependencies, and each date found this way is
	 * marked fixed.
	 */
	public void setGanttDates(JiraTask jiraTask, IIssueBean issue, boolean baseline, Long duration, JiraTaskList underlyingTasks) {
		Calendar endDate = null;
		boolean fixedStart = false, fixedEnd = false;
		Calendar startDate = null;
		boolean useDueDate = false;
		if(GanttAppContext.getInstance().getConfiguration().hasPlanDate()) {
			
			
			Timestamp planEnd = fieldManager.getCustomEndDate(issue);
			if(planEnd != null) {
				endDate = DateTimeUtil.newCalendar(planEnd);
				fixedEnd = true;
			}
		Timestamp planStart = fieldManager.getCustomStartDate(issue);
			if(planStart != null) {
				startDate = DateTimeUtil.newCalendar(planStart);
				fixedStart = true;
			}
		} 
		
		if(endDate == null) {
			Timestamp timestamp = issue.getDueDate();
			if(timestamp == null) {
				timestamp = issue.getResolutionDate();
			}
			if(timestamp != null) {
				endDate = DateTimeUtil.newCalendar(timestamp);
				// A due or resolution date is pushed to the loading end time and blocks the
				// worklog start below, so such issues get a start only from the plan field or
				// dependencies.
				DateTimeUtil.toLoadingEndTime(endDate);
				useDueDate = true;
				fixedEnd = true;
			}
		}
		
		Calendar earlyStartDate = null;
		// In baseline mode the earliest worklog date is fetched up front, but it is still used
		// only under the same condition as in normal mode.
		if(baseline) {
			earlyStartDate = issue.getEarlyWorklogStartDate();
		}
		if(startDate == null && !useDueDate) {
			if(!baseline) {
				earlyStartDate = issue.getEarlyWorklogStartDate();
			}
			startDate = earlyStartDate;
			if(startDate != null) {
				fixedStart = true;
			}
		}
		boolean isFreeTimeScheduled = module.getTimeTypeManager().isFreeTimeIssue(issue);
		IWorkingDaySetting helper = getWorkingDaySetting(issue);
		if(endDate == null) {
			// Only tasks whose scheduled value is not Auto take dates from completed dependencies;
			// a dependency start on a non-working day goes to the next working day's beginning, an
			// end to a working day's end.
			boolean isFixed = !ScheduledIssueType.Auto.name().equals(jiraTask.getScheduled());
			if(isFixed) {
				if(startDate == null) {
					startDate = DependencyUtil.getDependentCompletedStartDate(this, issue, underlyingTasks);
					if(startDate != null) {
						if(!isFreeTimeScheduled) {
							if(!helper.isWorkingDay(startDate)) {
								DateTimeUtil.setBeginningDayTime(startDate);
								helper.toWorkingDay(startDate, GanttUtil.POSITIVE_DIRECTION);
							}
						}
						fixedStart = true;
					}
				}
				endDate = DependencyUtil.getDependentCompletedEndDate(this, issue, underlyingTasks);
				if(endDate != null) {
					if(!isFreeTimeScheduled) {
						if(!helper.isWorkingDay(endDate)) {
							DateTimeUtil.setEndDayTime(endDate);
							helper.toWorkingDay(endDate, GanttUtil.POSITIVE_DIRECTION);
						}
					}
					fixedEnd = true;
				}
			}
		}
		
		// Dates are written only when found and the fixed flags are set independently, so a task
		// can have a fixed start with a computed end or the reverse.
		if(startDate != null) {
			jiraTask.setStartDate(startDate);
		}
		if(endDate != null) {
			jiraTask.setEndDate(endDate);
		}
		if(fixedStart) {
			jiraTask.setFixedStartDate();
		}
		if(fixedEnd) {
			jiraTask.setFixedEndDate();
		}
	}

	/**
	 * Returns -1 when plan dates are off or either plan field is empty; otherwise the plan end is
	 * moved to the loading end time before the working-day span is measured.
	 */
	public long calcPlanEstimate(IIssueBean issueBean) {
		if(GanttAppContext.getInstance().getConfiguration().hasPlanDate()) {
			Timestamp planStartDate = fieldManager.getCustomStartDate(issueBean);
			
			
			Timestamp planEnd = null;
			Timestamp planEndO = fieldManager.getCustomEndDate(issueBean);
				if(planEndO != null) {
					planEnd = planEndO;
					Calendar planEndCalendar = DateTimeUtil.newCalendar(planEndO);
					DateTimeUtil.toLoadingEndTime(planEndCalendar);
					planEnd = new Timestamp(planEndCalendar.getTimeInMillis());
				}
			
			if(planStartDate != null && planEnd != null) {
				IWorkingDaySetting helper = getWorkingDaySetting(issueBean);
				boolean isFreeTime = module.getTimeTypeManager().isFreeTimeIssue(issueBean);
				return helper.calcEstimate(planStartDate, planEnd, isFreeTime);
			}
		} 
		return -1;
	}
	
	/**
	 * The original estimate wins when present; a missing one is replaced by the plan estimate, and
	 * null is returned when neither exists.
	 */
	public Long processEmptyOriginalEstimate(IIssueBean issueBean) {
		Long originalEstimate = issueBean.getOriginalEstimate();
		if(originalEstimate == null) {
			long planEstimate = calcPlanEstimate(issueBean);
			if(planEstimate != -1) {
				return planEstimate;
			}
		}
		return originalEstimate;
	}
	
	public Long processEmptyEstimate(IIssueBean issueBean) {
		Long estimate = issueBean.getOriginalEstimate();
		if(estimate != null) {
			return estimate;
		}
		long planEstimate = calcPlanEstimate(issueBean);
		if(planEstimate != -1) {
			return planEstimate;
		}
		return null;
	}

	/**
	 * Gathers remaining estimate and time spent over a task tree; the done set keeps an issue that
	 * appears under several parents from being counted twice.
	 */
	class TimerCollector {
		private double totalTimeSpent = 0;
		private long totalEstimate = 0;
		private HashSet<Long> done = new HashSet<Long>();
		
		public void collect(List<JiraTask> tasks) {
			if(tasks == null || tasks.size() <= 0) return;
			for(JiraTask jiraTask : tasks) {
				IIssueBean child = jiraTask.getIssue();
				if(child != null) {
					Long issueId = child.getId();
					if(done.contains(issueId)) {
						continue;
					}
					done.add(issueId);
					List<JiraTask> children = jiraTask.getChildtasks();
					// Only tasks without child tasks add their own figures; tasks with children
					// contribute through recursion into those children.
					if(children.isEmpty()) {
						collect(jiraTask);
					}
					collect(children);
				}
			}
		}
		
		private void collect(JiraTask jiraTask) {
			final IIssueBean child = jiraTask.getIssue();
			
			// Completed issues add nothing, neither their estimate nor their time spent.
			if(!GanttUtil.isCompleted(child)) {
				Long estimate = child.getEstimate();
				Long timeSpent = child.getTimeSpent();
				if(estimate == null) {
					estimate = processEmptyEstimate(child);
				}
				if (timeSpent != null) {
					totalTimeSpent += timeSpent;
				}
				if(estimate != null && estimate > 0) {
					totalEstimate += estimate;
				}
			}
		}
		
		public double getPercentDone() {
			if(totalEstimate > 0) {
				// Example: 3600 s spent and 10800 s still estimated gives 3600 / 14400 * 100 = 25;
				// with no remaining estimate the result is 0 even if time was spent.
				return totalTimeSpent / (totalEstimate + totalTimeSpent) * 100;
			}
			return 0D;
		}
	}
	
	public double calculateParentCompletePercent(JiraTask parent, final List<JiraTask> children) {
		if(children != null && children.size() > 0) {
			TimerCollector collector = new TimerCollector();
			collector.collect(children);
			// The parent's own figures are added after its subtree, and its id is not put in the
			// done set.
			collector.collect(parent);
			return collector.getPercentDone();
		}
		return 0D;
	}
	

	public Long getDuration(IIssueBean issueBean, boolean usingUnit) {
		Long originalEstimate = processEmptyOriginalEstimate(issueBean);
		// Without any estimate, a non-fixed issue with direct subtasks gets no duration; a fixed
		// one is measured from the plan start to the plan end, else due date, else resolution
		// date, with the end pushed to the loading end time.
		if(originalEstimate == null) {
			boolean isFixedScheduledIssue = GanttUtil.isFixedScheduledIssue(issueBean);
			if(IssueLinkHelper.hasDirectSubTasks(issueBean) && !isFixedScheduledIssue) {
				return null;
			}
			if(isFixedScheduledIssue) {
				Timestamp endDate = fieldManager.getCustomEndDate(issueBean);
				Timestamp startDate = fieldManager.getCustomStartDate(issueBean);
				if(endDate == null) {
					endDate = issueBean.getDueDate();
				}
				if(endDate == null) {
					endDate = issueBean.getResolutionDate();
				}
				
				if(endDate != null && startDate != null) {
					Calendar startCalendar = GregorianCalendar.getInstance();
					startCalendar.setTime(startDate);
					Calendar endCalendar = GregorianCalendar.getInstance();
					endCalendar.setTime(endDate);
					DateTimeUtil.toLoadingEndTime(endCalendar);
					IWorkingDaySetting helper = getWorkingDaySetting(issueBean);
					return helper.calcEstimate(startCalendar, endCalendar, module.getTimeTypeManager().isFreeTimeIssue(issueBean));
				}
			}
			return null;
		} else {
			if(usingUnit) {
				Double units = fieldManager.getUnit(issueBean, null);
				if(units == null) {
					return originalEstimate;
				}
				// Scales by units as a percentage: 28800 s at 50 units gives 28800 * 100 / 50 =
				// 57600 s.
				return (long) ((originalEstimate * 100) / units);
			}
			return originalEstimate;
		}
	}
}
