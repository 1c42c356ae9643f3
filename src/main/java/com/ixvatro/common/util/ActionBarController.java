package com.ixvatro.common.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

/**
 * This class is used to control the actions in an action bar like control defined in an .xml file.
 *
 */
public class ActionBarController
{
	private final View parent;
	private String defaultText = "";
	
	private final ImageView imageView;
	private final TextView textView;
	private final LinearLayout actionContainer;
	private final Drawable defaultIcon;
	
	private TextWatcher textWatcher;
	private Drawable textBackground;
	
	/**
	 * Upper bound on children of the action container, not on actions: a separator line counts as
	 * a child too, so with separators only about half as many actions fit.
	 */
	private final int maxNumberOfActions = 5;
	private int actionPaddingLeft = 10;
	private int actionPaddingTop = 1;
	private int actionPaddingRight = 10;
	private int actionPaddingBottom = 1;
	private int actionMarginRight = 5;
	
	/**
	 * Creates a new action bar controller.
	 * 
	 * @param parent The parent view.
	 * @param iconViewID The id of the icon view.
	 * @param textViewID The id of the text view. The text view may be missing if the action bar contains no text.
	 * @param actionContainerID The id of the container in which the optional action views will be placed.
	 */
	public ActionBarController(View parent, int iconViewID, int textViewID, int actionContainerID)
	{
		this.parent = parent;
		
		// Unlike the text view, the icon view must exist: the constructor and clear() dereference
		// it without a null check.
		imageView = (ImageView)parent.findViewById(iconViewID);
		textView = (TextView)parent.findViewById(textViewID);
		actionContainer = (LinearLayout)parent.findViewById(actionContainerID);
		
		//Remember the text views background and the default text of the view
		if(textView != null)
		{
			textBackground = textView.getBackground();
			defaultText = textView.getText().toString();
		}
		
		// Captured before clear() runs, because clear() resets the icon to this drawable.
		defaultIcon = imageView.getDrawable();
		// Brings the bar into its empty state at once: disabled text view with no background, the
		// default text, and no actions. clear() does nothing if the action container is missing.
		clear();
	}
	
	/**
	 * Adds the given view with the default width to this action bar if there is still space available inside
	 * the action bar.
	 * 
	 * @param action The action to add to the action bar.
	 * 
	 * @return True if the action was added to the action bar, false else.
	 */
	public boolean addAction(View action)
	{
		// Integer.MIN_VALUE makes the three-argument overload fall back to its default width of
		// 70.
		return addAction(action, Integer.MIN_VALUE, true);
	}
	
	/**
	 * Adds the given view to this action bar if there is still space available inside
	 * the action bar. The layout parameters of the given view are not changed by this method.
	 * 
	 * @param action The action to add to the action bar.

	 * @param keepViewsLayoutParams Currently not evaluated.
	 * 
	 * @return True if the action was added to the action bar, false else.
	 */
	public boolean addAction(View action, boolean keepViewsLayoutParams)
	{
		// The padding, margin, background and separator settings are not applied here; the view
		// keeps its own layout params and only the count limit is checked.
		if(actionContainer != null && actionContainer.getChildCount() < maxNumberOfActions)
		{
			actionContainer.addView(action);
			parent.requestLayout();
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the given view with the given width to this action bar if there is still space available inside
	 * the action bar.
	 * 
	 * @param action The action to add to the action bar.
	 * @param width The width of the action. If this is Integer.MIN_VALUE then a default width is used.
	 * @param addSeparator If set to true then a separation line is added to the left side of the action.
	 * 
	 * @return True if the action was added to the action bar, false else.
	 */
	public boolean addAction(View action, int width, boolean addSeparator)
	{
		// The count check is made once, before the separator is added, so with four children an
		// action plus its separator makes six.
		if(actionContainer != null && actionContainer.getChildCount() < maxNumberOfActions)
		{
			//Add default background to the action
			action.setBackgroundResource(R.drawable.action_bar_action_background);
			
			
			// Only Integer.MIN_VALUE can pass this test; any other value, including 0 or negative
			// layout constants, is used as the width unchanged.
			if(width <= Integer.MIN_VALUE)
				width = 70;
			
			//Set the padding of the action
			action.setPadding(actionPaddingLeft, actionPaddingTop, actionPaddingRight, actionPaddingBottom);
			
			//Create some layout params for the action and add it to the action container
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER_VERTICAL;

			// The right margin is applied only without a separator, because the separator line
			// provides the spacing.
			if(!addSeparator)
				params.setMargins(0, 0, actionMarginRight, 0);
			
			action.setLayoutParams(params);
			
			if(addSeparator)
			{
				// The separator is 2 pixels wide and is inserted before the action, so it sits to
				// the action's left.
				ImageView line = new ImageView(parent.getContext());
				line.setImageResource(R.drawable.vertical_line);
				
				LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(2, LayoutParams.WRAP_CONTENT);
				lineParams.gravity = Gravity.CENTER;
				line.setLayoutParams(lineParams);
				
				actionContainer.addView(line);
			}
			
			actionContainer.addView(action);
			
			parent.requestLayout();
			return true;
		}
		return false;
	}
	
	/**
	 * Clears the controlled view. This method simply shows the "empty" view again.
	 */
	public void clear()
	{
		if(actionContainer != null)
		{
			imageView.setImageDrawable(defaultIcon);
			
			// Removed before the text is reset, so setting the default text does not notify the
			// watcher. This dereferences textView, which is non-null whenever a watcher was set
			// through setTextEditable.
			if(textWatcher != null)
			{
				textView.removeTextChangedListener(textWatcher);
				textWatcher = null;
			}
			
			if(textView != null)
			{
				textView.setEnabled(false);
				textView.setHint(null);
				textView.setText(defaultText);
				// Hides the editable look; setTextEditable restores the background captured in the
				// constructor.
				textView.setBackgroundDrawable(null);
			}
			
			actionContainer.removeAllViews();
		}
	}
	
	/**
	 * Returns the number of actions currently contained in this action bar.
	 * 
	 * @return The number of actions contained in this action bar.
	 */
	public int getActionCount()
	{
		// Includes separator lines and throws if the bar has no action container.
		return actionContainer.getChildCount();
	}
	
	/**
	 * Returns this controllers default text.
	 * 
	 * @return The controllers default text.
	 */
	public String getDefaultText()
	{
		return defaultText;
	}
	
	/**
	 * Returns the current text of the this actionBarController.
	 * 
	 * @return The current text of this actionBarController.
	 */
	public String getText()
	{
		return textView.getText().toString();
	}
	
	/**
	 * Refreshes this action bar by requesting a new layout for each of its children.
	 */
	public void refresh()
	{
		for(int i = 0;i < actionContainer.getChildCount();i++)
		{
			View curChild = actionContainer.getChildAt(i);
			curChild.requestLayout();
		}
	}
	
	/**
	 * Removes the given action from this action bar.
	 * 
	 * @param action The action to remove from this action bar.
	 */
	public void removeAction(View action)
	{
		if(actionContainer != null)
		{
			actionContainer.removeView(action);
			parent.requestLayout();
		}
	}
	
	/**
	 * @param actionMarginRight The margin on the right side of each action used within this action bar.
	 */
	public void setActionMargin(int actionMarginRight)
	{
		// Applies only to actions added later through the width/separator overload; existing
		// actions keep their margins.
		this.actionMarginRight = actionMarginRight;
	}
	
	/**
	 * Sets the padding of the actions added to this action bar.
	 * 
	 * @param paddingLeft
	 * @param paddingTop
	 * @param paddingRight
	 * @param paddingBottom
	 */
	public void setActionPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom)
	{
		// Applies only to actions added later through the width/separator overload.
		this.actionPaddingLeft = paddingLeft;
		this.actionPaddingTop = paddingTop;
		this.actionPaddingRight = paddingRight;
		this.actionPaddingBottom = paddingBottom;
	}
	
	/**
	 * Sets this action bar controllers default text.
	 * 
	 * @param defaultText The new default text.
	 */
	public void setDefaultText(String defaultText)
	{
		// Takes effect the next time clear() runs; the text currently shown is not changed.
		this.defaultText = defaultText;
	}
	
	/**
	 * Sets the icon of this actionBarController.
	 * 
	 * @param bmp Sets the given bitmap as the current icon of this actionBarController. 
	 */
	public void setIcon(Bitmap bmp)
	{
		this.imageView.setImageBitmap(bmp);
	}
	
	/**
	 * Sets the icon of this actionBarController.
	 * 
	 * @param drawable Sets the given drawable as the current icon of this actionBarController. 
	 */
	public void setIcon(Drawable drawable)
	{
		this.imageView.setImageDrawable(drawable);
	}
	
	/**
	 * Sets the given text as the controlled views new text.
	 * 
	 * @param text The text to apply to the controlled view.
	 */
	public void setText(String text)
	{
		textView.setText(text);
	}
	
	/**
	 * Sets this actionBarController to editText mode. This means that the associated text view
	 * is enabled, its text is cleared and the given text watcher is attached to it. The text
	 * watcher is detached again when {@link #clear()} is called.
	 * 
	 * @param watcher The text watcher to use for the text view. This value has to be different
	 * from null!
	 * @param hint The initial hint of the text view.
	 */
	public void setTextEditable(TextWatcher watcher, String hint)
	{
		if(watcher == null)
			throw new IllegalArgumentException("The text watcher may not be null!");
		
		// Precondition: the text view must exist. The text is cleared before the watcher is
		// attached, so the watcher never sees that reset.
		textView.setEnabled(true);
		// A watcher set by an earlier call without clear() in between stays attached, but only
		// this one is removed by clear().
		textWatcher = watcher;
		
		setText("");
		textView.setHint(hint);
		textView.addTextChangedListener(watcher);
		textView.setBackgroundDrawable(textBackground);
	}
}
