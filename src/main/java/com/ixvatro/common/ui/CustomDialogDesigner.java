/*
 * Builds and hosts a themed dialog assembled from a frame layout: the nested Builder collects
 * text, colors, buttons, listeners and list items, and create() inflates the frame, fills its
 * title bar, content area and button bar, then hands the finished view to a new dialog. The
 * content area holds one of a clickable item list, a simple message with optional progress image,
 * an inflated layout resource or a caller view, chosen in that order. The dialog keeps the icons
 * created for list rows and a progress flag that create() passes in, so later calls can swap row
 * icons, update the message and start the progress animation on focus changes.
 */
package com.ixvatro.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomDialogDesigner extends Dialog {
	/**
	 * Icons created by create() for rows that have a table drawable, in row order; rows without
	 * one add nothing, so positions here need not match list item positions.
	 */
	private List<ImageView> listItemIcons = new ArrayList<ImageView>();
	
	/**
	 * Set by create() from the builder; while true, each window focus change calls start on the
	 * progress animation.
	 */
	private boolean dialogShowProgress = false;
	
	public CustomDialogDesigner(Context context) {
        super(context);
        // A zero color is fully transparent, so the window draws no background of its own behind
        // the inflated frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    public CustomDialogDesigner(Context context, int theme) {
        super(context, theme);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
    
    /**
     * index counts only rows that received an icon (see listItemIcons) and must be below that
     * count, since List.get throws for positions outside the list.
     */
    public void updateListItem(int index, int resId) {
    	if (listItemIcons.get(index) != null) {
    		listItemIcons.get(index).setImageResource(resId);
    	}
    }
    
    public void setDialogShowProgress(boolean showProgress) {
    	dialogShowProgress = showProgress;
    }
    
    public List<ImageView> getListItemIcons() {
    	return listItemIcons;
    }
    
    /**
     * The message view exists only when create() used the simple-message layout; otherwise nothing
     * happens. The text is set from a posted task, so it is applied later on the view's thread
     * rather than within this call.
     */
    public void setMessage(String message) {
    	TextView messageView = (TextView) findViewById(R.id.message);
    	if (messageView != null) {
    		messageView.post(new Runnable() {
    		    public void run() {
    		    	messageView.setText(message);
    		    }
    		});
    	}
    }
    
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Relies on create() having given the progress bar an animation background, which happens
		// only in the simple-message branch with progress enabled.
		if (dialogShowProgress) {
	    	ImageView progressBar = (ImageView) findViewById(R.id.progress_bar);
	        AnimationDrawable anim = (AnimationDrawable) progressBar.getBackground();
	        anim.start();
		}
    }
    
    /**
     * Setters only record values; nothing is inflated until create(), so they can be called in any
     * order. Setters taking an int resource look the text or color up through the context at call
     * time.
     */
    public static class Builder {
        private String message;
        private String title;
        private String subTitle;
        private String positiveButtonText;
        private String negativeButtonText;
        private OnClickListener positiveButtonClickListener;
        private OnClickListener negativeButtonClickListener;
        private OnClickListener onCloseButtonListener;
        private OnClickListener onClickListener;
        private OnDismissListener onDismissListener;
        private View contentView;
        private Context context;
        
        /**
         * -1 marks the color and resource fields below as unset; create() applies the colors and
         * the title drawable only when they differ from it.
         */
        private int backgroundColor = -1;
        private int titleTextColor = -1;
        private int negativeButtonBackroundResId = -1;
        private int positiveButtonBackroundResId = -1;
        private boolean showProgress = false;
        private int titleDrawableResID = -1;
        
        /**
         * The three index collections hold a list item's position in listItems at the time it was
         * added: listItemStyles marks items keeping their own styling, listItemsDisabled marks
         * non-interactive ones, and listItemDrawablesTable maps an item to a drawable shown in
         * front of it.
         */
        private List<View> listItems = new ArrayList<View>();
        private List<Integer> listItemStyles = new ArrayList<Integer>();
        private List<Integer> listItemsDisabled = new ArrayList<Integer>();
        private Map<Integer, Integer> listItemDrawablesTable = new HashMap<Integer, Integer>();
        
        /**
         * -1 means no layout resource; create() inflates it only when it is zero or more and no
         * list items were added.
         */
        private int contentResId = -1;
        /**
         * Text for the automatic close button, used only when create() adds that button.
         */
        private int closeButtonTextResId = R.string.close;

        public Builder(Context context) {
            this.context = context;
        }
        
        public Builder setBackground(String color) {
        	// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
        	// for text it cannot parse.
        	backgroundColor = Color.parseColor(color);
        	return this;
        }
        
        public Builder setBackground(int colorResId) {
        	backgroundColor = context.getResources().getColor(colorResId);
        	return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        
        public Builder setTitleTextColor(int colorResId) {
        	this.titleTextColor = context.getResources().getColor(colorResId);
        	return this;
        }
        
        public Builder setTitleTextColor(String color) {
        	this.titleTextColor = Color.parseColor(color);
        	return this;
        }

        public Builder setSubTitle(int subTitle) {
            this.subTitle = (String) context.getText(subTitle);
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }
        
        public Builder setContentView(int resId) {
            this.contentResId = resId;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }
        
        public Builder setPositiveButton(int resId, int drawableResId, OnClickListener listener) {
            setPositiveButton(resId, listener);
            this.positiveButtonBackroundResId = drawableResId;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }
        
        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }
        
        public Builder setNegativeButton(int resId, int drawableResId, OnClickListener listener) {
            setNegativeButton(resId, listener);
            this.negativeButtonBackroundResId = drawableResId;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }
        
        public CustomDialogDesigner create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The dialog is made first so the click handlers built below can capture it and pass
            // it to the listeners.
            final CustomDialogDesigner dialog = new CustomDialogDesigner(context, R.style.Dialog);
            final View frameLayout = inflater.inflate(R.layout.dialog_designer_frame, null);
            // Lookups below search frameLayout directly rather than the dialog.
            dialog.addContentView(frameLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            
            if (backgroundColor != -1) {
            	frameLayout.setBackgroundColor(backgroundColor);
            }
            
            // A null or empty title hides the whole title bar, so subtitle, title color and title
            // icon are ignored in that case.
            if (title == null || title.length() == 0) {
            	LinearLayout titleBar = (LinearLayout)frameLayout.findViewById(R.id.title_bar);
            	
            	if (titleBar != null) {
            		titleBar.setVisibility(View.GONE);
            	}
    		}
            else {
            	final TextView titleTextView = (TextView)frameLayout.findViewById(R.id.title);
            	titleTextView.setText(title);
            	
            	if (titleTextColor != -1) {
                	titleTextView.setTextColor(titleTextColor);
                }
            	
            	// A null subtitle leaves the layout's own subtitle text as it is.
            	if (subTitle != null) {
                	TextView subTitleTextView = (TextView)frameLayout.findViewById(R.id.subtitle);
                	subTitleTextView.setText(subTitle);
                }
            	
            	ImageView titleIcon = (ImageView)frameLayout.findViewById(R.id.title_icon);
            	// The icon shows only when a drawable was set and the app-wide config allows title
            	// icons; otherwise it is removed from the layout.
            	if (titleDrawableResID != -1 && AppConfig.getInstance().CustomDialog_ShowTitleIcons)
            		titleIcon.setImageResource(titleDrawableResID);
            	else
            		titleIcon.setVisibility(View.GONE);
            }
    		
            LinearLayout content = (LinearLayout)frameLayout.findViewById(R.id.content);
            LinearLayout buttonBar = (LinearLayout)frameLayout.findViewById(R.id.button_bar);
            
            // List items take priority: when any exist, message, content view and content resource
            // are not shown.
            if (!listItems.isEmpty()) {
            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            	LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            	imageParams.gravity = Gravity.CENTER;
	            int padding = (int)context.getResources().getDimension(R.dimen.container_margin);
            	
            	for (int i = 0; i < listItems.size(); i++) {
            		// Copied into a final local so each click handler reports its own position,
            		// not the loop's last value.
            		final int index = i;
            		
            		View listItem = listItems.get(i);
            		// An item is clickable only when a list listener exists and its position was
            		// not marked non-interactive; the listener gets the dialog and the item
            		// position as which.
            		if (onClickListener != null && !listItemsDisabled.contains(i)) {
		            	listItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onClickListener.onClick(dialog, index);
							}
						});
            		}
            		else {
            			listItem.setClickable(false);
            		}
            		
            		// Only TextView items get the shared layout, background and styling; any other
            		// view is added as given.
            		if (listItem instanceof TextView) {
            			((TextView)listItem).setGravity(Gravity.CENTER_VERTICAL);
                    	listItem.setLayoutParams(params);
                	    listItem.setBackgroundResource(R.drawable.list_item_background);
                    	// Base padding is none on the left and the container margin on the other
                    	// sides; default-style items refine it below.
                    	listItem.setPadding(0, padding, padding, padding);
                		
                		// Positions in listItemStyles keep the caller's text styling; all others
                		// get 13dp black text, no font padding and a minimum height.
                		if (!listItemStyles.contains(i)) {
                		    ((TextView)listItem).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
	            	        ((TextView)listItem).setTextColor(Color.BLACK);
	            	        ((TextView)listItem).setIncludeFontPadding(false);
	            	        ((TextView)listItem).setMinHeight((int) context.getResources().getDimension(R.dimen.listItemHeight));
	            	        
	            	        // getCompoundDrawables returns left, top, right, bottom; with a left
	            	        // drawable the vertical padding halves, e.g. a 16px margin gives 8px
	            	        // top and bottom with 0 on the left. With neither left nor right
	            	        // drawable and no table icon, the left padding becomes the full margin
	            	        // instead.
	            	        if (((TextView)listItem).getCompoundDrawables() != null
	            	        		&& ((TextView)listItem).getCompoundDrawables()[0] != null) {
	            	        	((TextView)listItem).setPadding(0, padding / 2, padding, padding / 2);
	            	        }
	            	        else if (((TextView)listItem).getCompoundDrawables() != null
	            	        		&& ((TextView)listItem).getCompoundDrawables()[0] == null
	            	        		&& ((TextView)listItem).getCompoundDrawables()[2] == null
	            	        		&& !listItemDrawablesTable.containsKey(i)) {
            	        		listItem.setPadding(padding, padding / 2, padding, padding / 2);
            	        	}
                		}
                	    
                	    int px = (int) UIHelper.convertDpToPixel(6, context);
                	    ((TextView)listItem).setCompoundDrawablePadding(px);
                		
                	    // Items with a table drawable are wrapped in a horizontal row with a
                	    // separate ImageView in front. That ImageView is clickable only for
                	    // interactive items when a list listener is set.
                	    if (listItemDrawablesTable.containsKey(i)) {
                	    	// The icon view is padded by the container margin on both sides and
                	    	// centered through imageParams.
                	    	ImageView imageView = new ImageView(context);
	                	    imageView.setLayoutParams(imageParams);
	                	    
	                    	px = (int) context.getResources().getDimension(R.dimen.container_margin);
	                    	imageView.setPadding(px, 0, px, 0);
				        	imageView.setImageResource(listItemDrawablesTable.get(i));
				        	
				        	if (onClickListener != null && !listItemsDisabled.contains(i)) {
				        		imageView.setOnClickListener(new View.OnClickListener() {
				    				@Override
				    				public void onClick(View v) {
				    					onClickListener.onClick(dialog, index);
				    				}
				    			});
		                	}
				        	
		                	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		            	    rowParams.gravity = Gravity.CENTER_VERTICAL;
		            	    // The row takes the item background so icon and text share one
		            	    // highlighted area.
		            	    LinearLayout row = new LinearLayout(context);
		            	    row.setBackgroundResource(R.drawable.list_item_background);
		            	    row.setOrientation(LinearLayout.HORIZONTAL);
			        		row.addView(imageView);
			        		row.addView(listItem);
			        		row.setLayoutParams(rowParams);
			        		
			        		content.addView(row);
			        		// Recorded in row order so updateListItem can replace this icon later.
			        		dialog.getListItemIcons().add(imageView);
                	    }
                	    else {
                	    	content.addView(listItem);
                	    }
            		}
            	    else {
            	    	content.addView(listItem);
            	    }

            	    // A separator follows every item, the last one included.
            	    content.addView(generateSeparator());
            	}
            	
            	// After clearing, a second create() on this builder adds no list rows unless new
            	// items are added first.
            	listItems.clear();
            	listItemDrawablesTable.clear();
            }
            else if (contentView == null && contentResId < 0) {
            	if (message != null) {
            		inflater.inflate(R.layout.dialog_simple_content, content, true);
            		
        			ImageView progressBar = (ImageView)frameLayout.findViewById(R.id.progress_bar);
        			if (!showProgress) {
        				progressBar.setVisibility(View.GONE);
        			}
        			else {
        				// This rotation drawable becomes the background that onWindowFocusChanged
        				// casts to AnimationDrawable and starts.
        				progressBar.setBackgroundResource(R.anim.progressbar_rotation);
        			}
        			
        			TextView messageView = (TextView)frameLayout.findViewById(R.id.message);
        			if (messageView != null) {
	                	messageView.setText(message);
	                }
            	}
            }
            else if (contentResId >= 0) {
            	inflater.inflate(contentResId, content, true);
            }
            else {
            	content.addView(contentView);
            }
            
            // With no buttons and no custom content a close button is added, list dialogs
            // included. It calls the close listener with which set to -1, or dismisses the dialog
            // when no close listener is set.
            if (positiveButtonText == null && negativeButtonText == null && contentView == null && contentResId == -1) {
            	int px = (int) context.getResources().getDimension(R.dimen.buttonHeight);
	            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px);
	            px = (int) context.getResources().getDimension(R.dimen.container_margin);
	            params.setMargins(px, px, px, px);
	            
	            Button closeButton = new Button(context);
            	closeButton.setLayoutParams(params);
            	closeButton.setText(closeButtonTextResId);
            	closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            	if (onCloseButtonListener != null) {
            		closeButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						onCloseButtonListener.onClick(dialog, -1);
    					}
    				});
        		}
            	else {
            		closeButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						dialog.dismiss();
    					}
    				});
            	}
            	buttonBar.addView(closeButton);
            }
            else if (positiveButtonText != null) {
	            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	            int px = (int) context.getResources().getDimension(R.dimen.container_margin);
	            params.setMargins(px, px, px, px);
	            
	            Button positiveButton = new Button(context);
	            positiveButton.setText(positiveButtonText);
	            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	            positiveButton.setLayoutParams(params);
	            // A positive button without a listener has no click action.
	            if (positiveButtonClickListener != null) {
	            	positiveButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    					}
    				});
            	}
	            buttonBar.addView(positiveButton);
	            
	            Button negativeButton = new Button(context);
	            negativeButton.setText(negativeButtonText);
	            negativeButton.setLayoutParams(params);
	            if (negativeButtonClickListener != null) {
            		negativeButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// The negative button never dismisses the dialog by itself.
    						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    					}
    				});
            	}
	            if (negativeButtonText != null) {
	            	buttonBar.addView(negativeButton);
	            }
            }
            else if (negativeButtonText != null) {
	            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	            int px = (int) context.getResources().getDimension(R.dimen.container_margin);
	            params.setMargins(px, px, px, px);
	            
	            Button negativeButton = new Button(context);
	            negativeButton.setText(negativeButtonText);
	            negativeButton.setLayoutParams(params);
	            if (negativeButtonClickListener != null) {
            		negativeButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    					}
    				});
            	}
	            buttonBar.addView(negativeButton);
            }
            
            if (onDismissListener != null) {
        		dialog.setOnDismissListener(onDismissListener);
        	}
            
            buttonBar.requestLayout();
            
            // Passes the progress flag so the dialog starts the animation once its window gets
            // focus.
            dialog.setDialogShowProgress(showProgress);
            // Dialog.setContentView replaces the window content, so the frame attached earlier
            // ends up as the only content view.
            dialog.setContentView(frameLayout);
            
            return dialog;
        }

		public Builder setShowProgress(boolean showProgress) {
			this.showProgress = showProgress;
			return this;
		}
		
		public void setTitleDrawable(int resID) {
			this.titleDrawableResID = resID;
		}

        /**
         * The position is recorded before appending, so the flag equals the item's own index; e.g.
         * the third item added is recorded as 2. This form adds no table drawable, leaves the item
         * interactive and does not return the builder.
         */
        public void addListItem(View textView, boolean defaultStyle) {
        	if (!defaultStyle) { 
        		listItemStyles.add(listItems.size());
        	}
        	
        	listItems.add(textView);
        }
        
        /**
         * Each call stores a drawable in the table, so every item added this way is wrapped in an
         * icon row by create().
         */
        public Builder addListItem(View textView, int resID, boolean defaultStyle, boolean interactive) {
        	if (!defaultStyle) { 
        		listItemStyles.add(listItems.size());
        	}
        	
        	if (!interactive) {
        		listItemsDisabled.add(listItems.size());
        	}
        	
        	listItemDrawablesTable.put(listItems.size(), resID);
        	listItems.add(textView);
        	return this;
        }
        
        /**
	     * Returns a separator view to be used within a vertical list view
	     *  
    	 * @return the separator view
	     */
	    protected View generateSeparator() {
	    	return UIHelper.generateSeparatorView(context);
	    }
	    
	    public Builder setOnClickListener(OnClickListener listener) {
        	this.onClickListener = listener;
        	return this;
        }
	    
	    public Builder setOnDismissListener(OnDismissListener listener) {
        	this.onDismissListener = listener;
        	return this;
        }

		public Builder setOnCloseButtonListener(OnClickListener closeButtonListener) {
			this.onCloseButtonListener = closeButtonListener;
			return this;
		}
		
		public void setCloseButtonText(int resId) {
			this.closeButtonTextResId = resId;
		}
    }
}
