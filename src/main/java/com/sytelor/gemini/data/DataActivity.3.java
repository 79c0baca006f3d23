package com.sytelor.gemini.data;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.KeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * Builds one row of views per visible field type inside relativeLayoutDetail. Each row has a label
 * with id index2 + 1, an indicator image with id index2 + 6666666 + 1, and a value view with id
 * index2 + 666666. Focus handling and resizing find sibling views by doing arithmetic on these
 * ids.
 */
public class DataActivity extends AppCompatActivity
{
	private CustomListView lvData;
	private DBHelperFunction mDbHF = null;
	private DataAdapter mDataListAdapter = null;
	private List<Long> mTypeList;
	private Hashtable<Long, FunctionHelper.TypeStruct> mTypes;
	private boolean mInitDetails = true;
    private boolean mEdit = false;

	/**
	 * Holds one media row. An id and type of -1 mean the entry was never filled from the database.
	 */
	private class MediaStruct
	{
		public int mediaId = -1;
		public int mediaType;
		public String mediaPath;

		public MediaStruct()
		{
			mediaId = -1;
			mediaType = -1;
			mediaPath = "";
		}
	}

	/**
	 * A null cursor means a blank record: fields are cleared, dates default to now and ratings to
	 * 0. Otherwise the cursor's column 0 is label_id and field column k is at k + 1. Views are
	 * created only on the first call, while mInitDetails is true; later calls look them up by id
	 * and refill them.
	 */
	private void construct(final Cursor data, boolean editMode)
	{
        mEdit = editMode;

		Cursor cursor = data;
		boolean empty = false;

		if (cursor == null) empty = true;

		RelativeLayout layout = findViewById(R.id.relativeLayoutDetail);
		final RelativeLayout detailHolder = layout;

		// Highlighting happens only in edit mode. Every visible label is first reset to the
		// primary colour and its indicator cleared, then the focused row is marked. From a value
		// id the row's ids follow: for index2 = 2 the value id 666668 gives label 666668 + 1 -
		// 666666 = 3 and indicator 6666669.
		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!mEdit) return;

				TypedValue typedValue = new TypedValue();
				int index2;
				// index walks all types, including hidden ones, so it still lines up with cursor
				// columns. index2 skips hidden types, so view ids stay contiguous.
				for (int index = 0, typeIndex = 0; index < mTypeList.size(); index++)
				{
					if (!mTypes.get(mTypeList.get(index)).typeVisible)
					{
						typeIndex++;
						continue;
					}
					index2 = index - typeIndex;

					getTheme().resolveAttribute(R.attr.textColorPrimary, typedValue, true);
					((TextView) detailHolder.findViewById(index2 + 1)).setTextColor(typedValue.data);
					((ImageView) detailHolder.findViewById(index2 + 6666666 + 1)).setImageDrawable(null);
				}

				if (hasFocus)
				{
					getTheme().resolveAttribute(R.attr.colorListSel, typedValue, true);
					((TextView) detailHolder.findViewById(v.getId() + 1 - 666666)).setTextColor(typedValue.data);
					((ImageView) detailHolder.findViewById(v.getId() + 6666666 + 1 - 666666)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));
				}
			}
		};

		// focus makes sure only the first editable field requests input focus in edit mode.
		int index2 = 0;
        boolean focus = false;
		for (int index = 0, typeIndex = 0; index < mTypeList.size(); index++)
		{
			if (!mTypes.get(mTypeList.get(index)).typeVisible)
			{
				typeIndex++;
				continue;
			}
			index2 = index - typeIndex;
			FunctionHelper.TypeStruct type = mTypes.get(mTypeList.get(index));

			switch (type.typeName)
			{
				case "Text / Memo":
				case "Number":
				{
					EditText edit = null;

					if (mInitDetails)
					{
						edit = new EditText(DataActivity.this);

						// set text attributes
						edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						edit.setMinLines(1);
						edit.setEms(9);
						edit.setMinHeight(FunctionHelper.dpToPx(20, DataActivity.this));
						edit.setMinWidth(FunctionHelper.dpToPx(80, DataActivity.this));
						// Value id for this row: index2 = 0 gives 666666 and index2 = 3 gives
						// 666669. The focus and resize code relies on this offset.
						edit.setId(index2 + 666666);
						edit.setTextColor(getResources().getColor(R.color.textColorPrimary, getTheme()));
						edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
						edit.setGravity(Gravity.TOP);
						edit.setIncludeFontPadding(false);
						edit.setPadding(0, 0, 0, 6);

						edit.setOnFocusChangeListener(focusChangeListener);

						// Forward and down focus go to the next row's value id. After the last row
						// they go to buttonMenu.
						if (index2 < mTypeList.size() - 1)
						{
							edit.setNextFocusForwardId(edit.getId() + 1);
						}
						else
						{
							edit.setNextFocusForwardId(R.id.buttonMenu);
						}

						// The first row's up target is 666666, its own id, so up focus stays on
						// the first field.
						if (index2 == 0) {
							edit.setNextFocusUpId(666666);
						}
						else
						{
							edit.setNextFocusUpId(edit.getId() - 1);
						}

						if (index2 == mTypeList.size() - 1) {
							edit.setNextFocusDownId(R.id.buttonMenu);
						}
						else
						{
							edit.setNextFocusDownId(edit.getId() + 1);
						}

						// setFilters replaces the whole filter array. Number fields lose this
						// length limit once one of the later setFilters calls runs.
						if (type.typeLimit > 0)
						{
                            edit.setFilters(new InputFilter[]
									{new InputFilter.LengthFilter(type.typeLimit)});
                        }

						RelativeLayout.LayoutParams layoutParams =
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.setMargins(30, 0, 0, 20);

						// Each value sits right of its row's indicator. Rows after the first are
						// also placed below the previous row's value view.
						if (index2 == 0) {
							layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + 6666666 + 1);
						}
						else
						{
							layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + 6666666 + 1);
							layoutParams.addRule(RelativeLayout.BELOW, index2 + 666666 - 1);
						}

						detailHolder.addView(edit, layoutParams);
					}
					else
					{
						edit = detailHolder.findViewById(666666 + index2);
					}

					if (empty)
					{
						// clear the field
						edit.setText("");
					}
					else
					{
						// Column index + 1 because column 0 holds label_id.
						if (cursor.getString(index + 1) != null)
						{
							if (mEdit)
							{
								edit.setText(cursor.getString(index + 1));
							}
							else
							{
								if (!cursor.getString(index + 1).isEmpty())
								{
									edit.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

									if (type.typeName.equals("Number"))
									{
										// Filters also apply to setText, so the length limit is
										// dropped before the formatted text and unit are set.
										edit.setFilters(new InputFilter[] { });

                                        if (type.typeFilter.equals("$"))
                                        {
                                            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();

											// The pattern is built from the locale's separators.
											// With ',' and '.', the stored value 1234567.5 shows
											// as "1,234,567.50".
											DecimalFormat df = new DecimalFormat("###" + dfs.getGroupingSeparator() +
													"###" + dfs.getGroupingSeparator() + "##0" +
													dfs.getDecimalSeparator() + "00");

                                            String temp = df.format(Double.parseDouble(cursor.getString(index + 1)));

                                            // typeOptions "1" puts the unit before the value, as
                                            // in "$12.00". Any other value appends it after a
                                            // space, as in "12.00 $".
                                            if (type.typeOptions.equals("1"))
                                            {
                                                edit.setText(type.typeUnit + temp);
                                            }
                                            else
                                            {
                                                edit.setText(temp + " " + type.typeUnit);
                                            }
                                        }
                                        else
                                        {
                                            if (type.typeOptions.equals("1"))
                                            {
                                                edit.setText(type.typeUnit + cursor.getString(index + 1));
                                            }
                                            else
                                            {
                                                edit.setText(cursor.getString(index + 1) + " " + type.typeUnit);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        edit.setText(cursor.getString(index + 1));
                                    }
                                }
                                else
                                {
									edit.setText("");
								}
                            }
                        }
                        else
                        {

							edit.setText("");
						}
					}

					if (mEdit)
					{
						// manage edit
						// change to edit background
						edit.setBackgroundResource(R.drawable.edit_text_selector_edit);

						// edit specific settings
						if (type.typeName.equals("Text / Memo"))
						{
							edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
							edit.setSingleLine(false);
						}
						else if (type.typeName.equals("Number"))
						{
							edit.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
							edit.setSingleLine(true);

							// The filter rebuilds the text as it would look after the edit and
							// rejects the edit (returns "") if that text doesn't fit. Deletions
							// (empty source) are always let through.
							if (type.typeDecimal > 0)
                            {
                                // Number is decimal
								edit.setFilters(new InputFilter[]{new InputFilter()
									{
										@Override
										public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
										{
											if (!source.toString().isEmpty())
											{
												StringBuilder builder = new StringBuilder(dest);
												builder.replace(dstart, dend, source.subSequence(start, end).toString());

												// With typeDecimal = 2, "12", "12." and "-12.34"
												// pass, while "12.345" and "1a" are rejected.
												if (!builder.toString().matches("^[-+]?[0-9]+(\\.[0-9]{0," + type.typeDecimal + "})?$"))
												{
													if (source.length() == 0)
													{
														return dest.subSequence(dstart, dend);
													}
													return "";
												}
											}
											return null;
										}
									}});
							}
							else
							{
								edit.setFilters(new InputFilter[]{new InputFilter() {
									@Override
									public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
										if (!source.toString().isEmpty())
										{
											StringBuilder builder = new StringBuilder(dest);
											builder.replace(dstart, dend, source.subSequence(start, end).toString());

											// Whole numbers only: an optional leading minus
											// followed by digits. An empty field and a lone "-"
											// are both allowed.
											if (!builder.toString().matches("^-?[0-9]*$"))
											{
												if (source.length() == 0)
												{
													return dest.subSequence(dstart, dend);
												}
												return "";
											}
										}
										return null;
									}
								}});
							}
						}

						// Restores the key listener that view mode parked in the tag, so the
						// keyboard works again.
						if (edit.getTag() != null) {
							edit.setKeyListener((KeyListener) edit.getTag());
						}

						// resize label and indicator to the field height after text changes
						final int id2 = edit.getId();
						// Keeps the label and indicator as tall as the field while its line count
						// changes.
						edit.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(final CharSequence s, int start, int before, int count) {
								// Waits 200 ms so the field has been laid out at its new height
								// before it is measured.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										final TextView view = detailHolder.findViewById(id2 - 666666 + 1);
										final View temp = detailHolder.findViewById(id2);

										if (temp == null || view == null) return;

										ViewGroup.LayoutParams params = view.getLayoutParams();

										// A height of 0 means the field isn't laid out yet, so the
										// previous height is kept.
										if (temp.getHeight() != 0)
										{
											params.height = temp.getHeight();
										}

										view.setLayoutParams(params);

										final ImageView imageView = detailHolder.findViewById(id2 - 666666 + 6666666 + 1);
										params = imageView.getLayoutParams();

										if (temp.getHeight() != 0)
										{
											params.height = temp.getHeight();
										}

										imageView.setLayoutParams(params);
									}
								}, 200);
							}

							@Override
							public void afterTextChanged(Editable s) {

							}
						});

						// set input focus
                        if (!focus)
                        {
                            // Only the first editable field gets focus; focus is set so later
                            // fields skip this.
                            edit.requestFocus();
                            focus = true;
                        }
                    }
					else
					{
                        // change to normal background
						edit.setBackgroundResource(R.drawable.edit_text_selector_normal);

						// edit specific settings
                        if (type.typeName.equals("Text / Memo"))
                        {
                            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            if (type.typeFilter.equals("0"))
                            {
                                edit.setSingleLine(true);
                            }
                        }
                        else if (type.typeName.equals("Number"))
                        {
                            edit.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
							edit.setFilters(new InputFilter[] { });
                        }

						// remove keyboard
						edit.setTag(edit.getKeyListener());
						// The key listener is saved in the tag before being cleared, so edit mode
						// can restore it. With no key listener, no keyboard appears and the text
						// cannot be typed over.
						edit.setKeyListener(null);
					}
					break;
				}

				case "Date":
				{
					int id2 = index2 + 666666;
					// Date rows are always rebuilt, whatever mInitDetails says, because their
					// inner content differs between edit and view mode.
					View view = detailHolder.findViewById(id2);
					if (view != null)
					{
						detailHolder.removeView(view);
					}

					// get date mode from type filter
                    int dateMode = 0;
					// typeFilter picks the date mode. A non-numeric filter leaves mode 0.
					try
					{
						dateMode = Integer.parseInt(type.typeFilter);
					}
					catch (NumberFormatException ex)
					{

					}

					view = getLayoutInflater().inflate(R.layout.vertical_layout_placeholder, null);

					view.setFocusable(true);
					view.setOnFocusChangeListener(focusChangeListener);

					if (index2 < (mTypeList.size() - 1))
					{
						view.setNextFocusForwardId(id2 + 1);
					}
					else
					{
						view.setNextFocusForwardId(R.id.buttonMenu);
					}

					if (index2 == 0) {
						view.setNextFocusUpId(666666);
					}
					else
					{
						view.setNextFocusUpId(id2 - 1);
					}

					if (index2 == mTypeList.size() - 1) {
						view.setNextFocusDownId(R.id.buttonMenu);
					}
					else
					{
						view.setNextFocusDownId(id2 + 1);
					}

					RelativeLayout.LayoutParams layoutParams =
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + 6666666 + 1);
					layoutParams.addRule(RelativeLayout.BELOW, id2 - 1);

					layoutParams.setMargins(30, 0, 0, 20);

					view.setId(id2);

					detailHolder.addView(view, layoutParams);

					LinearLayout dateInsert = view.findViewById(R.id.layoutDateInsert);

					// A blank record shows the current time. An existing record with a null or
					// unparsable value shows the epoch (Date(0)).
					Date date = new Date();
					if (!empty)
					{
						if (cursor.getString(index + 1) != null)
						{
							try
							{
								// The stored value is milliseconds as text, shifted to the default
								// time zone before display.
								long time = DateTimeHelper.toLocalTime(
										Long.valueOf(cursor.getString(index + 1)),
										TimeZone.getDefault());
								date = new Date(time);
							}
							catch (NumberFormatException e)
							{
								date = new Date(0);
							}
						}
						else
						{
							date = new Date(0);
						}

					}

					if (mEdit)
					{
						View beforeView = null;
						if (index2 > 0)
							beforeView = detailHolder.findViewById(id2 - 1);

						int afterId = R.id.buttonMenu;
						if (index2 < (mTypeList.size() - 1))
							afterId = id2 + 1;

						// The calendar takes the stored date only for existing records, so a new
						// record starts at now.
						Calendar cal = Calendar.getInstance(getResources().getConfiguration().getLocales().get(0));
						if (!empty)
							cal.setTime(date);

						dateInsert.setGravity(Gravity.TOP);
						dateInsert.addView(setupDateTime(dateMode, beforeView, afterId, view, dateInsert, cal));

						EditText editText = dateInsert.findViewById(R.id.editTextDay);

						view.setNextFocusRightId(dateInsert.findViewById(R.id.editTextDay).getId());

                        if (!focus)
                        {
                            editText.requestFocus();
                            focus = true;
                        }
                    }
					else
					{
						String finalDate = "";
						try
                        {
                            // Filter 0 shows date and time, 1 date only, 2 time only. Any other
                            // number leaves the text empty.
                            switch (Integer.valueOf(type.typeFilter))
                            {
                                case 0:
                                    finalDate = DateFormat.format(FunctionHelper.getDateTimeFormat(this), date).toString();
                                    break;
                                case 1:
                                    finalDate = DateFormat.format(FunctionHelper.getDateFormat(), date).toString();
                                    break;
                                case 2:
                                    finalDate = DateFormat.format(FunctionHelper.getTimeFormat(this), date).toString();
                                    break;
                            }
                        }
						catch (NumberFormatException e)
                        {
                            // A non-numeric filter falls back to the date-and-time format.
                            finalDate = DateFormat.format(FunctionHelper.getDateTimeFormat(this), date).toString();
                        }

                        // show date edit text
						EditText edit = new EditText(DataActivity.this);

						// set text attributes
						edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						edit.setMinLines(1);
						edit.setEms(9);
						edit.setMinHeight(FunctionHelper.dpToPx(20, DataActivity.this));
						edit.setMinWidth(FunctionHelper.dpToPx(80, DataActivity.this));
						edit.setId(id2);
						edit.setTextColor(getResources().getColor(R.color.textColorPrimary, getTheme()));
						edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
						edit.setGravity(Gravity.TOP);
						edit.setIncludeFontPadding(false);
						edit.setPadding(0, 0, 0,0);

						edit.setKeyListener(null);

						// Overrides the id set above, so id2 stays unique to the container view
						// that the focus chain and layout rules point at.
						edit.setId(600000);
						edit.setText(finalDate);
						edit.setBackgroundResource(R.drawable.edit_text_selector_normal);

						LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) dateInsert.getLayoutParams();

						lParams.setMargins(0, 0, 0, 0);

						dateInsert.setLayoutParams(lParams);

						dateInsert.addView(edit);
					}
					break;
				}

				// Options are '|'-separated, so "Red|Green|Blue" gives three. An empty option
				// string splits to one empty entry, and continue then skips the field with no view
				// created.
				case "Option Set":
				{
					// split on |
					String[] options = type.typeOptions.split("\\|");

					// check if type options are initialized
					if (options[0].isEmpty()) continue;

					View view = null;
					if (mInitDetails)
					{
						view = getLayoutInflater().inflate(R.layout.detail_option_relative, null);
						int id2 = index2 + 666666;
						view.setId(id2);

						view.setFocusable(true);
						view.setOnFocusChangeListener(focusChangeListener);

						if (index2 < mTypeList.size() - 1)
						{
							view.setNextFocusForwardId(id2 + 1);
						}
						else
						{
							view.setNextFocusForwardId(R.id.buttonMenu);
						}

						if (index2 == 0) {
							view.setNextFocusUpId(666666);
						}
						else
						{
							view.setNextFocusUpId(id2 - 1);
						}

						if (index2 == mTypeList.size() - 1) {
							view.setNextFocusDownId(R.id.buttonMenu);
						}
						else
						{
							view.setNextFocusDownId(id2 + 1);
						}

						RelativeLayout.LayoutParams layoutParams =
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + 6666666 + 1);
						layoutParams.addRule(RelativeLayout.BELOW, index2 + 666666 - 1);
						layoutParams.setMargins(30, 0, 0, 20);

						detailHolder.addView(view, layoutParams);
					}
					else
					{
						view = detailHolder.findViewById(index2 + 666666);
					}

					// get edit text to show selected option
					EditText edit = view.findViewById(R.id.editTextOption);
					edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					// The key listener is parked in the tag and cleared, so the option text can't
					// be typed into.
					edit.setTag(edit.getKeyListener());
					edit.setKeyListener(null);

					// get relative layout to hold the options
					RelativeLayout layout2 = view.findViewById(R.id.optionRelative);

                    if (mEdit)
                    {
                        // hide edit text and show option layout
                        edit.setVisibility(View.GONE);
                        layout2.setVisibility(View.VISIBLE);

						if (empty)
						{
							setupOptionRelative(view, detailHolder, layout2, options, "");
						}
						else
						{
							setupOptionRelative(view, detailHolder, layout2, options, cursor.getString(index + 1));
						}
                    }
                    else
                    {
                        // show edit text and hide option layout
						edit.setVisibility(View.VISIBLE);
						layout2.setVisibility(View.GONE);

						if (empty)
						{
							// Placeholder shown when there is no selection.
							edit.setText("       -       ");
						}
						else
						{
							if (cursor.getString(index + 1) == null)
							{
								edit.setText("       -       ");
							}
							else
							{
								if (cursor.getString(index + 1).isEmpty())
								{
									edit.setText("       -       ");
								}
								else
								{
									edit.setText(cursor.getString(index + 1));
								}
							}
						}

						// View mode still fills the hidden option layout, passing "" for a blank
						// record or a null or empty value.
						setupOptionRelative(view, detailHolder, layout2, options, !empty ? cursor.getString(index + 1) != null ?
								!cursor.getString(index + 1).isEmpty() ?
										cursor.getString(index + 1) : "" : "" : "");
                    }

					break;
				}

				case "Star Rating":
				{
					RatingBar rating = null;
					if (mInitDetails)
					{
						// get layout
						View temp = getLayoutInflater().inflate(R.layout.data_item_rating, null);

						temp.setFocusable(true);
						temp.setOnFocusChangeListener(focusChangeListener);

						if (index2 < mTypeList.size() - 1)
						{
							temp.setNextFocusForwardId(index2 + 666666 + 1);
						}
						else
						{
							temp.setNextFocusForwardId(R.id.buttonMenu);
						}

						if (index2 == 0) {
							temp.setNextFocusUpId(666666);
						}
						else
						{
							temp.setNextFocusUpId(index2 + 666666 - 1);
						}

						if (index2 == mTypeList.size() - 1) {
							temp.setNextFocusDownId(R.id.buttonMenu);
						}
						else
						{
							temp.setNextFocusDownId(index2 + 666666 + 1);
						}

						RelativeLayout.LayoutParams layoutParams =
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + 6666666 + 1);
						layoutParams.addRule(RelativeLayout.BELOW, 666666 + index2 - 1);
						layoutParams.setMargins(0, 0, 0, 20);

						// set rating layout parameters
						rating = temp.findViewById(R.id.ratingBarStars);
						// The inflated container, not the RatingBar, takes the row's value id, so
						// focus chains and label lookups go through it.
						temp.setId(666666 + index2);
						rating.setPadding(0, 0, 0, 0);

						// set number of stars for rating
						rating.setNumStars(type.typeLimit);
						// set step size for rating
						rating.setStepSize(1);

                        // highlight the label on focus
                        rating.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus)
                                {
									TypedValue typedValue = new TypedValue();
                                    int index2;
									for (int index = 0, typeIndex = 0; index < mTypeList.size(); index++)
									{
										if (!mTypes.get(mTypeList.get(index)).typeVisible)
										{
											typeIndex++;
											continue;
										}
										index2 = index - typeIndex;

										getTheme().resolveAttribute(R.attr.textColorPrimary, typedValue, true);
										((TextView) detailHolder.findViewById(index2 + 1)).setTextColor(typedValue.data);
										((ImageView) detailHolder.findViewById(index2 + 6666666 + 1)).setImageDrawable(null);
                                    }
									getTheme().resolveAttribute(R.attr.colorListSel, typedValue, true);
                                    ((TextView) findViewById(temp.getId() + 1 - 666666)).setTextColor(typedValue.data);
									((ImageView) findViewById(temp.getId() + 6666666 + 1 - 666666)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));
                                }
                            }
                        });

                        rating.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent motionEvent) {
								// Touching the stars moves focus to the container so the row's
								// label highlight follows. Returning false lets the RatingBar
								// still handle the touch.
								temp.requestFocusFromTouch();
								return false;
							}
						});

						// add layout to view
						detailHolder.addView(temp, layoutParams);

						temp.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								// While the list has an item click listener, keys are passed on
								// untouched.
								if (lvData.getOnItemClickListener() != null)
								{
									return false;
								}

								// Only key-down changes the rating. Other actions are consumed so
								// they don't act twice.
								if (event.getAction() != KeyEvent.ACTION_DOWN)
								{
									return true;
								}

								// manage rating change
								RatingBar rb = temp.findViewById(R.id.ratingBarStars);

								switch (event.getKeyCode()) {
									// Left and right move the rating one star at a time, kept
									// within 0 and typeLimit. With typeLimit 5 and rating 5, right
									// does nothing.
									case KeyEvent.KEYCODE_DPAD_LEFT: {
										// manage left key
										if (rb.getRating() > 0)
											rb.setRating(rb.getRating() - 1);
										return true;
									}
									case KeyEvent.KEYCODE_DPAD_RIGHT: {
										// manage right key
										if (rb.getRating() < type.typeLimit)
											rb.setRating(rb.getRating() + 1);
										return true;
									}
									default: {
										return false;
									}
								}
							}
						});

					}
					else
					{
						rating = detailHolder.findViewById(R.id.ratingBarStars);
					}

					// set default rating
					if (empty)
						rating.setRating(0);
					else
					{
						if (cursor.getString(index + 1) != null)
						{
							try
							{
								// A null value leaves the rating as it was. A non-numeric value
								// resets it to 0.
								rating.setRating(Float.valueOf(cursor.getString(index + 1)));
							}
							catch (NumberFormatException e)
							{
								rating.setRating(0);
							}
						}
					}

					if (mEdit)
					{
						// enable clicking and touching on the stars
						rating.setIsIndicator(false);
					}
					else
					{
						// disable clicking and touching on the stars
						rating.setIsIndicator(true);
					}
					break;
				}

				case "Media":
				{
					int id2;
					LinearLayout linearLayout2 = null;
					View view = null;

					if (mInitDetails)
					{
						view = getLayoutInflater().inflate(R.layout.data_item_hscroll, null);
						id2 = index2 + 666666;
						view.setId(id2);

						view.setFocusable(true);
						view.setOnFocusChangeListener(focusChangeListener);

						if (index2 < mTypeList.size() - 1)
						{
							view.setNextFocusForwardId(id2 + 1);
						}
						else
						{
							view.setNextFocusForwardId(R.id.buttonMenu);
						}

						if (index2 == 0) {
							view.setNextFocusUpId(666666);
						}
						else
						{
							view.setNextFocusUpId(id2 - 1);
						}

						if (index2 == mTypeList.size() - 1) {
							view.setNextFocusDownId(R.id.buttonMenu);
						}
						else
						{
							view.setNextFocusDownId(id2 + 1);
						}

						ViewContainer container = (ViewContainer) view.getRootView();
						container.setMode(0);

						// set layout parameters
						RelativeLayout.LayoutParams layoutParams =
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + 6666666 + 1);
						layoutParams.addRule(RelativeLayout.BELOW, index2 + 666666 - 1);
						layoutParams.setMargins(20, 10, 0, 10);

						linearLayout2 = view.findViewById(R.id.linearLayoutDataItemScroll);

						detailHolder.addView(view, layoutParams);
					}
					else
					{
						id2 = index2 + 666666;
						view = detailHolder.findViewById(id2);
						linearLayout2 = view.findViewById(R.id.linearLayoutDataItemScroll);
					}

					// clear view
					linearLayout2.removeAllViews();

					// add button to pick media items
                    if (mEdit)
					{
						ImageButton button = new ImageButton(DataActivity.this);

						// Fixed id for the add button. It is shared by every media row.
						button.setId(666665);
						getResources().getDisplayMetrics();
						int imageSize = FunctionHelper.dpToPx(80, DataActivity.this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
						params.setMargins(0, 0, 10, 0);
						button.setLayoutParams(params);
						button.setPadding(0, 0, 0, 0);
						button.setScaleType(ImageView.ScaleType.FIT_CENTER);
						button.setAdjustViewBounds(true);
						button.setBackground(getDrawable(R.drawable.border_selected));
						button.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.add_file_grey, DataActivity.this));

						final View viewMedia = view;

						button.setOnFocusChangeListener(
                                new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    TypedValue typedValue = new TypedValue();
                                    int index2;
                                    for (int index = 0, typeIndex = 0; index < mTypeList.size(); index++) {
                                        if (!mTypes.get(mTypeList.get(index)).typeVisible) {
                                            typeIndex++;
                                        } else {
                                            index2 = index - typeIndex;

                                            getTheme().resolveAttribute(R.attr.textColorPrimary, typedValue, true);
                                            ((TextView) detailHolder.findViewById(index2 + 1)).setTextColor(typedValue.data);
                                            ((ImageView) detailHolder.findViewById(index2 + 6666666 + 1)).setImageDrawable(null);
                                        }
                                    }

                                    getTheme().resolveAttribute(R.attr.colorListSel, typedValue, true);
                                    ((TextView) findViewById(viewMedia.getId() + 1 - 666666)).setTextColor(typedValue.data);
                                    ((ImageView) findViewById(viewMedia.getId() + 6666666 + 1 - 666666)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));
                                }
                            }
                        });

                        linearLayout2.addView(button);

						final LinearLayout lla = linearLayout2;
						final FunctionHelper.TypeStruct typeDef = type;

						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View view) {
								viewMedia.requestFocusFromTouch();
								int index = 0;
								// The count includes the add button itself, which is an
								// ImageButton, hence the minus one below.
								for (int currentIndex = 0; currentIndex < lla.getChildCount(); currentIndex++)
								{
									if (lla.getChildAt(currentIndex) instanceof ImageButton)
									{
										index++;
									}
								}

								// With typeLimit 3, three media buttons plus the add button give
								// 4, so 4 - 1 == 3 blocks a further pick. A typeLimit of 0 means
								// no limit.
								if ((typeDef.typeLimit > 0) && (index - 1 == typeDef.typeLimit))
								{
									Snackbar.make(detailHolder, "Maximum number of media items reached", Snackbar.LENGTH_LONG).show();
									return;
								}

								// The field's type id and target layout are placed on
								// buttonMoveUp's tags before the picker starts.
								ImageButton moveUpButton = findViewById(R.id.buttonMoveUp);
								moveUpButton.setTag(R.string.MEDIA_ID, String.valueOf(typeDef.typeId));
								moveUpButton.setTag(R.string.POSITION, lla);

								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("*/*");

								if (!typeDef.typeFilter.isEmpty())
								{
									switch (typeDef.typeFilter)
									{
										case "Image Files":
										{
											intent.setType("image/*");
											break;
										}

										case "Video Files":
										{
											intent.setType("video/*");
											break;
										}

										case "Audio Files":
										{
											intent.setType("audio/*");
											break;
										}
									}
								}

								// The user may pick several files in one go.
								intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

								Intent chooser = Intent.createChooser(intent, "Choose file(s)");
								startActivityForResult(chooser, 1);
							}
						});
					}


					// Media rows are loaded only for an existing record, using the id of the
					// list's selected item.
					if (!empty)
					{

						// iterate through media items
						List<MediaStruct> list = fetchMedia(
								mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition()).getId(),
								type.typeId);

						int mediaCounter = 0;
						for (MediaStruct item : list)
						{
							// add item to layout
							createMediaButton(item.mediaId, item.mediaType, item.mediaPath, FunctionHelper.getThumbPath(item.mediaPath, String.valueOf(item.mediaType)), mediaCounter, linearLayout2, type.typeId);
							// The first item is created with 0 and every later item with 20.
							if (mediaCounter == 0) mediaCounter = 20;
						}

						// update number of media items database field
						boolean update = true;
						// The field's column stores the media count. It is rewritten when null or
						// when it differs from the number of rows found. If the value can't be
						// parsed, update stays true and it is rewritten too.
						try
						{
							if (cursor.getString(index + 1) == null)
							{
								update = true;
							} else
							{
								update = Integer.valueOf(cursor.getString(index + 1)) != list.size();
							}
						} catch (NumberFormatException e)
						{

						}

						if (update)
						{
							// The column name comes from the cursor and the row key from column 0.
							String sql = "UPDATE label SET " + cursor.getColumnName(index + 1) + "='" + String.valueOf(list.size()) + "' WHERE label_id=" + cursor.getString(0);
							mDbHF.execSql(sql);
						}

						// add a trailing space once
						if (linearLayout2.findViewById(666664) == null)
						{
							// The trailing space is added only once, found by id 666664, so
							// repeated calls don't stack spaces.
							Space space = new Space(DataActivity.this);
							space.setId(666664);
							space.setLayoutParams(new LinearLayout.LayoutParams(1, FunctionHelper.dpToPx(80, DataActivity.this)));
							linearLayout2.addView(space);
						}
					}

					final HorizontalScrollView scrollView = view.findViewById(R.id.scrollViewDataItem);

					// While progressBarHolder is shown, it is shifted by the scroll delta so it
					// stays over the same item. A scroll from 100 to 160 moves it 60 px left.
					scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener()
					{
						@Override
						public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
						{
							FrameLayout holder = findViewById(R.id.progressBarHolder);

							if (holder.getVisibility() == View.VISIBLE)
							{
								holder.setX(holder.getX() + oldScrollX - scrollX);
							}
						}
					});

					break;
				}


			}

		}

		final RelativeLayout layout2 = detailHolder;
		// After 200 ms, once the views have been laid out, each label and indicator is sized to
		// its value view's height. A height of 0 keeps the old size.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int typeCount = 0;

				for (int index = 0; index < mTypeList.size(); index++)
				{
					if (!mTypes.get(mTypeList.get(index)).typeVisible)
					{
						typeCount++;
					}
					else
					{
						int index2 = index - typeCount;
						layout2.getChildAt(index2);

						final TextView textView1 = layout2.findViewById(index2 + 1);
						final View temp = layout2.findViewById(666666 + index2);

						if (temp != null )
						{
							ViewGroup.LayoutParams params = textView1.getLayoutParams();
							if (temp.getHeight() != 0)
							{
								params.height = temp.getHeight();
							}
							textView1.setLayoutParams(params);

							final ImageView imageView = layout2.findViewById(index2 + 6666666 + 1);
							params = imageView.getLayoutParams();
							if (temp.getHeight() != 0)
							{
								params.height = temp.getHeight();
							}

							imageView.setLayoutParams(params);
						}
					}
				}
			}
		}, 200);

		// Later calls reuse the views built on this pass instead of adding new ones.
		if (mInitDetails) mInitDetails = false;
	}

}
