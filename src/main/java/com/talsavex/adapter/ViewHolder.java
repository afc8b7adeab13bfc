/*
 * Groups the views of one song row, including a banner layout, in package-private fields.
 */
package com.talsavex.adapter;

import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavex.widget.RemoteImageView;

public class ViewHolder {
	RemoteImageView image;
	TextView songText;
	TextView albumText;
	TextView artistText;
	ImageButton download;
	RelativeLayout banner;
}
