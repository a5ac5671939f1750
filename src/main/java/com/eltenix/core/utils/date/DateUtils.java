/*
 * Computes a whole-year age from a birth date against the current date, taking either a Date or an
 * "MM/dd/yyyy" string.
 */
package com.eltenix.core.utils.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public int getAge(Date dateOfBirth) {
        Calendar now = Calendar.getInstance();
        Calendar dob = Calendar.getInstance();
        dob.setTime(dateOfBirth);
        int year1 = now.get(Calendar.YEAR);
        int year2 = dob.get(Calendar.YEAR);
        // Example: born 15 Mar 2000, today 10 Mar 2024. The subtraction gives 24, and the day
        // check below lowers it to 23.
        int age = year1 - year2;
        int month1 = now.get(Calendar.MONTH);
        int month2 = dob.get(Calendar.MONTH);
        int day1 = now.get(Calendar.DAY_OF_MONTH);
        int day2 = dob.get(Calendar.DAY_OF_MONTH);

        // Если день рождения еще не наступил, то вычитаем 1
        if ((month2 > month1) || (month2 == month1 && day2 > day1)) {
            age--;
        }
        return Integer.parseInt(Integer.valueOf(age).toString());
    }

    public int getAgeFromBirthdate(String birthdate) {
        Date date;
        int age = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        try {
            // Backslashes are stripped first, so "03\/15\/2000" parses like "03/15/2000". A parse
            // failure or a null input is caught, and the age stays 0.
            date = sdf.parse(birthdate.replace("\\", ""));
            Calendar dob = Calendar.getInstance();
            dob.setTime(date);
            age = getAge(date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return age;
    }
}
