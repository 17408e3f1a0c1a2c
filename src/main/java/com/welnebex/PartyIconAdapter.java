/*
 * Supplies an icon picker view with one square image per party icon resource. The position in
 * iconResIds matches the number in the resource name: position 5 shows ic_partyicon_5. getCount
 * reports how many positions exist, and getView builds the image for each one.
 */
package com.welnebex;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * An adapter for the icon selection screen.
 */
class PartyIconAdapter extends BaseAdapter
{
	// References to our party icons
	public Integer[] iconResIds =
			{
					R.mipmap.ic_partyicon_0,
					R.mipmap.ic_partyicon_1,
					R.mipmap.ic_partyicon_2,
					R.mipmap.ic_partyicon_3,
					R.mipmap.ic_partyicon_4,
					R.mipmap.ic_partyicon_5,
					R.mipmap.ic_partyicon_6,
					R.mipmap.ic_partyicon_7,
					R.mipmap.ic_partyicon_8,
					R.mipmap.ic_partyicon_9,
					R.mipmap.ic_partyicon_10,
					R.mipmap.ic_partyicon_11,
					R.mipmap.ic_partyicon_12,
					R.mipmap.ic_partyicon_13,
					R.mipmap.ic_partyicon_14,
					R.mipmap.ic_partyicon_15,
					R.mipmap.ic_partyicon_16,
					R.mipmap.ic_partyicon_17,
					R.mipmap.ic_partyicon_18,
					R.mipmap.ic_partyicon_19,
					R.mipmap.ic_partyicon_20,
					R.mipmap.ic_partyicon_21,
					R.mipmap.ic_partyicon_22,
					R.mipmap.ic_partyicon_23,
					R.mipmap.ic_partyicon_24,
					R.mipmap.ic_partyicon_25,
					R.mipmap.ic_partyicon_26,
					R.mipmap.ic_partyicon_27,
					R.mipmap.ic_partyicon_28,
					R.mipmap.ic_partyicon_29,
					R.mipmap.ic_partyicon_30,
					R.mipmap.ic_partyicon_31,
					R.mipmap.ic_partyicon_32,
					R.mipmap.ic_partyicon_33,
					R.mipmap.ic_partyicon_34,
					R.mipmap.ic_partyicon_35,
					R.mipmap.ic_partyicon_36,
					R.mipmap.ic_partyicon_37,
					R.mipmap.ic_partyicon_38,
					R.mipmap.ic_partyicon_39,
					R.mipmap.ic_partyicon_40,
					R.mipmap.ic_partyicon_41,
					R.mipmap.ic_partyicon_42,
			};

	private Context context;

	public PartyIconAdapter( Context context )
	{
		this.context = context;
	}

	/**
	 * Scales by the screen density, and the cast drops any fraction: at density 1.5, 60dp is 90px;
	 * at 2.0 it is 120px.
	 */
	private int dpToPx( int dp )
	{
		Resources r = this.context.getResources();
		return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics() );
	}

	@SuppressWarnings( "MethodDoesntCallSuperMethod" )
	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		// A new ImageView is made on every call and convertView is not reused.
		ImageView imageView = new ImageView( this.context );
		// position must lie between 0 and iconResIds.length - 1, or the array access throws.
		imageView.setImageResource( iconResIds[ position ] );
		imageView.setScaleType( ImageView.ScaleType.FIT_CENTER );

		// Each icon cell is 60dp x 60dp
		int px60 = dpToPx( 60 );
		// Width and height are both set from the same value, so each cell is square.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams( px60, px60 );
		imageView.setLayoutParams( layoutParams );

		return imageView;
	}

	@Override
	public int getCount()
	{
		return iconResIds.length;
	}

	@Override
	public Object getItem( int i )
	{
		// Returns null at every position, so a caller gets the resource id from iconResIds
		// instead.
		return null;
	}

	@Override
	public long getItemId( int i )
	{
		// Every position reports the same id, 0.
		return 0;
	}
}
