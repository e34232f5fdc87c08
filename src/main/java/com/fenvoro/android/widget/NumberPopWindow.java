/*
 * Popup window with a NumberPicker, a unit label and a save button that the caller wires up to
 * read getSelectedValue. Call setValues before setInitValue, because the range check uses the
 * stored bounds, which start at 0 and 0. The selection is kept as a decimal string, updated by the
 * picker's change listener.
 */
package com.fenvoro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvoro.android.R;

public class NumberPopWindow extends PopupWindow{
	
	private Activity mActivity;
	
	private View rootView;
	
	private TextView tv_unit;
	
	private Button btn_save;
	
	private NumberPicker numberpicker;
	
	/**
	 * Decimal text of the chosen number, for example 7 becomes "7".
	 */
	private String value;
	
	/**
	 * Copies of the picker bounds used by setInitValue. Until setValues runs, both are 0.
	 */
	private int maxval;
	
	private int minval;
	
	public NumberPopWindow(Activity activity){
		super(activity);
		mActivity = activity;
		
		rootView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.number_picker, null, false);
		btn_save = (Button) rootView.findViewById(R.id.btn_save);
		numberpicker = (NumberPicker) rootView.findViewById(R.id.numberpicker);
		tv_unit = (TextView) rootView.findViewById(R.id.tv_unit);
		numberpicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldval,
					int newval) {
				value = newval + "";
			}
		});
		
		this.setContentView(rootView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable so the picker inside the popup can take input.
		this.setFocusable(true);
	}

	public void setUnit(String unit){
		tv_unit.setText(unit);
	}
	
	public void setValues(int minval, int maxval){
		
		this.minval = minval;
		this.maxval = maxval;
		
		// The range passed here is also stored for the check in setInitValue.
		numberpicker.setMinValue(minval);
		
		numberpicker.setMaxValue(maxval);
	}	
	
	public void setInitValue(int value){
		// A value outside the bounds is ignored, and the picker and stored value keep their
		// previous state.
		if(value < this.minval || value > this.maxval){
			return;
		}
		
		numberpicker.setValue(value);
		this.value = value+"";
	}
	
	public String getSelectedValue(){
		// This is null until setInitValue accepts a value or the user scrolls.
		return this.value;
	}
	
	/**
	 * The listener is supplied by the caller, who is expected to read getSelectedValue in it.
	 */
	public void setButtonOnClickListener(View.OnClickListener listener){
		btn_save.setOnClickListener(listener);
		
	}
}
