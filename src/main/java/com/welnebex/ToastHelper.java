/*
 * Shows a long, vertically centered toast whose view comes from R.layout.toast, with its text
 * field filled in. The resource-id overload resolves the string and passes it to the text
 * overload.
 */
package com.welnebex;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {
	  public static void showToast( Context context, ViewGroup layout, int stringId ) {
		  showToast( context, layout, context.getResources().getString( stringId ) );
	  }

	  public static void showToast( Context context, ViewGroup layout, String text ) {
		  /* Load the layout */
		  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  // With a non-null layout, inflate attaches the toast layout to it and returns that
		  // layout, so the text lookup below searches inside the given group.
		  View v = inflater.inflate(R.layout.toast, layout);
		  
		  TextView toast_text = (TextView) v.findViewById(R.id.text);
		  toast_text.setText(text);

		  /* Create and display toast */
		  Toast toast = new Toast(context.getApplicationContext());
		  toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		  toast.setDuration(Toast.LENGTH_LONG);
		  toast.setView(v);
		  toast.show();
	  }
}
