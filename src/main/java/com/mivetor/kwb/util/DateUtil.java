/*
 * Formats epoch timestamps and the current date as text in the JVM's default time zone, and finds
 * week boundaries. Most formatters take milliseconds, but getUnixStamp returns seconds. The
 * relative formatters divide their input by 1000 before comparing it with getUnixStamp.
 * convertSmartTime passes older times to formatTime or formatDateTimeSmart, and
 * formatDateTimeSmart picks timeStampToStr2 or timeStampToStr.
 */
package com.mivetor.kwb.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {
	
	public static long getUnixStamp() {
		// Integer division drops the sub-second part, so 12999 ms gives 12.
		return System.currentTimeMillis() / 1000;
	}


	/**
	 * Calendar.add rolls months and years, so on 1 March this gives the last day of February.
	 */
	public static String getYestoryDate(){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(calendar.getTime());
	}
	
	public static String getTodayDate(){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new java.util.Date());
	}
	
	public static String timeStampToStr(long timeStamp){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		// DateFormat.format accepts a Number and reads it as milliseconds since the epoch.
		return sdf.format(Long.valueOf(timeStamp));
	}
	
	
	public static String timeStampToSimpleStr(long timeStamp){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日");
		return sdf.format(Long.valueOf(timeStamp));
	}
	
	public static String timeStampToStr2(long timeStamp){
		SimpleDateFormat sdf=new SimpleDateFormat("MM-dd HH:mm");
		return sdf.format(Long.valueOf(timeStamp));
	}
	
	/**
	 * A timestamp in the current calendar year is shown without the year ("MM-dd HH:mm"). Any
	 * other year is shown without the time ("yyyy-MM-dd").
	 */
	public static String formatDateTimeSmart(long timeStamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int yearNow = calendar.get(Calendar.YEAR);

		calendar.setTimeInMillis(timeStamp);

		if (yearNow == calendar.get(Calendar.YEAR)) {
			return timeStampToStr2(timeStamp);
		} else {
			return timeStampToStr(timeStamp);
		}
	}


    public static String formatDate(long timeStamp) {
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(Long.valueOf(timeStamp));
    }

    public static String formatTime(long timeStamp) {
        String time = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Only the HH:mm part after the space is returned, or null if the formatted text has no
        // whitespace.
        String[] split = sdf.format(Long.valueOf(timeStamp)).split("\\s");
        if (split.length > 1){
            time = split[1];
        }
        return time;
    }


	public static String convertSmartTime(long timeStamp){
		long curTime = getUnixStamp();
		// The remainder is taken on local seconds (epoch seconds plus the zone's offset now), so
		// this is the last local midnight.
		long midnightTime = curTime - ((curTime + TimeZone.getDefault().getOffset(curTime * 1000) / 1000) % 86400);
		long time = curTime - timeStamp / 1000;
        // Seconds since that midnight. At 10:00 local time this is 36000, so "hours ago" covers 1h
        // up to 10h.
        final long secondsSinceMidnight = curTime - midnightTime;
		// At 10:00 local time, 22:00 yesterday is 43200 s ago: that is above 36000 and below
		// 122400, so the result is "昨天 22:00". At 00:30, an event at 23:50 is still "40分钟前". A
		// future timestamp gives a negative time and falls to the last branch.
		if(time < 60 && time >= 0){
			return "刚刚"; 
		} else if (time >= 60 && time < 60 * 60){
			return (time / 60) + "分钟前"; 
		} else if (time >= 60 * 60  && time < secondsSinceMidnight) {
			return (time / 60 / 60) + "小时前";
		} else if (time > secondsSinceMidnight  && time < secondsSinceMidnight + 24 * 60 * 60) {
			return "昨天 " + formatTime(timeStamp);
		} else {
			return formatDateTimeSmart(timeStamp);
		}
	}

	
	public static String convertTimeToFormat2(long timeStamp){
		long curTime = getUnixStamp();
		// Months count as 30 days and years as 360 days, so 45 days gives "1个月前" and 400 days
		// gives "1年前". A future timestamp gives a negative time and reaches the final "刚刚".
		long time = curTime - timeStamp / 1000;
		if(time < 60 && time >= 0){
			return "刚刚";
		} else if (time >= 60 && time < 60 * 60) {
			return (time / 60) + "分钟前"; 
		} else if (time >= 60 * 60 && time < 60 * 60 * 24) {
			return (time / 60 / 60) + "小时前";
		} else if (time >= 60 * 60 * 24 && time < 60 * 60 * 24 * 30) {
			return (time / 60 / 60 / 24) + "天前";
		} else if (time >= 60 * 60 * 24 * 30 && time < 60 * 60 * 24 * 30 * 12) {
			return (time / 60 / 60 / 24 / 30) + "个月前";
		} else if (time >= 60 * 60 * 24 * 30 * 12) {
			return (time / 60 / 60 / 24 / 30 / 12) + "年前";
		}
		return "刚刚";
	}
	
	public static String timeStampToFormat(long timeStamp) {
		long curTime = getUnixStamp();
		long time = curTime - timeStamp / 1000;
		// Whole minutes elapsed, as text; this is negative for a future timestamp.
		return "" + time / 60;
	}
	
	public static String dateToWeek(Date date) {
		Calendar cal  = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		cal.setTime(date);
		// Moving to the Saturday of the Sunday-based week takes both the year label and the week
		// number from that Saturday. So a week spanning New Year is labelled with the new year.
		cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		int weekNum = cal.get(Calendar.WEEK_OF_YEAR);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年");
		String year = sdf.format(cal.getTime());
		return year + weekNum + "周";
	}
	

	/**
	 * 返回之前一周的时间
	 * @param date
	 * @return
	 */
    public static Date getDateBeforeWeek(Date date){  
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		// Calendar is lenient by default, so day minus 7 rolls back into the previous month: in a
		// non-leap year, 3 March gives 24 February.
		now.set(Calendar.DATE, now.get(Calendar.DATE) - 7);
		return now.getTime();
    } 
    
    /**
     * 返回之后一周的时间
     * @param date
     * @return
     */
    public static Date getDateAfterWeek(Date date) {
    	Calendar now = Calendar.getInstance();
		now.setTime(date);
		now.set(Calendar.DATE, now.get(Calendar.DATE) + 7);
		return now.getTime();
    }
    
    
    public static long getStartTimeofWeek(Date date){   
        Calendar targetDate = new GregorianCalendar();   
        targetDate.setTime(date);   
        targetDate.setFirstDayOfWeek(Calendar.SUNDAY);   
        // Only hour, minute and second are reset. The millisecond field left over from date is
        // dropped by the division by 1000, giving Sunday 00:00:00 in epoch seconds.
        targetDate.set(Calendar.HOUR_OF_DAY, 0);
        targetDate.set(Calendar.MINUTE, 0);
        targetDate.set(Calendar.SECOND, 0);   
        targetDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);   
        return targetDate.getTimeInMillis() / 1000;   
    }   
       
    public static long getEndTimeofWeek(Date date){   
        Calendar targetDate = new GregorianCalendar();   
        targetDate.setTime(date);
        targetDate.setFirstDayOfWeek(Calendar.SUNDAY);
        targetDate.set(Calendar.HOUR_OF_DAY, 23);
        targetDate.set(Calendar.MINUTE, 59);   
        targetDate.set(Calendar.SECOND, 59);   
        targetDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        return targetDate.getTimeInMillis() / 1000;   
    }  
}
