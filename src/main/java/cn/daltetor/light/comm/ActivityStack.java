/*
 * Tracks open activities in one static stack shared by all instances, so callers can finish the
 * newest one, every instance of a class, or all of them on exit. Creating an instance replaces the
 * shared stack with an empty one, so activities added before that are no longer tracked.
 */
package cn.daltetor.light.comm;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

public class ActivityStack {
	 private static Stack<Activity> mStack;  

	 public ActivityStack() {
	  mStack = new Stack<Activity>();
	 }  

	 public void add(Activity activity) {
	  mStack.add(activity);
	 }
	  
	 public Activity current() {  
		 // Throws NoSuchElementException when the stack is empty, and finish() does the same.
		 return mStack.lastElement();  
	 }  

	 public void finish() {  
		 finish(mStack.lastElement());  
	 }  
	  
	public void finish(Activity activity) {  
		if (activity != null) {  
			mStack.remove(activity);  
			activity.finish();  
		}  
	}
	
	public void finish(Class<?> cls) {  
		// iterate over a copy, finish(Activity) removes from the stack
		for (Activity activity : new ArrayList<Activity>(mStack)) {  
			if (activity.getClass().equals(cls) ) {  
				finish(activity); 
			}  
		}  
	}  

	public void finishAll() {  
		int size = mStack.size();  
		for (int i = 0; i < size; i++) {  
			if (null != mStack.get(i)) {  
				mStack.get(i).finish();  
			}  
		}
		mStack.clear();  
	}
	
	public void AppExit() {
		try {
			finishAll();
		} catch (Exception e) {}
	}
}
