/*
 * Binds a list of Joke objects to rows inflated from view_favorite_item. Each row shows the joke's
 * text. Taps on the text, remove and share views are passed to a FavoriteActionListener as an
 * action code plus the row position. The first time a row is inflated, an AdapterHelper is stored
 * as its tag; it holds the child views and handles their clicks, so recycled rows only need their
 * position and text updated. The listener must be set through setFavoriteActionListener before any
 * row is tapped, because onClick calls it directly.
 */
package com.ixnotor.amthal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnotor.amthal.R;
import com.ixnotor.amthal.adapter.events.FavoriteActionListener;
import com.ixnotor.amthal.model.Joke;

import java.util.List;

public class FavoriteListAdapter extends ArrayAdapter<Joke> {

	private FavoriteActionListener favoriteActionListener;
	
	public FavoriteListAdapter(Context context, int textViewResourceId,
			List<Joke> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.view_favorite_item, null);
			AdapterHelper adapterHelper = new AdapterHelper(view);

			view.setTag(adapterHelper);
		}
		// Reading the tag works for both fresh and recycled rows, since every row this adapter
		// inflates gets a helper just above.
		AdapterHelper adapterHelper = (AdapterHelper) view.getTag();

		// The position must be refreshed on every call because a recycled row may have shown
		// another item; without this, taps would report the old position.
		adapterHelper.setPosition(position);
		
		TextView bodyTextView = adapterHelper.getBodyTextView();
		bodyTextView.setText(getItem(position).getJokeText());

		return view;
	}

	public FavoriteActionListener getFavoriteActionListener() {
		return favoriteActionListener;
	}

	public void setFavoriteActionListener(
			FavoriteActionListener favoriteActionListener) {
		this.favoriteActionListener = favoriteActionListener;
	}
	
	/**
	 * Holds the row's child views and acts as the click listener for all three of them, so one
	 * object serves each row.
	 */
	private class AdapterHelper implements View.OnClickListener{
		int position;
		TextView bodyTextView;
		ImageView deleteImageView;
		ImageView shareImageView;
		
		public AdapterHelper(View parent) {
			bodyTextView = (TextView) parent.findViewById(R.id.view_favorite_body_textView);
			bodyTextView.setOnClickListener(this);
			
			deleteImageView = (ImageView) parent.findViewById(R.id.view_favorite_remove_imageView);
			deleteImageView.setOnClickListener(this);
			
			shareImageView = (ImageView) parent.findViewById(R.id.view_favorite_share_imageView);
			shareImageView.setOnClickListener(this);
		}

		public TextView getBodyTextView() {
			return bodyTextView;
		}


		@Override
		public void onClick(View v) {
			// Maps the tapped child's id to an action code; for example, tapping the remove icon
			// in row 3 calls actionPerformed(CODE_DELETE, 3).
			switch (v.getId()) {
			case R.id.view_favorite_body_textView:
				
				getFavoriteActionListener().actionPerformed(FavoriteActionListener.CODE_TEXT, position);
				
				break;
			case R.id.view_favorite_remove_imageView:
				getFavoriteActionListener().actionPerformed(FavoriteActionListener.CODE_DELETE, position);
				
				break;
			case R.id.view_favorite_share_imageView:
				getFavoriteActionListener().actionPerformed(FavoriteActionListener.CODE_SHARE, position);
				
				break;
			default:
				break;
			}
		}

		public void setPosition(int position) {
			this.position = position;
		}
	}
}
