/*
 * Builds an AlertDialog from a caller-supplied layout in which NumberPickers pick a date and,
 * optionally, a 12-hour time with an AM/PM toggle button. The constructor copies the starting date
 * and time into a private GregorianCalendar, and setUpDateTime or setUpDateOnly must then run
 * before show(), because those methods inflate the view, create the dialog and wire the pickers.
 * In the date-and-time form each picker change calls updateDisplay, which reads every picker
 * through the getters, rebuilds a calendar with buildCalendar and writes the formatted text into
 * the layout's text view. Month and year changes also resize the day range through the shared
 * calendar. The date-only form uses the dialog's OK and Cancel buttons and only writes the picked
 * month and year back to that calendar.
 */
package com.tornelix.gw.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tornelix.mylimo.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePickerDialog {
	private Context context = null;    
	private View view = null;
	private AlertDialog.Builder builder = null;
	private AlertDialog dialog = null;
	private NumberPicker dayPicker = null;
	private NumberPicker monthPicker = null;
	private NumberPicker yearPicker = null;
	private NumberPicker hourPicker = null;
	private Button amPmButton = null;
	private NumberPicker minutePicker = null;
	/**
	 * Working copy of the start date and time; the month and year listeners change it to work out
	 * how many days the chosen month has.
	 */
	private GregorianCalendar calendar = null;
	private Button doneButton;
	private Button nowButton;
	private TextView dateText;

	/**
	 * Copies field by field instead of keeping cal, so listener changes never reach the caller's
	 * calendar; seconds and milliseconds stay those of the moment of construction.
	 */
	public DateTimePickerDialog(Context context, GregorianCalendar cal) 
	{
	   this.context = context;
	   calendar = new GregorianCalendar();
	   calendar.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
	   calendar.set(Calendar.MONTH, cal.get(Calendar.MONTH));
	   calendar.set(Calendar.YEAR, cal.get(Calendar.YEAR));
	   calendar.set(Calendar.HOUR, cal.get(Calendar.HOUR));
	   calendar.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
	   calendar.set(Calendar.AM_PM, cal.get(Calendar.AM_PM));   
	}
	
	/**
	 * Needs dateText and amPmButton, which only setUpDateTime assigns. The text shows the full
	 * weekday, short month, two-digit day, year and 12-hour time with its AM/PM marker.
	 */
	private void updateDisplay() 
	{		
	    GregorianCalendar cal = buildCalendar(getYear(), getMonth(), getDay(), getHour(), getMinute(), getAmPmTag());
	    setDisplayText(new SimpleDateFormat("EEEE, MMM dd, yyyy hh:mm a").format(cal.getTime()));
	}
	
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * The tag holds Calendar.AM or Calendar.PM as an Integer, and only setUpDateTime sets it.
	 */
	public Integer getAmPmTag()
	{
		 return (Integer)amPmButton.getTag();
	}
	
	public int getDay()
	{
		return dayPicker.getCurrent();
	}
	
	/**
	 * Hour is in 12-hour form, 1 to 12; buildCalendar converts it.
	 */
	public int getHour() {
		return hourPicker.getCurrent();
	}

	public int getMinute()
	{
		return minutePicker.getCurrent();
	}

	/**
	 * Month is 1-based here (1 for January), unlike Calendar.MONTH.
	 */
	public int getMonth()
	{
		return monthPicker.getCurrent();
	}

	/**
	 * Turns a 1-based month and a 12-hour hour into a calendar; clear() first leaves seconds,
	 * milliseconds and all other unset fields at zero.
	 */
	public GregorianCalendar buildCalendar(int year, int month, int day, int hour, int minute, int ampm)
	{
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.clear();
	    
	    cal.set(Calendar.YEAR, year);
	    cal.set(Calendar.MONTH, month - 1);
	    cal.set(Calendar.DAY_OF_MONTH, day);
	    
	    // Example: 3 PM becomes 15, 12 PM stays 12, 12 AM becomes 0 and 5 AM stays 5.
	    if (ampm == Calendar.PM) {
	        if (hour != 12){
	            hour += 12;
	        }
	    } else {
	        if (hour == 12){
	            hour = 0;
	        }
	    }
	    
	    cal.set(Calendar.HOUR_OF_DAY, hour);    
	    cal.set(Calendar.MINUTE, minute);
	    
	    return cal;
	}

	public int getYear() 
	{
		return yearPicker.getCurrent();
	}

	/**
	 * The layout must contain the tvDatePickerText, day, month, year, hour, minute, btnAmPm,
	 * btnNow and btnPickupTimePopupDone views. No dialog buttons are added; the done button calls
	 * onClick instead.
	 */
	public void setUpDateTime(int layoutID, DialogInterface.OnClickListener onClick)
	{
	    view = LayoutInflater.from(context).inflate(layoutID, null);
	    builder = new AlertDialog.Builder(context);
	    builder.setView(view);
	    dialog = builder.create();
	    
	    int day = calendar.get(Calendar.DAY_OF_MONTH);
	    int month = calendar.get(Calendar.MONTH);
	    int year = calendar.get(Calendar.YEAR);
	    int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	    // Years run from the current year to twenty years ahead.
	    int max_year = Calendar.getInstance().get(Calendar.YEAR) + 20;
	    int min_year = Calendar.getInstance().get(Calendar.YEAR);
	    int minute = calendar.get(Calendar.MINUTE);
	    int hour = calendar.get(Calendar.HOUR);

	    dateText = (TextView) view.findViewById(R.id.tvDatePickerText);
        dayPicker = (NumberPicker)view.findViewById(R.id.day);
	    dayPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
	    dayPicker.setSpeed(100);
	    // The first day range uses the start month's length, e.g. 30 for April.
	    dayPicker.setRange(1, maxDayOfMonth);
	    dayPicker.setCurrent(day);
	    dayPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
	        public void onChange(NumberPicker picker, int oldVal, int newVal) {
	            updateDisplay();
	        }
	    });


	    monthPicker = (NumberPicker)view.findViewById(R.id.month);
	    monthPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
	    DateFormatSymbols symbols = new DateFormatSymbols();
	    String[] monthNames = symbols.getShortMonths();
	    // The picker runs 1 to 12 with short month names as labels, so setCurrent takes month + 1.
	    monthPicker.setRangeWithLabels(1, 12, monthNames);
	    monthPicker.setSpeed(200);
	    monthPicker.setCurrent(month + 1);
	    monthPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
	        public void onChange(NumberPicker picker, int oldVal, int newVal) {
	            // The day is set to 1 before the month changes so that, e.g., day 31 moving to
	            // February does not roll the calendar into March before getActualMaximum is read.
	            calendar.set(Calendar.DAY_OF_MONTH, 1);
	            calendar.set(Calendar.MONTH, newVal - 1);
	            int selectedDay = dayPicker.getCurrent();                   
                dayPicker.setRange(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                // Clamp: day 31 becomes 30 when a 30-day month is chosen.
                if (selectedDay > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    selectedDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                }
                dayPicker.setCurrent(selectedDay);
                updateDisplay();
	        }
	    });

	    yearPicker = (NumberPicker)view.findViewById(R.id.year);
	    yearPicker.setSpeed(100);
	    yearPicker.setRange(min_year, max_year);
	    yearPicker.setCurrent(year);
	    yearPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
	        public void onChange(NumberPicker picker, int oldVal, int newVal) {
	        
	            // Same clamp as in the month listener, using the month held in calendar; e.g.
	            // February 29 in a leap year becomes 28 when a non-leap year is chosen.
	            calendar.set(Calendar.DAY_OF_MONTH, 1);
	            calendar.set(Calendar.YEAR, newVal);
	            int selectedDay = dayPicker.getCurrent();                   
	            dayPicker.setRange(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

	            if (selectedDay > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
	                selectedDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	            }
	            dayPicker.setCurrent(selectedDay);
	            updateDisplay();
	        }
	    });
	    
	    hourPicker = (NumberPicker)view.findViewById(R.id.hour);
	    hourPicker.setRange(1,12);
	    // Calendar.HOUR gives 0 for twelve o'clock, which is shown as 12; the AM or PM part comes
	    // from the button tag.
	    hourPicker.setCurrent(hour == 0 ? 12 : hour);
	    hourPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
	        public void onChange(NumberPicker picker, int oldVal, int newVal) {
	            updateDisplay();
	        }
	    });
	    
	    doneButton = (Button)view.findViewById(R.id.btnPickupTimePopupDone);
	    doneButton.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v) 
	    	{
				// Reports the choice as BUTTON_POSITIVE to the caller's listener; this handler
				// does not close the dialog, and dismiss() does that.
				onClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			}
	    });

	    nowButton = (Button)view.findViewById(R.id.btnNow);
	    // Moves every picker and the AM/PM button to the current time, then refreshes the text
	    // once. minutePicker is assigned further down this method, before any click can arrive.
	    nowButton.setOnClickListener(new View.OnClickListener() {
	        
	        public void onClick(View v) {
	            GregorianCalendar currentCalendar = new GregorianCalendar();
	            int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
	            int currentMonth = currentCalendar.get(Calendar.MONTH);
	            int currentYear = currentCalendar.get(Calendar.YEAR);
	            int currentHour = currentCalendar.get(Calendar.HOUR);
	            int currentMinute = currentCalendar.get(Calendar.MINUTE);
	            
	            hourPicker.setCurrent(currentHour == 0 ? 12 : currentHour);
	            minutePicker.setCurrent(currentMinute);
	            yearPicker.setCurrent(currentYear);
	            monthPicker.setCurrent(currentMonth + 1);
	            dayPicker.setCurrent(currentDay);
	            amPmButton.setText(currentCalendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
	            amPmButton.setTag(currentCalendar.get(Calendar.AM_PM));
	            updateDisplay();
	        }
	    });
	    
	    minutePicker = (NumberPicker)view.findViewById(R.id.minute);
	    minutePicker.setRange(0,59);
	    minutePicker.setSpeed(100);
	    minutePicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
	    minutePicker.setCurrent(minute);
	    minutePicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
	        public void onChange(NumberPicker picker, int oldVal, int newVal) {
	        	updateDisplay();
	        }
	    });
	    
	    // Assigned after the picker listeners, which only run on later changes; the final
	    // updateDisplay below already needs it.
	    amPmButton = (Button)view.findViewById(R.id.btnAmPm);
	    amPmButton.setText(calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");      
	    amPmButton.setTag(calendar.get(Calendar.AM_PM));
	    amPmButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
	        {            
	            Integer currentAmPmTag = (Integer)amPmButton.getTag();
	            // Toggles between Calendar.AM and Calendar.PM, storing the value in the tag that
	            // getAmPmTag and updateDisplay read.
	            if (currentAmPmTag == Calendar.AM) {
	                ((Button)v).setText("PM");
	                amPmButton.setTag((Integer)Calendar.PM);
	            } else {
	                ((Button)v).setText("AM");
	                amPmButton.setTag((Integer)Calendar.AM);
	            }
	            updateDisplay();
	        }
	    });
	    
	    // Fills the text view once with the start values, since no listener has fired yet.
	    updateDisplay();
	}
	
	/**
	 * Month and year only: OK and Cancel both go to onClick, told apart by its which argument. No
	 * day, time or text views are set up, so updateDisplay, getDay, getHour, getMinute and
	 * getAmPmTag need setUpDateTime instead.
	 */
	public void setUpDateOnly(int layoutID, DialogInterface.OnClickListener onClick)
	{
	    view = LayoutInflater.from(context).inflate(layoutID, null);
	    builder = new AlertDialog.Builder(context);
	    builder.setView(view);
	    builder.setPositiveButton("OK", onClick );
	    builder.setNegativeButton("Cancel", onClick );
	    dialog = builder.create();
	    
	    int month = calendar.get(Calendar.MONTH);
	    int year = calendar.get(Calendar.YEAR);
	    int max_year = Calendar.getInstance().get(Calendar.YEAR) + 20;
	    int min_year = Calendar.getInstance().get(Calendar.YEAR);

	    monthPicker = (NumberPicker)view.findViewById(R.id.month);
	    monthPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
	    DateFormatSymbols symbols = new DateFormatSymbols();
	    // Full month names here, not the short ones used by setUpDateTime.
	    String[] monthNames = symbols.getMonths();
	    monthPicker.setRangeWithLabels(1, 12, monthNames);
	    monthPicker.setSpeed(200);
	    monthPicker.setCurrent(month + 1);
	    monthPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
	        public void onChange(NumberPicker picker, int oldVal, int newVal) {
	            // These listeners only write the new value into calendar; nothing is redrawn.
	            calendar.set(Calendar.MONTH, newVal - 1);
	        }
	    });

	    yearPicker = (NumberPicker)view.findViewById(R.id.year);
	    yearPicker.setSpeed(100);
	    yearPicker.setRange(min_year, max_year);
	    yearPicker.setCurrent(year);
	    yearPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
	        public void onChange(NumberPicker picker, int oldVal, int newVal) {
	        
	            calendar.set(Calendar.YEAR, newVal);
	        }
	    });
	}

	/**
	 * One of the setUp methods must run first, since dialog stays null until then.
	 */
	public void show()
	{
	    dialog.show();
	}

	protected void setDisplayText(String dateTime) {
        dateText.setText(dateTime);
    }
}
