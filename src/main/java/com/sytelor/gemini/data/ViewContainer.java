package com.sytelor.gemini.data;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Layout that, in edit mode, moves a selection among its children with keys, using setSelected
 * rather than focus. The context must be a DataActivity, because the attachment mode casts it.
 */
public class ViewContainer  extends LinearLayout { 

	//constants
	private static final String TAG = "DataD";

	//members
	private int mMode = FunctionHelper.TYPE_SCROLL_LAYOUT; //mode: attachments or options
	private boolean mEdit = false; //edit flag
	private Context mContext = null;

	public ViewContainer(Context context, AttributeSet attrs) { 
		super(context, attrs);

		//setup context
		mContext = context;
	}

	public void setMode( int mode ){
		mMode = mode;
	}

	public void setEdit( boolean edit ){
		mEdit = edit;
	}

	@Override 
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Outside edit mode, keys pass through to normal LinearLayout dispatch.
		if(!mEdit){

			//update view normally
			return super.dispatchKeyEvent(event);

		}else{

			//listen only to key down event
			int action = event.getAction();
			// Only ACTION_DOWN acts. The other actions of the keys handled below are consumed
			// here; those of any other key, such as back, go on to the default branch.
			int code = event.getKeyCode();
			if(action != KeyEvent.ACTION_DOWN && (code == KeyEvent.KEYCODE_SPACE || code == KeyEvent.KEYCODE_ENTER
					|| code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT))
				return true;

			//get content view
			LinearLayout viewGroup = (LinearLayout) findViewById(R.id.linearLayoutDataItemScroll);
			GridLayout grid = (GridLayout) findViewById(R.id.optionGrid) ;

			//handle remote key events
			int key = event.getKeyCode();
			switch(key){

				//click the selected item
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_ENTER:{

					//make sure we have a handler to click
					if(mMode == FunctionHelper.TYPE_OPTION_LAYOUT){
						for(int i=0; i<grid.getChildCount(); i++){
							if(grid.getChildAt(i) instanceof EditText){
								EditText check = (EditText) grid.getChildAt(i);
								if(check.isSelected()){
									check.setSelected(false);
									check.performClick();
									break;
								}
							}
						}
					}
					else if(mMode == FunctionHelper.TYPE_SCROLL_LAYOUT){
						for(int i=0; i<viewGroup.getChildCount(); i++){
							if(viewGroup.getChildAt(i) instanceof ImageButton){
								ImageButton check = (ImageButton) viewGroup.getChildAt(i);
								if(check.isSelected()){
									check.setSelected(false);
									check.performClick();
									break;
								}
							}
						}
					}
					break;
				}

				//wrap attachment focus left
				case KeyEvent.KEYCODE_DPAD_LEFT:{

					if(mMode == FunctionHelper.TYPE_OPTION_LAYOUT){
						//if data detail
						// look for the selected option
						boolean isSet = false;
						for(int i=0; i<grid.getChildCount(); i++){
							if(grid.getChildAt(i) instanceof EditText){
								EditText config = (EditText) grid.getChildAt(i);
								if(config.isSelected()){
                                    config.setSelected(false);
                                    isSet = true;
                                    // Steps to the previous EditText, skipping at most one other
                                    // view. With [label0, edit1, label2, edit3] and edit3
                                    // selected, child 2 is not an EditText, so edit1 is selected.
                                    // From edit1, with a label at index 0, nothing stays selected.
                                    if(i>0){
                                        if(grid.getChildAt(i-1) instanceof EditText){
                                            grid.getChildAt(i-1).setSelected(true);
                                        }
                                        else{
                                            if((i-1)>0){
                                                grid.getChildAt(i-2).setSelected(true);
                                            }
                                        }
                                    }
                                    else{
                                        grid.getChildAt(0).setSelected(true);
                                    }
									break;
								}
							}
						}

						//if doesnt match any of the config buttons
						if(!isSet){
							// With no EditText selected, child 0 is selected whatever its type.
							grid.getChildAt(0).setSelected(true);
						}

					}
					else if(mMode == FunctionHelper.TYPE_SCROLL_LAYOUT){

						//if data attachment
						//search for selected view
						ImageButton anchorButton = (ImageButton) viewGroup.findViewById(666665);
						boolean isSet = false;
						ImageButton current = null;
						ImageButton selected = null;
						int i;
						for(i=0; i<viewGroup.getChildCount(); i++){
							if(viewGroup.getChildAt(i) instanceof ImageButton){
								current = (ImageButton) viewGroup.getChildAt(i);
								if(current.isSelected()){
                                    current.setSelected(false);

                                    //move selection back if possible
                                    if(i>0){
                                        if(viewGroup.getChildAt(i-1) instanceof ImageButton){
                                            selected = (ImageButton) viewGroup.getChildAt(i-1);
                                            selected.setSelected(true);
                                        }else{
                                            //if top check skip
                                            if(i-1>0){
                                                selected = (ImageButton) viewGroup.getChildAt(i-2);
                                                selected.setSelected(true);
                                            }
                                        }
                                    }else{
                                        //if hit end, set top button
                                        anchorButton.setSelected(true);
                                        selected = null;
                                    }
                                    // The delete control is enabled only when an attachment other
                                    // than the anchor ends up selected. Landing on the anchor or
                                    // on nothing disables it.
                                    isSet = true;
									break;
								}
							}
						}

						//if selection visible on attachments set the buttons
						//else if the selection is on the anchor button, disable button
						if(isSet && (selected != null) && (selected != anchorButton)){
							((DataActivity) mContext).showDeleteAttachment(true, selected);
						}else if(isSet){
							((DataActivity) mContext).showDeleteAttachment(false, null);
						}else{
							//if no selection - select first button as anchor, as the right key does
							if (anchorButton != null){
								anchorButton.setSelected(true);
							}
							((DataActivity) mContext).showDeleteAttachment(false, null);
						}

					}
					break;
				}

				// wrap attachment focus right
				case KeyEvent.KEYCODE_DPAD_RIGHT:{

					if(mMode == FunctionHelper.TYPE_OPTION_LAYOUT){
						//if data detail
						boolean isSet = false;
						for(int i=0; i<grid.getChildCount(); i++){
							if(grid.getChildAt(i) instanceof EditText){
								EditText config = (EditText) grid.getChildAt(i);
								if(config.isSelected()){

									//return if at final option
									if(i == grid.getChildCount()-1){
										// At the last child the selection stays put, and isSet
										// stops child 0 from being picked.
										isSet = true;
										break;
									}
									config.setSelected(false);
									isSet = true;

									//move to next button if it exists
									if(i<grid.getChildCount()-1){
										// From index i, the next EditText is i+1, or i+2 if i+1 is
										// another view and i+2 exists. With [edit0, label1, edit2]
										// and edit0 selected, edit2 is selected.
										if(grid.getChildAt(i+1) instanceof EditText){
											grid.getChildAt(i+1).setSelected(true);
										}
										else{
											if((i+1)<grid.getChildCount()-1){
												grid.getChildAt(i+2).setSelected(true);
											}
										}
									}
									break;
								}
							}
						}

						//if doesnt match any of the options set the first one
						if(!isSet){
							grid.getChildAt(0).setSelected(true);
						}
					}
					else if(mMode == FunctionHelper.TYPE_SCROLL_LAYOUT){

						//search for selected view
						ImageButton anchorButton = (ImageButton) viewGroup.findViewById(666665);
					 	boolean isSet = false;
					 	ImageButton current = null;
						ImageButton selected = null;
						int i;
						for(i=0; i<viewGroup.getChildCount(); i++){
							if(viewGroup.getChildAt(i) instanceof ImageButton){
								current = (ImageButton) viewGroup.getChildAt(i);
								if(current.isSelected()){

									//return if at final attachment
									if(i == viewGroup.getChildCount()-1){
										// At the last child the key is consumed without touching
										// the selection or the delete control.
										return true;
									}
									current.setSelected(false);
									isSet = true;

									//move selection if possible
									if(i<viewGroup.getChildCount()-1){
										if(viewGroup.getChildAt(i+1) instanceof ImageButton){
											selected = (ImageButton) viewGroup.getChildAt(i+1);
											selected.setSelected(true);
										}else{

											//skip if last frame
											if(i+1<viewGroup.getChildCount()-1){
												selected = (ImageButton) viewGroup.getChildAt(i+2);
												selected.setSelected(true);
											}
										}
									}
									break;
								}
							}
						}
						
						//if selection visible on attachments update all buttons
						//else if the selection is on the anchor button, disable button
						if(isSet && (selected != null) && (selected != anchorButton)){
							((DataActivity) mContext).showDeleteAttachment(true, selected);
						}else if(isSet){
							((DataActivity) mContext).showDeleteAttachment(false, null);
						}else{
							//if no selection - select first button as anchor
							if (anchorButton != null){
								// findViewById returns null when no child has id 666665, so the
								// anchor is checked before it is selected.
								anchorButton.setSelected(true);
							}
							((DataActivity) mContext).showDeleteAttachment(false, null);
						}
					}
					break;
				}

				//pass all other keys on normally
				default: {
					return super.dispatchKeyEvent(event);
				}
			}
			// Handled keys are consumed, so the focus navigation in super never sees them.
			return true;
		}
	} 
}
