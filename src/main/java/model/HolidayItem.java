package model;

/**
 * 祝日（T_HOLIDAY の1レコード）。month は Calendar と同じく 0 始まり
 */
public class HolidayItem {
    public int year, month, day;
    public String title;
}
