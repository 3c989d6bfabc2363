/*
 * Date helpers for a start and expiry check: checkAppExpire formats today as yyyy-MM-dd and
 * compares it with two fixed dates, parsing each with that same pattern.
 */
package cn.daltetor.light.comm;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatetimeUtils {
    public static final int DAY_IS_OK=0;
    public static final int DAY_IS_TOO_EARLY=1;
    public static final int DAY_IS_EXPIRE=2;
    
    public final static String beginDate="2015-08-01";
    public final static String expireDate="3015-09-30";

    public static int getWeekOfDate() {  
        Calendar cal = Calendar.getInstance();
        Date curDate = new Date(System.currentTimeMillis());  
        cal.setTime(curDate);
        // Calendar numbers the days from SUNDAY = 1 to SATURDAY = 7.
        return cal.get(Calendar.DAY_OF_WEEK);
    }  

    
    public static String getCurrentDate(String format) {  
        if(null==format){  
            format="yyyy-MM-dd HH:mm:ss";  
        }  
        SimpleDateFormat dformat = new SimpleDateFormat(format);  
        Date now = new Date();  
        return dformat.format(now);  
    }  
    
    /**
     * True only when day1 is strictly later, so equal dates give false; unparseable text throws
     * ParseException.
     */
    public static boolean isDayAfter(String day1, String day2) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date1 = sdf.parse(day1);
        Date date2 = sdf.parse(day2);
        return date1.after(date2);
    }
    
    
    public static int checkAppExpire() {
        // Starts at DAY_IS_EXPIRE, which is also the result if either parse fails.
        int ret=DAY_IS_EXPIRE;
        String now=getCurrentDate("yyyy-MM-dd");
        try {
            Log.d("datetime",Boolean.toString(isDayAfter(DatetimeUtils.beginDate,now))+
                    Boolean.toString(isDayAfter(now,DatetimeUtils.expireDate)));
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        try {
            // A today before beginDate is too early; otherwise any today up to and including
            // expireDate is OK. E.g. 2015-07-31 gives DAY_IS_TOO_EARLY and 2015-08-01 gives
            // DAY_IS_OK.
            if (isDayAfter(DatetimeUtils.beginDate,now))
                ret=DAY_IS_TOO_EARLY;
            else if (!isDayAfter(now,DatetimeUtils.expireDate))
                ret=DAY_IS_OK;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
