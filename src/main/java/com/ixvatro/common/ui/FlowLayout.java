/*
 * Arranges child views in rows that wrap to a new line when the next child would not fit the
 * available width. In left-to-right mode children are placed in index order from the left edge. In
 * right-aligned mode they are walked from last to first, starting at the right edge. onMeasure and
 * onLayout run the same wrapping pass, the first to size the children and work out the height, the
 * second to place them. addWordWrapForTextView splits a string into one cloned TextView per word
 * so that wrapping happens between words, and removeClonedViews takes those clones out again.
 */
package com.ixvatro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.util.ui.UIHelper;

import java.util.List;

public class FlowLayout extends ViewGroup {
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    private boolean isRightAligned = false;

    public FlowLayout(Context context) {
        super(context);
        horizontalSpacing = UIHelper.convertDpToPixelAsInt(5.0F, getContext());
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        horizontalSpacing = UIHelper.convertDpToPixelAsInt(5.0F, getContext());

        // Only an exact Gravity.RIGHT value switches right alignment on; combined values such as
        // right|center_vertical compare unequal and leave it off.
        if (attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","gravity",0) == Gravity.RIGHT) {
            isRightAligned = true;
        }
    }

    public void addWordWrapForTextView(String text, TextView placeHolder){
        boolean isRTL = isRightAligned;
        // Text made only of Latin letters (including umlauts and ß), digits, dots and spaces is
        // always laid out left to right, even in a right-aligned layout.
        String noRtlRegEx = "^[ÄÖÜA-Zäöüßa-z0-9. ]+$";
        if(text.matches(noRtlRegEx))
            isRTL = false;

        int ix = indexOfChild(placeHolder);
        // Left to right, each word goes after the placeholder and the index advances, keeping word
        // order. Right to left, every word is inserted at the placeholder's old index, so "a b c"
        // ends up as children c, b, a, placeholder. The reverse layout pass then puts a next to
        // the placeholder.
        if(!isRTL)
            ix++;

        String gateNo = "";
        String origText = text;
        if(AppConfig.getInstance().TripEvents_UseWordWrapForGateNumbers && origText.length() > 0){
            // The parenthesised gate text is swapped for a single token so its inner spaces do not
            // split it. "Abfahrt (Gleis 3)" becomes "Abfahrt placeHolder", and after the split the
            // token is restored, giving the words "Abfahrt" and "(Gleis 3)".
            if((origText.contains("(") && origText.contains("Gleis"))
                || (origText.contains("(") && origText.contains("Platform")))
            {
                // Takes the span from the last "(" through the last ")"; a text whose last ")"
                // comes before its last "(" is left as it is.
                if (origText.lastIndexOf(")") > origText.lastIndexOf("(")) {
                    gateNo = origText.substring(origText.lastIndexOf("("), origText.lastIndexOf(")") + 1);
                    origText = origText.replace(gateNo, "placeHolder");
                }
            }
        }

        List<String> lst = TextHelper.split(origText, " ");
        for(String str : lst){
            // Empty pieces are skipped so that no blank TextView is added.
            if(str.length() == 0) continue;

            TextView tv = cloneTextView(placeHolder);
            // removeClonedViews finds the generated views by this tag.
            tv.setTag("CLONED_VIEW");

            if(str.contains("placeHolder"))
                tv.setText(str.replace("placeHolder", gateNo));
            else
                tv.setText(str);
            addView(tv, ix);

            if(!isRTL)
                ix++;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ViewGroup.LayoutParams;
    }

    private TextView cloneTextView(TextView v){
        TextView cv = new TextView(v.getContext());
        cv.setLayoutParams(v.getLayoutParams());
        cv.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // getTextSize returns pixels while setTextSize(float) takes scaled pixels, so dividing by
        // scaledDensity carries the same visual size over.
        cv.setTextSize(v.getTextSize() / metrics.scaledDensity);
        cv.setTextColor(v.getTextColors());
        cv.setBackgroundDrawable(v.getBackground());

        return cv;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(1, 1);
    }

    public int getVerticalSpacing(){
        return verticalSpacing;
    }

    public int getHorizontalSpacing(){
        return horizontalSpacing;
    }

    public boolean isRightAligned(){
        return isRightAligned;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // Right limit in the view's own coordinates. Children are wrapped once they would cross
        // it.
        int width = r - l - getPaddingRight();
        int xpos;
        int ypos = getPaddingTop();
        int lineHeight = 0;

        if(!isRightAligned){
            xpos = getPaddingLeft();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);

                if(child.getVisibility() == GONE)
                    continue;

                int childw= child.getMeasuredWidth();
                int childh= child.getMeasuredHeight();
                if ((childw <= 0)||(childh <= 0)) continue;

                // Each row's height is its tallest child plus verticalSpacing; ypos advances by
                // that amount on each wrap.
                lineHeight = Math.max(lineHeight, childh + verticalSpacing);

                // Example with width 100, no padding and spacing 5: three 40-wide children start
                // at x 0 and 45. The third would end at 130, so it wraps to x 0 on the next row.
                if (xpos + childw> width) {
                    xpos= getPaddingLeft();
                    ypos += lineHeight;
                    lineHeight = childh + verticalSpacing;
                }
                child.layout(xpos, ypos, xpos + childw, ypos + childh);

                xpos += childw + horizontalSpacing;
            }
        }
        else{
            xpos= width - getPaddingRight();
            // Walks the children backwards and moves leftwards; a child wraps when its left edge
            // would fall below zero.
            for (int i= count - 1; i>= 0; i--) {
                View child = getChildAt(i);

                if(child.getVisibility() == GONE)
                    continue;

                int childw= child.getMeasuredWidth();
                int childh= child.getMeasuredHeight();
                if ((childw <= 0)||(childh <= 0)) continue;

                lineHeight = Math.max(lineHeight, childh + verticalSpacing);

                xpos -= childw;
                if (xpos < 0) {
                    xpos= width - getPaddingRight() - childw;
                    ypos+= lineHeight;
                    lineHeight = childh + verticalSpacing;
                }
                child.layout(xpos, ypos, xpos + childw, ypos + childh);

                xpos -= horizontalSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        assert(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED);

        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int count = getChildCount();
        int lineHeight = 0;

        int xpos;
        int ypos = getPaddingTop();

        int childHeightMeasureSpec;
        // An AT_MOST parent height caps the children. An EXACTLY or UNSPECIFIED parent height lets
        // them choose freely.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        if(!isRightAligned){
            xpos = getPaddingLeft();

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);

                if(child.getVisibility() == GONE)
                    continue;

                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);

                int childw = child.getMeasuredWidth();
                int childh = child.getMeasuredHeight();
                if ((childw <= 0) || (childh <= 0)) continue;

                lineHeight = Math.max(lineHeight, childh + verticalSpacing);

                // The same wrap test as onLayout, with the limit expressed relative to the left
                // padding.
                if (xpos + childw > width + getPaddingLeft()) {
                    xpos = getPaddingLeft();
                    ypos += lineHeight;
                    lineHeight = childh + verticalSpacing;
                }

                xpos += childw + horizontalSpacing;
            }
        }
        else{
            xpos= width + getPaddingLeft() - getPaddingRight();
            for (int i= count - 1; i>= 0; i--) {
                View child = getChildAt(i);

                if(child.getVisibility() == GONE)
                    continue;

                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);

                int childw= child.getMeasuredWidth();
                int childh= child.getMeasuredHeight();
                if ((childw <= 0)||(childh <= 0)) continue;

                lineHeight = Math.max(lineHeight, childh + verticalSpacing);

                xpos -= childw;
                if (xpos < 0) {
                    xpos = width + getPaddingLeft() - getPaddingRight() - childw;
                    ypos += lineHeight;
                    lineHeight = childh + verticalSpacing;
                }

                xpos -= horizontalSpacing;
            }
        }

        // Unspecified height becomes the content height. Two rows of 20-high children with
        // vertical spacing 4 give 24 + 24 = 48. AT_MOST takes the smaller of content and limit,
        // and EXACTLY keeps the given height.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = ypos + lineHeight - getPaddingTop();
        }
        else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (ypos + lineHeight - getPaddingTop() < height) {
                height = ypos + lineHeight - getPaddingTop();
            }
        }

        // The measured width is always the full width offered by the spec, regardless of content.
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
    }

    public void removeClonedViews(){
        // Iterates backwards so that removing a child does not shift the indices still to be
        // visited.
        for(int i = getChildCount() - 1; i >= 0; i--){
            View v = getChildAt(i);
            if(v.getTag() != null && v.getTag().equals("CLONED_VIEW"))
                removeView(v);
        }
    }

    /**
     * Values are in pixels. Setting them does not request a new layout, so they take effect on the
     * next measure and layout pass.
     */
    public void setHorizontalSpacing(int h){
        horizontalSpacing = h;
    }

    public void setRightAligned(boolean isRightAligned){
        this.isRightAligned = isRightAligned;
    }

    public void setVerticalSpacing(int v){
        verticalSpacing = v;
    }
}
