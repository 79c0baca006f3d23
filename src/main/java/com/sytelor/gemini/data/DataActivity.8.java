package com.sytelor.gemini.data;

import android.app.Dialog;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import java.util.Calendar;
import java.util.List;

public class DataActivity extends AppCompatActivity {

	SublimePicker mSublimePicker = null;

	/**
	 * The ordinals are written into view tags and compared in the picker callback, so reordering
	 * these constants changes what existing tags mean.
	 */
	public enum SearchDate {
		SEARCH_DATE_RANGE,
		SEARCH_DATE_EXACT
	}

	// dateTime: 0 = date and time, 1 = date only, 2 = time only
	private View setupDateTime(int dateTime, View left, int focusDown, View clickable, LinearLayout layout, Calendar calendar) {

		// Focus listener
		final View theView = clickable;
		final LinearLayout theLayout = layout;

		/**************************************************************************************************************/
		// On touch listener
		/**************************************************************************************************************/
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus is taken before the dialog opens so the focus listener highlights this row
				// while picking.
				theView.requestFocus();

				showPicker(v);
			}
		};

		/**************************************************************************************************************/
		// Focus change (animation) listener
		/**************************************************************************************************************/
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The cast holds because this listener is only attached to the MultiEditText
				// fields below.
				EditText editText = (EditText)view;
				// The icon is looked up in the passed layout, not the inflated view, so it can be
				// null. In that case only the text colours change.
				ImageView imageView = theLayout.findViewById(R.id.imageViewIcon);

				if(hasFocus) {
					// Indicator - change color
					RelativeLayout relativeLayout = findViewById(R.id.relativeLayoutDetail);
					TypedValue typedValue = new TypedValue();
					getTheme().resolveAttribute(R.attr.colorListSel, typedValue, true);
					((TextView)relativeLayout.findViewById(theView.getId() + 1 - 666666)).setTextColor(typedValue.data);

					ImageView imageViewIndicator = relativeLayout.findViewById(theView.getId() + 6666666 + 1 - 666666);
					imageViewIndicator.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));

					editText.setTextColor(DataActivity.this.getColor(R.color.colorListSel));
					editText.setHintTextColor(DataActivity.this.getColor(R.color.colorListAct));

					if(imageView != null) {
						// A tag mode of 2 means time only, so it gets the clock icon. Otherwise
						// the calendar icon is used. A tag without a "|" segment throws
						// ArrayIndexOutOfBoundsException.
						if (Integer.valueOf(imageView.getTag().toString().split("\\|")[1]) == 2) {
							imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock_active, DataActivity.this));
						} else {
							imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar_active, DataActivity.this));
						}
					}
				} else {
					editText.setTextColor(DataActivity.this.getColor(R.color.textColorPrimary));
					editText.setHintTextColor(DataActivity.this.getColor(R.color.textColorSecondary));
					if(imageView != null) {
						if (Integer.valueOf(imageView.getTag().toString().split("\\|")[1]) == 2) {
							imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
						} else {
							imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
						}
					}
				}
			}
		};

		// With no calendar passed in, fields start from the current time in the first configured
		// locale.
		Calendar cal = Calendar.getInstance(getResources().getConfiguration().getLocales().get(0));
		if(calendar != null) {
			cal = calendar;
		}
		LayoutInflater mInflater = LayoutInflater.from(this);
		View view;
		String format = FunctionHelper.getDateFormat();
		if(dateTime == 0) {
			format = FunctionHelper.getDateTimeFormat(this);
			view = mInflater.inflate(R.layout.search_date_time_exact, null);
			LinearLayout linearLayout = view.findViewById(R.id.linearLayoutDateMargin);
			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);
			linearLayout.setLayoutParams(layoutParams);
		} else {
			view = mInflater.inflate(R.layout.search_date_exact, null);
			if(dateTime == 2) {
				format = FunctionHelper.getTimeFormat(this);
			}
			LinearLayout linearLayout = view.findViewById(R.id.linearLayoutDateMargin);

			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);
			linearLayout.setLayoutParams(layoutParams);
		}
		// Move focus right from the root layout to the first input field
		layout.setNextFocusRightId(view.findViewById(R.id.editTextDay).getId());
		// Get ImageView and add proper icons
		ImageView imageView = view.findViewById(R.id.imageViewIcon);
		if(dateTime == 2) {
			imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, this));
		} else {
			imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, this));
		}
		imageView.setOnClickListener(onClickListener);
		// Tag is: Search type | Internal mode
		imageView.setTag(String.valueOf(SearchDate.SEARCH_DATE_EXACT.ordinal()) + "|" + String.valueOf(dateTime));

		MultiEditText dayNumberEditText = view.findViewById(R.id.editTextDay);
		MultiEditText monthNumberEditText = view.findViewById(R.id.editTextMonth);
		MultiEditText yearNumberEditText = view.findViewById(R.id.editTextYear);

		if(left != null) {
			dayNumberEditText.setNextFocusLeftId(left.getId());
		}
		dayNumberEditText.setNextFocusForwardId(focusDown);
		monthNumberEditText.setNextFocusForwardId(focusDown);
		yearNumberEditText.setNextFocusForwardId(focusDown);

		dayNumberEditText.setGravity(Gravity.TOP);
		monthNumberEditText.setGravity(Gravity.TOP);
		yearNumberEditText.setGravity(Gravity.TOP);

		dayNumberEditText.setOnFocusChangeListener(onFocusChangeListener);
		monthNumberEditText.setOnFocusChangeListener(onFocusChangeListener);
		yearNumberEditText.setOnFocusChangeListener(onFocusChangeListener);

		MultiEditText hourNumberEditText = null; MultiEditText minuteNumberEditText = null; MultiEditText amPmEditText = null;
		if(dateTime == 0) {
			hourNumberEditText = view.findViewById(R.id.editTextHour);
			minuteNumberEditText = view.findViewById(R.id.editTextMinute);
			amPmEditText = view.findViewById(R.id.editTextAmPm);
			hourNumberEditText.setNextFocusForwardId(focusDown);
			minuteNumberEditText.setNextFocusForwardId(focusDown);
			amPmEditText.setNextFocusForwardId(focusDown);
			hourNumberEditText.setOnFocusChangeListener(onFocusChangeListener);
			minuteNumberEditText.setOnFocusChangeListener(onFocusChangeListener);
			amPmEditText.setOnFocusChangeListener(onFocusChangeListener);
		}

		// The three fields are reused by position. A format starting with "d" puts the
		// day-of-month value in the first field. Otherwise the first two fields swap roles, so the
		// month value goes into the first field.
		if(dateTime == 1) {
			if (format.toLowerCase().startsWith("d")) {
				yearNumberEditText.setProperties(0, 9999, 2, cal.get(Calendar.YEAR), dayNumberEditText);
				dayNumberEditText.setProperties(1, (long) 31, 0, cal.get(Calendar.DAY_OF_MONTH), null);
				monthNumberEditText.setProperties(1, 12, 1, cal.get(Calendar.MONTH), dayNumberEditText);
				// This runs after the month and year fields are set up, because it reads their
				// text. Integer.valueOf throws NumberFormatException if the year text is empty or
				// not a plain integer.
				dayNumberEditText.setMonth(monthNumberEditText.getText().toString());
				dayNumberEditText.setYear(Integer.valueOf(yearNumberEditText.getText().toString()));
			} else {
				yearNumberEditText.setProperties(0, 9999, 2, cal.get(Calendar.YEAR), monthNumberEditText);
				monthNumberEditText.setProperties(1, (long) 31, 0, cal.get(Calendar.DAY_OF_MONTH), null);
				dayNumberEditText.setProperties(1, 12, 1, cal.get(Calendar.MONTH), monthNumberEditText);
				monthNumberEditText.setMonth(dayNumberEditText.getText().toString());
				monthNumberEditText.setYear(Integer.valueOf(yearNumberEditText.getText().toString()));
			}
		} else if(dateTime == 2) {
			// In time-only mode the day, month and year fields hold hour, minute and AM/PM. An "a"
			// in the format means a 12-hour clock, so the AM/PM field is shown. Otherwise it is
			// hidden.
			if(format.toLowerCase().contains("a")) {
				yearNumberEditText.setVisibility(View.VISIBLE);
				dayNumberEditText.setProperties(1, 12, 3, cal.get(Calendar.HOUR_OF_DAY), null);
				yearNumberEditText.setProperties(0, 1, 5, cal.get(Calendar.AM_PM), null);
			} else {
				yearNumberEditText.setVisibility(View.GONE);
				dayNumberEditText.setProperties(0, 23, 3, cal.get(Calendar.HOUR_OF_DAY), null);
			}
			monthNumberEditText.setProperties(0, 59, 4, cal.get(Calendar.MINUTE), null);
		} else if(dateTime == 0) {
			if (format.toLowerCase().startsWith("d")) {
				yearNumberEditText.setProperties(0, 9999, 2, cal.get(Calendar.YEAR), dayNumberEditText);
				dayNumberEditText.setProperties(1, (long) 31, 0, cal.get(Calendar.DAY_OF_MONTH), null);
				monthNumberEditText.setProperties(1, 12, 1, cal.get(Calendar.MONTH), dayNumberEditText);
				dayNumberEditText.setMonth(monthNumberEditText.getText().toString());
				dayNumberEditText.setYear(Integer.valueOf(yearNumberEditText.getText().toString()));
			} else {
				yearNumberEditText.setProperties(0, 9999, 2, cal.get(Calendar.YEAR), monthNumberEditText);
				monthNumberEditText.setProperties(1, (long) 31, 0, cal.get(Calendar.DAY_OF_MONTH), null);
				dayNumberEditText.setProperties(1, 12, 1, cal.get(Calendar.MONTH), monthNumberEditText);
				monthNumberEditText.setMonth(dayNumberEditText.getText().toString());
				monthNumberEditText.setYear(Integer.valueOf(yearNumberEditText.getText().toString()));
			}

			// An "a" in the format turns on the AM/PM field and the 12-hour hour field. Otherwise
			// the AM/PM field is hidden and the hour field is set up for 0-23.
			if(format.toLowerCase().contains("a")) {
				amPmEditText.setVisibility(View.VISIBLE);
				hourNumberEditText.setProperties(1, 12, 3, cal.get(Calendar.HOUR_OF_DAY), null);
				amPmEditText.setProperties(0, 1, 5, cal.get(Calendar.AM_PM), null);
			} else {
				amPmEditText.setVisibility(View.GONE);
				hourNumberEditText.setProperties(0, 23, 3, cal.get(Calendar.HOUR_OF_DAY), null);
			}
			minuteNumberEditText.setProperties(0, 59, 4, cal.get(Calendar.MINUTE), null);
		}

		// Set focus listener on (root view) layout
		final MultiEditText theFocusEditText = dayNumberEditText;
		// Focus that reaches the row container is passed on to its first input field.
		layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					theFocusEditText.requestFocusFromTouch();
				}
			}
		});

		return view;
	}

	/**
	 * *************************************************************************************************************
	 * Sets up the Sublime picker and shows it
	 * ************************************************************************************************************
	 */
	private void showPicker(final View view) {

		LayoutInflater inflater = LayoutInflater.from(this);
		final View dialogView = inflater.inflate(R.layout.date_time_picker, null);
		final Dialog popupWindow = new Dialog(this);
		popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupWindow.setContentView(dialogView);
		mSublimePicker = dialogView.findViewById(R.id.sublime_picker);

		SublimeListenerAdapter listener = new SublimeListenerAdapter() {
			@Override
			public void onCancelled() {
				popupWindow.dismiss();
			}

			@Override
			public void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker,
												SelectedDate selectedDate,
												int hourOfDay, int minute,
												SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
												String recurrenceRule) {
				popupWindow.dismiss();
				ViewGroup layoutMainRows = findViewById(R.id.layoutInsert);
				// The picker's tag holds the view that opened it, and that view's tag is
				// "searchType|dateTime" with an optional third segment. This only works because
				// showPicker sets the picker tag before the dialog is shown.
				String tag = ((View)mSublimePicker.getTag()).getTag().toString();
				int searchDateType = Integer.valueOf(tag.split("\\|")[0]);
				int dateTimeType = Integer.valueOf(tag.split("\\|")[1]);

				Calendar cal = Calendar.getInstance(getResources().getConfiguration().getLocales().get(0));
				// Only the start of the selection is used, and the hour and minute are applied to
				// it afterwards.
				cal.setTime(selectedDate.getStartDate().getTime());
				if(searchDateType == SearchDate.SEARCH_DATE_EXACT.ordinal()) {
					MultiEditText dayNumberEditText, monthNumberEditText, yearNumberEditText, hourNumberEditText, minuteNumberEditText, amPmEditText;
					dayNumberEditText = findViewById(R.id.editTextDay);
					monthNumberEditText = findViewById(R.id.editTextMonth);
					yearNumberEditText = findViewById(R.id.editTextYear);
					if(dateTimeType == 0 || dateTimeType == 1) {
						// The date-time format decides field order for both the date-and-time and
						// date-only modes.
						String format = FunctionHelper.getDateTimeFormat(DataActivity.this);
						if (format.toLowerCase().startsWith("d")) {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
							// Calendar.MONTH is zero-based, so one is added: March gives 2 + 1 =
							// 3.
							monthNumberEditText.setText(String.valueOf(cal.get(Calendar.MONTH) + 1));
						} else {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.MONTH) + 1));
							monthNumberEditText.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
						}
						yearNumberEditText.setText(String.valueOf(cal.get(Calendar.YEAR)));

						if(dateTimeType == 0) {
							cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							cal.set(Calendar.MINUTE, minute);
							hourNumberEditText = findViewById(R.id.editTextHour);
							minuteNumberEditText = findViewById(R.id.editTextMinute);
							amPmEditText = findViewById(R.id.editTextAmPm);
							// Having an AM/PM field means a 12-hour display. Calendar.HOUR runs
							// 0-11, so 15:30 shows hour 3, minute 30 and AM_PM 1.
							if(amPmEditText == null) {
								hourNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
							} else {
								hourNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR)));
							}
							minuteNumberEditText.setText(String.valueOf(cal.get(Calendar.MINUTE)));
							if(amPmEditText != null) {
								amPmEditText.setText(String.valueOf(cal.get(Calendar.AM_PM)));
							}
						}
					} else {
						// In time-only mode the day, month and year fields hold hour, minute and
						// AM/PM, the same as in setupDateTime.
						cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						cal.set(Calendar.MINUTE, minute);
						if(yearNumberEditText == null) {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
						} else {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR)));
						}

						monthNumberEditText.setText(String.valueOf(cal.get(Calendar.MINUTE)));
						if(yearNumberEditText != null) {
							yearNumberEditText.setText(String.valueOf(cal.get(Calendar.AM_PM)));
						}
					}
				} else if(searchDateType == SearchDate.SEARCH_DATE_RANGE.ordinal()) {
					// Range tags carry a third segment. A value of 1 fills the "From" fields, and
					// any other value fills the "To" fields.
					int whichDateTime = Integer.valueOf(tag.split("\\|")[2]);
					MultiEditText dayNumberEditText, monthNumberEditText, yearNumberEditText, hourNumberEditText, minuteNumberEditText, amPmEditText;
					if (whichDateTime == 1) {
						dayNumberEditText = findViewById(R.id.editTextDayFrom);
						monthNumberEditText = findViewById(R.id.editTextMonthFrom);
						yearNumberEditText = findViewById(R.id.editTextYearFrom);
					} else {
						dayNumberEditText = findViewById(R.id.editTextDayTo);
						monthNumberEditText = findViewById(R.id.editTextMonthTo);
						yearNumberEditText = findViewById(R.id.editTextYearTo);
					}

					if (dateTimeType == 0 || dateTimeType == 1) {
						String format = FunctionHelper.getDateTimeFormat(DataActivity.this);
						if (format.toLowerCase().startsWith("d")) {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
							monthNumberEditText.setText(String.valueOf(cal.get(Calendar.MONTH) + 1));
						} else {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.MONTH) + 1));
							monthNumberEditText.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
						}
						yearNumberEditText.setText(String.valueOf(cal.get(Calendar.YEAR)));

						if (dateTimeType == 0) {
							cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							cal.set(Calendar.MINUTE, minute);

							if (whichDateTime == 1) {
								hourNumberEditText = findViewById(R.id.editTextHourFrom);
								minuteNumberEditText = findViewById(R.id.editTextMinuteFrom);
								amPmEditText = findViewById(R.id.editTextAmPmFrom);
							} else {
								hourNumberEditText = findViewById(R.id.editTextHourTo);
								minuteNumberEditText = findViewById(R.id.editTextMinuteTo);
								amPmEditText = findViewById(R.id.editTextAmPmTo);
							}

							if (amPmEditText == null) {
								hourNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
							} else {
								hourNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR)));
							}
							minuteNumberEditText.setText(String.valueOf(cal.get(Calendar.MINUTE)));
							if (amPmEditText != null) {
								amPmEditText.setText(String.valueOf(cal.get(Calendar.AM_PM)));
							}
						}
					} else {
						cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						cal.set(Calendar.MINUTE, minute);

						if (whichDateTime == 1) {
							// In time-only range mode the date field ids are reused for hour,
							// minute and AM/PM.
							hourNumberEditText = findViewById(R.id.editTextDayFrom);
							minuteNumberEditText = findViewById(R.id.editTextMonthFrom);
							yearNumberEditText = findViewById(R.id.editTextYearFrom);
						} else {
							hourNumberEditText = findViewById(R.id.editTextDayTo);
							minuteNumberEditText = findViewById(R.id.editTextMonthTo);
							yearNumberEditText = findViewById(R.id.editTextYearTo);
						}
						if (yearNumberEditText == null) {
							hourNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
						} else {
							hourNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR)));
						}

						minuteNumberEditText.setText(String.valueOf(cal.get(Calendar.MINUTE)));
						if (yearNumberEditText != null) {
							yearNumberEditText.setText(String.valueOf(cal.get(Calendar.AM_PM)));
						}
					}
				}
			}
		};

		int dateTimeType = 0;
		// Segment 1 of the clicked view's tag selects which picker panels are shown.
		dateTimeType = Integer.valueOf(view.getTag().toString().split("\\|")[1]);

		SublimeOptions options = new SublimeOptions();
		int displayDate = 0;
		// The activation flags are added once each, so mode 0 shows both the date and time panels,
		// mode 1 only the date panel and mode 2 only the time panel.
		if(dateTimeType == 0 || dateTimeType == 1) {
			displayDate+= SublimeOptions.ACTIVATE_DATE_PICKER;
		}
		if(dateTimeType == 0 || dateTimeType == 2) {
			displayDate+= SublimeOptions.ACTIVATE_TIME_PICKER;
		}
		options.setDisplayOptions(displayDate);

		mSublimePicker.initializePicker(options, listener);
		// The tag is set on the picker so the callback can find the source view. The picker field
		// is replaced each time a dialog opens.
		mSublimePicker.setTag(view);

		popupWindow.show();
	}

	private void addToDetailList(List<DataItem> array, boolean addToEmpty) {
		// A null list means no results. It shows the empty view instead of touching either
		// adapter.
		if(array != null) {
			mDataListAdapter.addAll(array);
		}
		if(array != null) {
			// Make first one selected
			if (addToEmpty) {
				mDataListAdapter.setCheckedPosition(0);
				fillInData(false);
				mDataListAdapter.notifyDataSetChanged();

				// Tell row adapter too. Content changed and selection changed too
				if (mDataRowAdapter != null) {
					mDataRowAdapter.setCheckedPosition(0);
					mDataRowAdapter.notifyDataSetChanged();
				}
			} else {
				// Appending to a list that already has items calls the row adapter directly, so it
				// must already be set.
				mDataRowAdapter.notifyDataSetChanged();
			}
		} else {
			// Mode 1 shows the empty view with no message. Mode 2 shows a no-results message and
			// hides delete and edit, since nothing is selected. Any other mode leaves the screen
			// unchanged.
			if(mMainMode == 1) {
				showEmptyDatabaseView(true, "");
			} else if(mMainMode == 2) {
				showEmptyDatabaseView(true, "Your search yielded no results. Try again.");
				findViewById(R.id.buttonDelete).setVisibility(View.GONE);
				findViewById(R.id.buttonEdit).setVisibility(View.GONE);
			}
		}
	}

	// Adds rows in bulk
	private void addToRowList(List<DataRow> rows, boolean addToEmpty) {
		// A null list is ignored and the row adapter is left as it is.
		if(rows != null) {
			mDataRowAdapter.addAll(rows);
			mDataRowAdapter.notifyDataSetChanged();
		}
	}

	private DataAdapter mDataListAdapter = null;
	private DataRowAdapter mDataRowAdapter = null;

	int mMainMode = 1;
}
