/*
 * Parses API date strings and turns them into Portuguese display labels. getStringAsDate accepts a
 * full UTC timestamp or a bare date. getDateFormated shows a weekday name for recent dates and "dd
 * Mon" otherwise, getDateFormatedFull gives "dd de Mon de yyyy", and getDateFormatedWithTime adds
 * a São Paulo clock time, falling back to getDateFormated on any failure. The formatting methods
 * cut day, month and year at fixed character positions, so they expect input that starts
 * "yyyy-MM-dd". isAboveEigtheen applies getDiffYears to the persisted user's birthdate.
 */
package nordarex.com.pay_lib.utils;

import android.util.Log;

import nordarex.com.pay_lib.NordaRexPayment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NordaRex_DateUtils {

    /**
     * Tries "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC first, then "yyyy-MM-dd" in the device default zone,
     * and returns null when both fail. parse reads only a prefix of the text, so a timestamp with
     * fractional seconds fails the first pattern and is read by the second as local midnight of
     * its date.
     */
    public static Date getStringAsDate(String date) {
        TimeZone tz = TimeZone.getTimeZone("Etc/GMT");

        SimpleDateFormat sdf;

        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
            sdf.setTimeZone(tz);
            sdf.setLenient(false);
            return sdf.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                sdf.setLenient(false);
                return sdf.parse(date);
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }
    }

    /**
     * An unparseable date makes getTime throw; the catch then leads to the empty string at the
     * end.
     */
    public static String getDateFormated(String date) {
        try {
            Date currentDate = new Date();
            Date dateValue = getStringAsDate(date);
            long diff = currentDate.getTime() - dateValue.getTime();
            // Whole 24-hour periods elapsed, truncated toward zero, so anything from just under 24
            // hours in the future to just under eight days ago falls in the weekday branch.
            int days = (int) (diff / (1000 * 60 * 60 * 24));
            Log.d("DateUtils", "quant dias : " + days);
            if (days < 8 && days >= 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateValue);
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, read in the device default
                // zone.
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == 1) {
                    return "Domingo";
                }
                if (dayOfWeek == 2) {
                    return "Segunda";
                }
                if (dayOfWeek == 3) {
                    return "Terça";
                }
                if (dayOfWeek == 4) {
                    return "Quarta";
                }
                if (dayOfWeek == 5) {
                    return "Quinta";
                }
                if (dayOfWeek == 6) {
                    return "Sexta";
                }
                if (dayOfWeek == 7) {
                    return "Sábado";
                }
            } else {
                // The day keeps its leading zero and is followed by two spaces: month "03" with
                // day "05" gives "05  Mar".
                String day = date.substring(8, 10);
                String monthStr = date.substring(5, 7);
                int month = Integer.parseInt(monthStr);
                if (month == 1) {
                    return day + "  Jan";
                }
                if (month == 2) {
                    return day + "  Fev";
                }
                if (month == 3) {
                    return day + "  Mar";
                }
                if (month == 4) {
                    return day + "  Abr";
                }
                if (month == 5) {
                    return day + "  Mai";
                }
                if (month == 6) {
                    return day + "  Jun";
                }
                if (month == 7) {
                    return day + "  Jul";

                }
                if (month == 8) {
                    return day + "  Ago";
                }
                if (month == 9) {
                    return day + "  Set";
                }
                if (month == 10) {
                    return day + "  Out";
                }
                if (month == 11) {
                    return day + "  Nov";
                }
                if (month == 12) {
                    return day + "  Dez";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Works on text positions only. Input shorter than ten characters throws and yields "", and a
     * month outside 1 to 12 also yields "".
     */
    public static String getDateFormatedFull(String date) {
        try {
            String day = date.substring(8, 10);
            String monthStr = date.substring(5, 7);
            int month = Integer.parseInt(monthStr);
            String year = date.substring(0, 4);
            if (month == 1) {
                return day + " de Jan de " + year;
            }
            if (month == 2) {
                return day + " de Fev de " + year;
            }
            if (month == 3) {
                return day + " de Mar de " + year;
            }
            if (month == 4) {
                return day + " de Abr de " + year;
            }
            if (month == 5) {
                return day + " de Mai de " + year;
            }
            if (month == 6) {
                return day + " de Jun de " + year;
            }
            if (month == 7) {
                return day + " de Jul de " + year;

            }
            if (month == 8) {
                return day + " de Ago de " + year;
            }
            if (month == 9) {
                return day + " de Set de " + year;
            }
            if (month == 10) {
                return day + " de Out de " + year;
            }
            if (month == 11) {
                return day + " de Nov de " + year;
            }
            if (month == 12) {
                return day + " de Dez de " + year;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns the instant plus the destination offset minus the device default offset;
     * sourceTimeZone does not change the value. With the device on UTC and a destination at UTC-3,
     * an instant at 15:00 UTC comes back as 12:00 UTC, which prints as 12:00 locally.
     */
    public static long convertDateTimeZone(long timeInMilliseconds, String sourceTimeZone,
                                           String destinationTimeZone) {

        final TimeZone localTimeZone = TimeZone.getTimeZone(destinationTimeZone);
        final Calendar targetCalendar = Calendar.getInstance(localTimeZone);
        final Calendar sourceCalendar = Calendar.getInstance(TimeZone.getTimeZone(sourceTimeZone));
        sourceCalendar.setTimeInMillis(timeInMilliseconds);
        targetCalendar.setTimeInMillis(sourceCalendar.getTimeInMillis() + localTimeZone.getOffset(sourceCalendar.getTimeInMillis())
                - TimeZone.getDefault().getOffset(sourceCalendar.getTimeInMillis()));

        return targetCalendar.getTimeInMillis();
    }

    public static String getDateFormatedWithTime(String date) {
        try {
            Date source = getStringAsDate(date);
            // The shift makes formatting in the device default zone show the São Paulo wall-clock
            // time.
            Date result = new Date(convertDateTimeZone(source.getTime(), "Etc/GMT", "America/Sao_Paulo"));
            DateFormat hour = new SimpleDateFormat("HH:mm");
            // The shifted date is formatted back into text only so that getDateFormatedFull can
            // cut it by position.
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            return getDateFormatedFull(dfs.format(result)) + " " + hour.format(result);
        } catch (Exception e) {
            // Any failure, including a null from getStringAsDate, falls back to the short label.
            return getDateFormated(date);
        }

    }

    public static String getDateSimpleFormated(Date result) {
        // Spaces surround the slashes, and the date is formatted in the device default zone.
        DateFormat df = new SimpleDateFormat("dd / MM / yy");
        return df.format(result);
    }

    public static String getDateTimeFormated(Date result) {
        DateFormat hour = new SimpleDateFormat("HH:mm");
        return hour.format(result);
    }

    /**
     * Gives the year difference, minus one when last's month and day fall before first's. A first
     * date on day 20 of month 6 and a last date on day 19 of month 6, twenty years later, give 19.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    /**
     * Locale.US sets only the calendar's week rules; the zone is the device default.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * A missing birthdate throws JSONException and an unparseable one gives null, and both return
     * false.
     */
    public static boolean isAboveEigtheen() {
        try {
            JSONObject user = NordaRexPayment.getPersistedUser();

            Date dateBirtday = getStringAsDate(user.getString("birthdate"));
            if (dateBirtday == null) {
                return false;
            }
            int years = getDiffYears(dateBirtday, new Date());
            // The eighteenth birthday itself counts, because getDiffYears subtracts only when
            // last's day is earlier.
            return years >= 18;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
