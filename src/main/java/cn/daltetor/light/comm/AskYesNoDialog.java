/*
 * Activity shown as a yes/no prompt: show() starts it for a result with an optional title extra,
 * and the two button handlers report RESULT_OK or RESULT_CANCELED to the caller before closing.
 */
package cn.daltetor.light.comm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.daltetor.led.cn.nanguang.R;

public class AskYesNoDialog extends Activity {

	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_yes_no_dialog);
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if( title != null ) {
			TextView t = (TextView)findViewById(R.id.title);
			t.setText(title);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	 public void onOk(View view) {
		 setResult(Activity.RESULT_OK,null);
		 finish();
	 }
	 
	 public void onCancel(View view) {
		 setResult(Activity.RESULT_CANCELED,null);
		 finish();
	 }
	 
	 /**
	  * The activity argument is the request code the caller's onActivityResult receives; a null
	  * title leaves the layout's default text.
	  */
	 public static void show(Activity context, int activity, String title) {
		 Intent intent = new Intent(context, AskYesNoDialog.class);
		 intent.putExtra("title",title);
		 context.startActivityForResult(intent, activity);
	 }
}
