/*
 * Builds two on-screen feedback elements for onboarding screens: a top-anchored Snackbar carrying
 * an inflated custom layout, and a custom dialog whose work is handed to
 * NordaRex_CustomDialogUtil. generateSnackBar hides the Snackbar's own text and inserts the
 * inflated view in its place. It uses drawableToBitmap to turn the close icon into a bitmap, and
 * tapping that icon dismisses the Snackbar.
 */
package nordarex.com.pay_lib.onboarding.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;

public class NordaRex_OnBoardingUtils
{
	private static LayoutInflater mInflater;
	
	public static void generateSnackBar (final Activity activity, View parent, String maintTextHtml, String subtitle, int color)
	{
		// The Snackbar's built-in message is made invisible below, so the content seen comes from
		// the inflated layout.
		final Snackbar snackbar = Snackbar.make(parent, "", Snackbar.LENGTH_LONG);
		Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
		
		TextView textView = (TextView) snackbarLayout.findViewById(android.support.design.R.id.snackbar_text);
		// INVISIBLE rather than GONE keeps the stock text view in the layout while hiding its
		// content.
		textView.setVisibility(View.INVISIBLE);
		
		mInflater = activity.getLayoutInflater();
		
		View view = mInflater.inflate(R.layout.nordarex_fragment_snackbar, null);
		// The inflater is kept in the static field only for this call and cleared right after, so
		// the Activity is not held after the method returns.
		mInflater = null;
		
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView2);
		Bitmap bitmap = drawableToBitmap(ContextCompat.getDrawable(activity, R.drawable.nordarex_close));
		imageView.setImageBitmap(bitmap);
		
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				snackbar.dismiss();
			}
		});
		
		TextView textView1 = (TextView) view.findViewById(R.id.textView1);
		textView1.setText(maintTextHtml);
		textView1.setTextColor(Color.WHITE);
		
		TextView textView2 = (TextView) view.findViewById(R.id.textView2);
		textView2.setText(subtitle);
		textView2.setTextColor(Color.WHITE);
		
		snackbarLayout.setPadding(0, 0, 0, 0);
		
		// Index 0 puts the custom view before the Snackbar layout's existing children.
		snackbarLayout.addView(view, 0);
		
		View snackbarView = snackbar.getView();
		
		// color must be a color resource id, since it is resolved through ContextCompat.getColor.
		snackbarView.setBackgroundColor(ContextCompat.getColor(activity, color));
		
		// The cast assumes the Snackbar view sits in a FrameLayout. Gravity TOP then moves it from
		// the bottom edge to the top.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
		params.gravity = Gravity.TOP;
		snackbarView.setLayoutParams(params);
		
		snackbar.show();
	}
	
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		
		if (drawable instanceof BitmapDrawable)
		{
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			// A BitmapDrawable is returned as its own bitmap without copying. If that bitmap is
			// null, it falls through to the drawing path.
			if (bitmapDrawable.getBitmap() != null)
			{
				return bitmapDrawable.getBitmap();
			}
		}
		
		Bitmap bitmap;
		
		// Drawables with no intrinsic size, such as a plain color, report -1, so a 1x1 bitmap
		// keeps createBitmap from failing.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
		{
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else
		{
			bitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
		}
		
		Canvas canvas = new Canvas(bitmap);
		
		// The bounds match the bitmap, so the drawable is scaled to fill it.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	public static void showCustomDialog(Activity mActicity, String mTextHtml, String mActionLabelFinish, String buttonLabel, boolean isClosable)
	{
		NordaRex_CustomDialogUtil.getInstance(mActicity).show(mTextHtml, mActionLabelFinish, buttonLabel, isClosable);
	}
}
