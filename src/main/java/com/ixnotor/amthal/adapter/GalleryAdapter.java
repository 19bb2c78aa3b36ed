/*
 * Supplies gallery item views for a mutable list of jokes. Text jokes get a scrollable text
 * layout; image jokes get an image layout that shows the app icon as a placeholder when no
 * drawable is present. addJoke stamps each new joke with a running index before appending it. Both
 * addJoke and removeJoke notify observers so the attached view refreshes. Item ids are simply list
 * positions.
 */
package com.ixnotor.amthal.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnotor.amthal.R;
import com.ixnotor.amthal.model.Joke;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

	private ArrayList<Joke> items;
	private Context context;
	private Drawable defaultImage;
	/**
	 * Counts only jokes added through addJoke and is never decremented, so indices keep growing:
	 * adding three jokes gives 0, 1, 2, and after removing one, the next added joke gets 3.
	 */
	private int indexTracker = 0;

	private Gallery gallery;

	public GalleryAdapter(ArrayList<Joke> items, Context context) {
		this.setItems(items);
		this.context = context;
		defaultImage = context.getResources().getDrawable(R.drawable.icon);
	}

	@Override
	public int getCount() {
		return getItems().size();
	}

	public void addJoke(Joke joke) {
		joke.setIndex(indexTracker);
		getItems().add(joke);
		indexTracker++;
		notifyDataSetChanged();
	}
	
	/**
	 * The position must lie inside the list, or ArrayList.remove throws IndexOutOfBoundsException.
	 */
	public void removeJoke(int position){
		getItems().remove(position);
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return getItems()
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Joke joke = (Joke) getItem(position);
		// Content is filled in only when no view is passed in; a passed-in view is returned
		// without changes.
		if (view == null) {
			// type 1: text joke, type 2: image joke
			if (joke.getType() == Joke.TYPE_TEXT) {
				view = LayoutInflater.from(context).inflate(
						R.layout.view_gallery_text_item, null);
				
				TextView textView = (TextView) view.findViewById(R.id.textview_gallery_item);
				textView.setMovementMethod(new ScrollingMovementMethod());
				
				textView.setText(joke.getJokeText());
				
			} else if (joke.getType() == Joke.TYPE_IMG) {
				view = LayoutInflater.from(context).inflate(
						R.layout.view_gallery_image_item, null);

				ImageView imageView = (ImageView) view
						.findViewById(R.id.imageview_gallery_item);
				// The placeholder is applied only when the freshly inflated ImageView has no
				// drawable of its own.
				if (imageView.getDrawable() == null) {
					imageView.setImageDrawable(defaultImage);
				}
			}
		}

		return view;
	}

	public Gallery getGallery() {
		return gallery;
	}

	public void setGallery(Gallery gallery) {
		this.gallery = gallery;
	}

	public void setItems(ArrayList<Joke> items) {
		this.items = items;
	}

	public ArrayList<Joke> getItems() {
		return items;
	}

}
