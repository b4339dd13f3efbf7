/*
 * Stand-in for the CalendarView library's month calendar (no registry serves it): a week-day row
 * and a six-week grid of the shown month. A marked day shows its scheme text on its scheme
 * colour; tapping a day selects it; a horizontal swipe or scrollToPre/scrollToNext pages the
 * month; showYearSelectLayout offers a list of years.
 */
package com.haibin.calendarview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class CalendarView extends LinearLayout {

    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    private final TextView[] cells = new TextView[42];

    private final GestureDetector gestureDetector;

    private Map<String, Calendar> schemes = new HashMap<>();

    private int showYear;

    private int showMonth;

    private OnCalendarSelectListener selectListener;

    private OnYearChangeListener yearChangeListener;

    private OnMonthChangeListener monthChangeListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        showYear = getCurYear();
        showMonth = getCurMonth();
        LinearLayout header = addRow();
        for (String name : WEEK) {
            addCell(header).setText(name);
        }
        for (int week = 0; week < 6; week++) {
            LinearLayout row = addRow();
            for (int i = 0; i < 7; i++) {
                final TextView cell = addCell(row);
                cell.setMinHeight((int) (44 * getResources().getDisplayMetrics().density));
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar day = (Calendar) v.getTag();
                        if (day != null && selectListener != null) {
                            // isClick is always true in this stub, while the library also reports
                            // the selections it makes by itself, such as on paging to another
                            // month, with false.
                            selectListener.onCalendarSelect(day, true);
                        }
                    }
                });
                cells[week * 7 + i] = cell;
            }
        }
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                if (velocityX < 0) {
                    scrollToNext(true);
                } else {
                    scrollToPre(true);
                }
                return true;
            }
        });
        showDays();
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView addCell(LinearLayout row) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, 8, 0, 8);
        row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    private void showDays() {
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(showYear, showMonth - 1, 1);
        int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        for (int i = 0; i < cells.length; i++) {
            TextView cell = cells[i];
            int dayOfMonth = i - offset + 1;
            // Days of the neighbouring months stay blank and untappable in this stub, while the
            // library by default fills the grid with them too.
            if (dayOfMonth < 1 || dayOfMonth > days) {
                cell.setTag(null);
                cell.setText("");
                cell.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            Calendar day = new Calendar();
            day.setYear(showYear);
            day.setMonth(showMonth);
            day.setDay(dayOfMonth);
            Calendar scheme = schemes.get(day.toString());
            cell.setTag(scheme != null ? scheme : day);
            if (scheme != null && scheme.getScheme() != null) {
                cell.setText(dayOfMonth + "\n" + scheme.getScheme());
                cell.setBackgroundColor(scheme.getSchemeColor());
                cell.setTextColor(Color.WHITE);
            } else {
                cell.setText(String.valueOf(dayOfMonth));
                cell.setBackgroundColor(Color.TRANSPARENT);
                cell.setTextColor(0xFF333333);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    public int getCurYear() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
    }

    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemes = new HashMap<>(schemeDates);
        showDays();
    }

    /**
     * smoothScroll is ignored here and in scrollToNext, so the month changes at once, unlike the
     * library, which animates the page turn when it is true.
     */
    public void scrollToPre(boolean smoothScroll) {
        showMonth(showMonth == 1 ? showYear - 1 : showYear, showMonth == 1 ? 12 : showMonth - 1);
    }

    public void scrollToNext(boolean smoothScroll) {
        showMonth(showMonth == 12 ? showYear + 1 : showYear, showMonth == 12 ? 1 : showMonth + 1);
    }

    public void showYearSelectLayout(int year) {
        final String[] years = new String[21];
        for (int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(year - 10 + i);
        }
        // This stub opens a dialog of 21 years around the given one, while the library shows its
        // own year-and-month grid inside the view.
        new AlertDialog.Builder(getContext())
                .setItems(years, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int picked = Integer.parseInt(years[which]);
                        if (yearChangeListener != null) {
                            yearChangeListener.onYearChange(picked);
                        }
                        showMonth(picked, showMonth);
                    }
                })
                .show();
    }

    private void showMonth(int year, int month) {
        showYear = year;
        showMonth = month;
        showDays();
        if (monthChangeListener != null) {
            monthChangeListener.onMonthChange(year, month);
        }
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        yearChangeListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }
}
