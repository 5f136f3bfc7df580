package dratalix.sqlserverutil;

public class JulianDates
{private static String footprint="$Revision: #1 $";
  /**
   * Indexed by month 1..12: days before that month in a common year. Index 0 is unused.
   */
  static public short[] cumulativeDays={-1,0,31,59,90,120,151,181,212,243,273,304,334};
  static public int epochJulianDay=1721425;

  /**
   * Indexed by month-1. monthIndex*30 plus this entry gives days before the month with a 29-day
   * February: March is 2*30+0 = 60.
   */
  private static int[] leapAdjustments={0,1,0,1,1,2,2,3,4,4,5,5,6};
  static public int leapDaysBefore(int year)
  {
    // Negative years give 0.
    if (year < 0) return 0;
    // First get multiples of 4
    return ((year >> 2) - // These are the multiples of 100 that are present
                  ((year + 52) / 100) + // These are the multiples of four hundred that are present;
                  // integer division always rounds toward 0
                  (((year + 52) / 100 + 1) >> 2)
                 );
  }

  /**
   * Gregorian rule: 1900 is not a leap year, 2000 is.
   */
  static public boolean isLeapYear(int year)
  {
    if ((year % 400)==0) return true;
    if (((year % 4)==0) && (((year % 100)!=0))) return true;
    return false;
  }
  //	Julian days are a continuous count of days from a fixed point in the past.

  static public int toJulianDay(int year,int month,int dayOfMonth)
  {
    int julianDay;
    int monthIndex=month-1;

    julianDay=epochJulianDay; // offset to place in year
    // The tables assume a 29-day February, so one day is taken off for months after February in
    // common years.
    if ((monthIndex > 1) && (!isLeapYear(year))) julianDay--;
    int y=year-1;
    int y4=y/4;
    int y100=y/100;
    int y400=y/400;
    // Example: year 1, month 1, day 1 gives 1721425 + 0 + 0 + 0 + 0 + 1 = 1721426.
    julianDay += ((y * 365) +    // days per year
                  (y4 - y100 + y400) +			// offset for leap years
                  (monthIndex*30)+				// 30 days per month
                  (leapAdjustments[monthIndex])+ // adjust for 28,30,31 day months
                  (dayOfMonth));								// add in the days of this month
    return julianDay;
  }

}
