package com.bradalia.model;

import com.bradalia.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AugustRule extends AugustBaseModel {
    public static final String[] RECURRENCE_DAYS;

    public static final String ID = "RuleID";

    static Map<String, AugustRule> _cache = new HashMap<String, AugustRule>();

    public static final String DATE_FORMAT_PARSE = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String DATE_FORMAT_READABLE = "yyyy-MM-dd'T'HH:mm'Z'";

    private static final LogUtil LOG = LogUtil.getLogger(AugustRule.class);

    static {
        RECURRENCE_DAYS = new String[] {
                "MO", "TU", "WE", "TH", "FR", "SA", "SU"
        };
    }

    protected AugustGuest _guest;

    public AugustRule() {
		super();
	}

	public AugustRule(Map data) {
		super(data);
	}

    public static AugustRule find(String id) {
        return _cache.get(id);
    }

    public static AugustRule save(String id, AugustRule rule) {
        _cache.put(id, rule);
        return rule;
    }

	public static void empty() {
        _cache.clear();
    }

	static final String RECURRENCE = "recurrence";
 	public String getRecurrenceRule() {
		return (String)get(RECURRENCE);
	}
 	
	// Returns the rule start time converted to the local timezone.
 	public Calendar getRuleStartTime(){
 		return getLocalTime(getRuleStartTimeToday());
 	}
 	
 	private static final String START_TIME = "startTime";
 	public Calendar getRuleStartTimeToday(){
		String startDate = (String)get(START_TIME);
		Calendar cal = getTime(startDate);
		if ((cal != null) && (getRecurrenceRule() != null)) {
			// if this is recurring we don't care about year, day, month, just h/m/s/ms, applied to today in UTC
			int h = cal.get(Calendar.HOUR_OF_DAY);
			int m = cal.get(Calendar.MINUTE);
			int s = cal.get(Calendar.SECOND);
			int ms = cal.get(Calendar.MILLISECOND);
			// The time fields are copied onto the current UTC date, so a recurring window is
			// always measured against today in UTC.
			cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.set(Calendar.HOUR_OF_DAY, h);
			cal.set(Calendar.MINUTE, m);
			cal.set(Calendar.SECOND, s);
			cal.set(Calendar.MILLISECOND, ms);
		}
		return cal;
 	}
 	
 	// Returns Calendar object with the point in time specified in time object, but with the local timezone. 
 	public Calendar getLocalTime(Calendar time){
 		if (time == null) {
 			return null;
 		}
 		Calendar cal = new GregorianCalendar(TimeZone.getDefault());
 		// Same instant as the argument; only the zone used for reading fields changes.
 		cal.setTimeInMillis(time.getTimeInMillis());
 		return cal;
 	}
 	
 	// Returns today's start time advanced by the rule duration, as a UTC-based calendar.
 	// Returns null if no start time.
 	public Calendar getRuleEndTimeToday(){
 		Calendar startTimeToday = getRuleStartTimeToday();
 		Calendar cal = null;
 		if(startTimeToday != null){
 	 		long duration = -1;
 	 		try {
				// The duration is in milliseconds and is added to the start. It may be stored as a
				// Long or an Integer, so the Integer cast is the fallback. Example: 09:00 UTC plus
				// 5400000 gives 10:30 UTC.
				duration = (Long)get("duration");
 	 		}catch(ClassCastException e) {
				duration = (Integer)get("duration");
 	 		}
 			long endInMillis = startTimeToday.getTimeInMillis() + duration;
			cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(endInMillis);
 		}
 		return cal;
 	}
 	
 	public Calendar getRuleEndTime(){
 		return getLocalTime(getRuleEndTimeToday());
 	}


    public void setGuest(AugustGuest guest) {
        _guest = guest;
    }

    public AugustGuest getGuest() {
        return _guest;
    }

    // day of the week ok now? ok with recurrence rule (timezone-independent - use UTC)?
    public boolean isValid(){
        // One instant feeds both checks, so the day and the time of day are judged at the same
        // moment.
        Calendar nowCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        boolean isDayOfWeekAllowed = isDayOfWeekAllowed(nowCalendar);
        boolean isTimeOfDayAllowed = isTimeOfDayAllowed(nowCalendar);
        return isDayOfWeekAllowed && isTimeOfDayAllowed;
    }

	// Is today a day of week for which this rule has access?
	public boolean isDayOfWeekAllowed() {
		Calendar nowCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return isDayOfWeekAllowed(nowCalendar);
	}
	
	// Is time in question a day of week for which this rule has access?
	public boolean isDayOfWeekAllowed(Calendar time){
		boolean isAllowed = true;
		String recurRule = getRecurrenceRule();
		if (recurRule != null) {
			time.setFirstDayOfWeek(Calendar.MONDAY); // force Monday as first day of the week
			// index into RECURRENCE_DAYS: Monday -> 0 ... Sunday -> 6
			int day = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			// Starts all false, so a recurring rule with no BYDAY list allows no day.
			boolean[] bDays = new boolean[7];
			queryRecurrenceDays(bDays);
			isAllowed = bDays[day];
		}
		return isAllowed;
	}

	// Has time-of-day window started now, and not expired? (timezone-independent - use UTC)
	public boolean isTimeOfDayAllowed(){
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return isTimeOfDayAllowed(now);
	}
	
	// Has time-of-day window started at given time, and not expired? (timezone-independent - use UTC)
	public boolean isTimeOfDayAllowed(Calendar time){
		boolean isAllowed = false;
		Calendar startCal = getRuleStartTimeToday();
		Calendar endCal = getRuleEndTimeToday();
		if ((startCal != null) && (endCal != null)) {
			long startTime = startCal.getTimeInMillis();
			long endTime = endCal.getTimeInMillis();
			long nowTime = time.getTimeInMillis();
			// Both bounds are inclusive. The result is false whenever the start or end is missing.
			if ((nowTime >= startTime) && (nowTime <= endTime)) { // inclusive of end time
				isAllowed = true;
			}//otherwise, not allowed (before start time or after end time)
		}
		return isAllowed;
	}
 	
	// If there is a recurrence rule, update array at given pointer with set days.
	public void queryRecurrenceDays(boolean[] daysUpdate){
		String rule = getRecurrenceRule();
		String byDaysPrefix = "BYDAY=";
		// Precondition: a recurrence rule must exist; isDayOfWeekAllowed checks this first. For
		// "FREQ=WEEKLY;BYDAY=MO,WE" indices 0 and 2 are set. Everything after BYDAY= is split on
		// commas, so BYDAY must be the last part. Tokens that match no entry, such as
		// "FR;COUNT=2", are skipped, and without BYDAY the array stays unchanged.
		int byDayIndex = rule.indexOf(byDaysPrefix);
		if (byDayIndex != -1) {
			String daysOfWeek = rule.substring(byDayIndex + byDaysPrefix.length());
			String[] days = daysOfWeek.split(",");
			for (String day : days) {
				int dayIndex = 0;
				for (String search : RECURRENCE_DAYS) {
					if (search.equals(day)) {
						daysUpdate[dayIndex] = true;
						// This day of the week is allowed
						break;
					}
					dayIndex++;
				}
			}
		}
	}

	protected Calendar getTime(String time){
		Calendar ret = null;
		if (time != null) {
			// The parse pattern has no zone field, so a trailing Z is dropped and the text is read
			// as UTC. On a parse failure the error is logged and the calendar keeps the current
			// time rather than returning null.
			if (time.endsWith("Z")) {
				time = time.substring(0, time.length() - 1);
			}
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_PARSE);
			df.setTimeZone(TimeZone.getTimeZone("UTC")); // boundary times should always be UTC
			ret = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			try {
				ret.setTime(df.parse(time));
			} catch (Throwable tr) {
				LOG.error("Error parsing time", tr);
			}
		}
		return ret;
	}

    public enum InviteType {
        ALWAYS, RECURRING, TEMPORARY
    };
}
