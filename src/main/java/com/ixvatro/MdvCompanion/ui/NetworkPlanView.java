/*
 * Row for one NetworkPlan that shows a thumbnail, title, teaser, modification date and a
 * download-state button, and reports taps to a NetworkPlanViewListener. setNetworkPlan stores the
 * plan and calls refreshView, which prefers a thumbnail PNG saved in internal storage and
 * otherwise loads the plan's thumbnailUrl through the Volley ImageLoader passed to the
 * constructor. setIsDownloaded animates the button between its download and checkmark looks, while
 * setDownloadProgress and hideProgressDialog drive the progress bar. refreshView ends by building
 * a spoken content description from the texts it has just set.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.NetworkPlan;

import java.io.File;

public class NetworkPlanView extends RelativeLayout{

	public interface NetworkPlanViewListener {
		public void onNetworkPlanClicked(NetworkPlanView networkPlanView);
	}
	
	private LinearLayout rootView;
	private NetworkImageView thumbnail;
	private ImageView thumbnailOffline;
	private TextView title;
	private TextView description;
	private TextView date;
	private ProgressBar progressBar;
	private String tag;
	private NetworkPlan networkPlan;
	private NetworkPlanViewListener listener;
	private LinearLayout downloadIconBackground;
	/**
	 * Only the (Context, ImageLoader) constructor sets this. With the other constructors it stays
	 * null, and refreshView never loads remote thumbnails.
	 */
	private ImageLoader imageLoader;
	private ImageView downloadIcon;
	
	public void setListener(NetworkPlanViewListener listener) {
		this.listener = listener;
	}

	public NetworkPlan getNetworkPlan() {
		return networkPlan;
	}

	public NetworkPlanView(Context context, ImageLoader loader) {
		super(context);
		imageLoader = loader;
		init();
	}

	public NetworkPlanView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public NetworkPlanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.netplan_item, this, false);

		addView(v);

		// The whole row is clickable, and taps are ignored until a listener is set.
		setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onNetworkPlanClicked(NetworkPlanView.this);
				}
			}
		});

		rootView = (LinearLayout)v.findViewById(R.id.netplan_item_layout);
		thumbnail = (NetworkImageView)v.findViewById(R.id.netplan_item_icon);
		thumbnailOffline = (ImageView)v.findViewById(R.id.netplan_item_icon_offline);
		title = (TextView)v.findViewById(R.id.netplan_item_title);
		description = (TextView)v.findViewById(R.id.netplan_item_teaser);
		date = (TextView)v.findViewById(R.id.netplan_item_date);
		// The date and the download icon are made visible whatever the layout's default is.
		date.setVisibility(VISIBLE);
		progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
		downloadIcon = (ImageView)v.findViewById(R.id.download_button_icon);
		downloadIcon.setVisibility(VISIBLE);
		downloadIconBackground = (LinearLayout)v.findViewById(R.id.download_button_background);
	}

	/**
	 * Only builds the path, so the file may not exist. Example: key k gives getFilesDir()/k.png.
	 */
	public File readThumbnailFromInternalStorage (final String fileName) {
		String pdfFilePath = getContext().getFilesDir() + "/" + fileName + ".png";
		File pdfFile = new File(pdfFilePath);
		return pdfFile;
	}

	public void refreshView() {
		if(networkPlan != null) {
			File thumbnailFile = readThumbnailFromInternalStorage(networkPlan.key);

			// A stored local file always wins. The remote URL is used only when no file is stored
			// and both a URL and an image loader are present. If neither case applies, both
			// thumbnail views keep their previous image and visibility.
			if ( ! thumbnailFile.exists() && networkPlan.thumbnailUrl != null && imageLoader != null) {
				// For some reason we do not have the thumbnail stored locally, try to get it from the remote storage
				// The image might be cached and already loaded from the cache
				thumbnail.setImageUrl(networkPlan.thumbnailUrl, imageLoader);
				thumbnailOffline.setVisibility(GONE);
				thumbnail.setVisibility(VISIBLE);
			}
			else if (thumbnailFile.exists()) {
				// Show stored thumbnail
				thumbnailOffline.setImageBitmap(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()));
				thumbnailOffline.setVisibility(VISIBLE);
				thumbnail.setVisibility(GONE);
			}

			title.setText(networkPlan.defaultI18n.label);

			// A stamp of -1 leaves the date text as it was. Otherwise the text is the label
			// followed by the stamp formatted as dd.MM.yyyy.
			if (networkPlan.officialModificationStamp != -1) {
				String dateText = DateTimeHelper.getDateString(networkPlan.officialModificationStamp, "dd.MM.yyyy");
				date.setText(getContext().getResources().getString(R.string.network_plans_date_label) + dateText);
			}


			float curX = progressBar.getX();
			float curY = progressBar.getY();

			if (networkPlan.downloaded) {
				downloadIcon.setImageResource(R.drawable.checkmark_vec);
				downloadIconBackground.setBackgroundResource(R.drawable.circular_background_white_with_border);
			}
			else {
				downloadIcon.setImageResource(R.drawable.download_vec);
				downloadIconBackground.setBackgroundResource(R.drawable.circular_background_corporate_color);
			}

			description.setText(networkPlan.defaultI18n.description);

			// Must run after the texts above are set, because it reads them back from the views.
			createContentDescription(thumbnailFile);
		}
	}

	private void createContentDescription(File thumbnailFile) {
		// Each present view's text is followed by ". ", and the download-state sentence always
		// comes last, giving for example "Title. Teaser. Date. <state>. ".
		StringBuilder sb = new StringBuilder();

		if (title != null) {
			sb.append(title.getText());
			sb.append(". ");
		}

		if (description != null) {
			sb.append(description.getText());
			sb.append(". ");
		}

		if (date != null) {
			sb.append(date.getText());
			sb.append(". ");
		}

		if (networkPlan.downloaded) {
			sb.append(getResources().getString(R.string.talkback_network_is_available));
			sb.append(". ");
		}
		else {
			sb.append(getResources().getString(R.string.talkback_network_can_be_downloaded));
			sb.append(". ");
		}

		setContentDescription(sb.toString());
	}

	public void setNetworkPlan(NetworkPlan networkPlan) {
		this.networkPlan = networkPlan;
		refreshView();
	}

	/**
	 * Requires networkPlan to be set, and also marks the plan's download type as AUTO.
	 */
	public void setIsDownloaded(final boolean isDownloaded) {
		networkPlan.downloaded = isDownloaded;
		networkPlan.setDownloadType("AUTO");
		Animation scaleUp = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
		// fillAfter keeps each scaled state after its animation ends, and scaleUp waits an extra
		// 200 ms after it is started.
		scaleUp.setFillAfter(true);
		scaleUp.setInterpolator(new DecelerateInterpolator());
		scaleUp.setStartOffset(200);

		Animation scaleDown = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
		scaleDown.setFillAfter(true);
		scaleDown.setInterpolator(new AccelerateInterpolator());

		Animation.AnimationListener scaleDownListener = new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			// The icon is swapped while the button is shrunk and scaleUp then grows it back, so
			// the change happens out of sight inside the animation.
			public void onAnimationEnd(Animation animation) {
				if (isDownloaded) {
					downloadIcon.setImageResource(R.drawable.checkmark_vec);
					downloadIconBackground.setBackgroundResource(R.drawable.circular_background_white_with_border);
				} else {
					downloadIcon.setImageResource(R.drawable.download_vec);
					downloadIconBackground.setBackgroundResource(R.drawable.circular_background_corporate_color);
				}

				downloadIconBackground.startAnimation(scaleUp);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		};

		scaleDown.setAnimationListener(scaleDownListener);
		downloadIconBackground.startAnimation(scaleDown);
	}

	/**
	 * Values from 0 to 100 set the bar's progress, any value above 100 hides it, and a negative
	 * value switches it to indeterminate. The bar is first made visible in every case, so 101
	 * shows it and then hides it again at once.
	 */
	public void setDownloadProgress(int progress) {
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.GONE || progressBar.getVisibility() == View.INVISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
			}

			if (progress > 100) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			else if (progress < 0) {
				progressBar.setIndeterminate(true);
				progressBar.setProgress(2);
			}
			else {
				progressBar.setProgress(progress);
			}
		}
	}

	/**
	 * Relies on the above-100 rule of setDownloadProgress to hide the bar.
	 */
	public void hideProgressDialog() {
		setDownloadProgress(101);
	}
}
