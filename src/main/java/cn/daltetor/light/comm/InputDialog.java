/*
 * Activity used as a modal input or message dialog. The static show, showMessage and inputPassword
 * methods pack the title, initial value, length limit, input type and integer bounds into intent
 * extras, then start it for a result. onCreate reads those extras to set up the EditText and
 * buttons. onOk checks the text against the integer bounds and returns it as the "value" extra
 * with RESULT_OK, while onCancel closes without setting a result.
 */
package cn.daltetor.light.comm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.daltetor.led.cn.nanguang.R;

public class InputDialog extends Activity {
	public static final int INPUT_NONE = 0;
	public static final int INPUT_STRING = 1;
	public static final int INPUT_NUMBER = 2;
	public static final int INPUT_PASSWORD =3;
	
	EditText mText;
	int mInputType;
	int mIntMax = 0;
	int mIntMin = 0;

	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_dialog);
		
		mText = (EditText)findViewById(R.id.value);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if( title != null ) {
			TextView t = (TextView)findViewById(R.id.title);
			t.setText(title);
		}
		
		String v = intent.getStringExtra("value");
		if( v != null ) {
			mText.setText(v);
			mText.setSelection(mText.getText().length());
		}
		
		// 0, the default when the extra is absent, means no length limit.
		int maxLen = intent.getIntExtra("maxLen",0);
		if( maxLen > 0 ) {
			mText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
		}
		
		// Callers that don't set inputType get plain text entry.
		int inputType = intent.getIntExtra("inputType",INPUT_STRING);
		if( inputType == INPUT_NUMBER ) {
			mText.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			// Re-inserts the value with append after the input type change, which leaves the
			// cursor after it.
			if( v != null ) {
				mText.setText("");
				mText.append(v);
			}
		} else if(inputType == INPUT_PASSWORD) {
			mText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if(inputType == INPUT_NONE) {
			// Message mode hides the text field; the ok and cancel extras relabel the buttons.
			mText.setVisibility(View.GONE);
			
			String ok = intent.getStringExtra("ok");
			if( ok != null ) {
				Button okBtn = (Button)findViewById(R.id.ok);
				okBtn.setText(ok);				
			}

			String cancel = intent.getStringExtra("cancel");
			if( cancel != null ) {
				Button cancelBtn = (Button)findViewById(R.id.cancel);
				cancelBtn.setText(cancel);				
			}
		}
		
		// Both default to 0, so the bounds stay off unless a caller passes a maxInt greater than
		// minInt.
		mIntMax = intent.getIntExtra("maxInt",0);
		mIntMin = intent.getIntExtra("minInt",0);
	}
	
	public static class RoundChecker implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}	
	}
	
	/**
	 * The range check runs only when maxInt > minInt; then text that isn't an integer or lies
	 * outside [minInt, maxInt] fails. E.g. with min 1 and max 10, "0" and "abc" fail and "10"
	 * passes; with both at 0, any text passes, even empty text.
	 */
	public boolean checkIntRound() {
		String v = mText.getText().toString();
		
		if( mIntMax > mIntMin ) {
			int nv = 0;
			try {
				nv = Integer.parseInt(v);
			} catch(Exception e) {
				return false;
			}
			if( nv < mIntMin || nv > mIntMax )
				return false;
		}
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		 super.onDestroy();
	}

	 public void onOk(View view) {
		 if( !checkIntRound() ) {
			 // Invalid input shows an error and leaves this activity open for another try.
			 DialogUtils.showMessage(this, R.string.app_name, R.string.error_value);
		 } else {
			 Intent intent = new Intent();
			 String v = mText.getText().toString();
			 intent.putExtra("value", v);
			 setResult(Activity.RESULT_OK,intent);
			 finish();
		 }
	 }
	 
	 public void onCancel(View view) {
		 finish();
	 }
	 
	 /**
	  * Sends no inputType extra, so this is plain text entry; a maxLen of 0 means unlimited.
	  */
	 public static void show(Activity context, int activity, String title, String value, int maxLen) {
		 Intent intent = new Intent(context, InputDialog.class);
		 intent.putExtra("title",title);
		 intent.putExtra("value", value);
		 intent.putExtra("maxLen",maxLen);
		 context.startActivityForResult(intent, activity);		 
	 }

	 public static void showMessage(Activity context, int activity, String title) {
		 showMessage(context,activity,title,null,null);
	 }
	 
	 /**
	  * Null ok or cancel labels are not added, so the layout's button text stays.
	  */
	 public static void showMessage(Activity context, int activity, String title, String ok, String cancel) {
		 Intent intent = new Intent(context, InputDialog.class);
		 intent.putExtra("title",title);
		 intent.putExtra("inputType", INPUT_NONE);
		 if( ok != null ) {
			 intent.putExtra("ok",ok);
		 }
		 if( cancel != null ) {
			 intent.putExtra("cancel",cancel);
		 }
		 
		 context.startActivityForResult(intent, activity);		 
	 }
	 
	 public static void inputPassword(Activity context, int activity, String title, String value, int maxLen) {
		 Intent intent = new Intent(context, InputDialog.class);
		 intent.putExtra("title",title);
		 intent.putExtra("value", value);
		 intent.putExtra("inputType", INPUT_PASSWORD);
		 intent.putExtra("maxLen",maxLen);
		 context.startActivityForResult(intent, activity);		 
	 }
	 
	public static void show(Activity context, int activity,int title_res,String value, int maxLen) {
		String title = context.getString(title_res);
		show(context,activity,title,value,maxLen);
	}

	/**
	 * Numeric entry: the int value becomes the initial text and minInt/maxInt bound the accepted
	 * result; no length limit is sent.
	 */
	public static void show(Activity context, int activity,int title_res,int value, int minInt, int maxInt) {
		String title = context.getString(title_res);
		
		Intent intent = new Intent(context, InputDialog.class);
		intent.putExtra("title",title);
		intent.putExtra("value", Integer.toString(value));
		intent.putExtra("inputType", INPUT_NUMBER);
		intent.putExtra("maxInt",maxInt);
		intent.putExtra("minInt",minInt);
		context.startActivityForResult(intent, activity);		 
	}
}
