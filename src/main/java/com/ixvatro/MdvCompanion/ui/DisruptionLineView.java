/*
 * Renders one line's disruption summary as a row. init inflates the row layout and finds its child
 * views by resource name. setDisruptionLine stores a DisruptionLine and calls repaint, which
 * copies the line's icon, name, note and report counts and favourite state into the child views
 * that were found. Taps on the row and on the star go to a DisruptionLineViewListener set through
 * setLineViewListener, so the hosting screen decides what selecting a line and favouriting it
 * mean.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.DisruptionLine;

public class DisruptionLineView extends RelativeLayout {

	/**
	 * Callbacks for the host. onFavoritePressed receives the favourite flag as it was before the
	 * tap, because this view never changes that flag itself.
	 */
	public interface DisruptionLineViewListener {
		public void onDisruptionViewSelected(DisruptionLineView disruptionView);
		public void onFavoritePressed(DisruptionLineView disruptionView, boolean isFavorite);
	}
	private ImageView motIcon;
	private TextView lineName;
	private TextView amountOfDisruptions;
	private TextView disruptionsText;
	private TextView amountOfReports;
	private TextView reportsText;
	private ImageView starImage;
	private DisruptionLineViewListener lineViewListener;
	
	public DisruptionLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}

	public DisruptionLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public DisruptionLineView(Context context) {
		super(context);
		
		init();
	}

	/**
	 * Stays null until setDisruptionLine is called. repaint does nothing while it is null, and the
	 * star click handler reads isFavorite() from it, so it expects a line to have been set first.
	 */
	private DisruptionLine disruptionLine;
	
	private void init(){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
	      Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root with attachToRoot false gives the inflated view layout params from
		// this RelativeLayout, and addView below then attaches it.
		View v = inflater.inflate(R.layout.disruption_line_view, this, false);
		
		setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 lineViewListener.onDisruptionViewSelected(DisruptionLineView.this);
			}
		});
		
		addView(v);
		
		int resID;
		// Each child is looked up by name through getIdentifier, which returns 0 when no such id
		// exists. In that case the field stays null, and repaint guards its updates with null
		// checks on these fields.
		resID = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
		
		if(resID>0){
			motIcon = (ImageView)findViewById(resID);
		}
		
		resID = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
		
		if(resID>0){
			lineName = (TextView)findViewById(resID);
		}	
		
		resID = getResources().getIdentifier("amount_of_disruptions", "id", getContext().getPackageName());
		
		if(resID>0){
			amountOfDisruptions = (TextView)findViewById(resID);
		}	
		
		resID = getResources().getIdentifier("disruptions_text", "id", getContext().getPackageName());
		
		if(resID>0){
			disruptionsText = (TextView)findViewById(resID);
		}	
		
		resID = getResources().getIdentifier("amount_of_reports", "id", getContext().getPackageName());
		
		if(resID>0){
			amountOfReports = (TextView)findViewById(resID);
		}	
		
		resID = getResources().getIdentifier("reports_text", "id", getContext().getPackageName());
		
		if(resID>0){
			reportsText = (TextView)findViewById(resID);
		}	
		
		resID = getResources().getIdentifier("star_img", "id", getContext().getPackageName());
		
		if(resID>0){
			starImage = (ImageView)findViewById(resID);
			starImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(lineViewListener!=null){
						// The listener runs first and isFavorite() is read again afterwards, so if
						// the listener changed the line's flag, the accessibility description
						// follows the new state.
						lineViewListener.onFavoritePressed(DisruptionLineView.this, disruptionLine.isFavorite());

						if (disruptionLine.isFavorite()) {
							starImage.setContentDescription(getResources().getString(R.string.remove_line_from_favorites));
						} else {
							starImage.setContentDescription(getResources().getString(R.string.add_line_to_favorites));
						}
					}
				}
			});
		}	
	}

	public void setDisruptionLine(DisruptionLine disruptionLine) {
		this.disruptionLine = disruptionLine;
		
		// The star's accessibility text names the action a tap would perform: remove when the line
		// is already a favourite, add otherwise.
		if (this.disruptionLine.isFavorite()) {
			starImage.setContentDescription(getResources().getString(R.string.remove_line_from_favorites));
		} else {
			starImage.setContentDescription(getResources().getString(R.string.add_line_to_favorites));
		}
		
		repaint();
	}
	
	public void repaint(){
		if(disruptionLine!=null){
			 
			if(motIcon!=null){
				
				Bitmap motBitmap = ImageHelper.getLineIcon(getContext(), disruptionLine.getLine());
				
				motIcon.setImageBitmap(motBitmap);
				
			}
			
			if(lineName!=null){
				
				// The config flag picks the preferred label. When it is set, the full name is
				// shown and the number is the fallback; when it is not, the number is shown and
				// the name is the fallback. If both are null, the previous text is left in place.
				if(AppConfig.getInstance().Disruptions_Fragment_ShowLongLineName){
					// line.getName() could be null
					if(disruptionLine.getLine().getName() != null) {
						lineName.setText(disruptionLine.getLine().getName());
					}
					else if (disruptionLine.getLine().getNumber()!=null) {
						lineName.setText(disruptionLine.getLine().getNumber());
					}
				}
				else{
					
					if(disruptionLine.getLine().getNumber()!=null){
						lineName.setText(disruptionLine.getLine().getNumber());
					}
					else if(disruptionLine.getLine().getName()!=null){
						lineName.setText(disruptionLine.getLine().getName());
					}
					
				}	
				
				
				
				
			}
			
			// A missing notes or reports list counts as zero, so a line with null lists shows the
			// no-disruptions message and hides the report counter.
			int disruptionCount = (disruptionLine.getNotes()==null) ? 0 : disruptionLine.getNotes().size();
			int reportCount = (disruptionLine.getReports() == null) ? 0 : disruptionLine.getReports().size();
			
			if(amountOfDisruptions!=null){
				
				String text="";
				
				// Example: three notes show "3" beside the localized Disruptions label. Zero notes
				// hide the counter and put the no-disruptions message in the label instead, and
				// the label stays visible in both cases.
				if(disruptionCount > 0 ){
					text = I18n.get("Disruptions");
					amountOfDisruptions.setText(""+disruptionCount);
					amountOfDisruptions.setVisibility(View.VISIBLE);
				}
				else{
					text=I18n.get("Error_NoDisruptionsForThisLine");
					amountOfDisruptions.setVisibility(View.GONE);
				}
				
				
				
				disruptionsText.setText(text);
				
				disruptionsText.setVisibility(View.VISIBLE);
			}
			
			if(amountOfReports!=null){
				
				
				
				// Unlike disruptions, a zero report count hides both the counter and its label
				// rather than showing a message.
				if(reportCount > 0){
					amountOfReports.setText(""+reportCount);
					amountOfReports.setVisibility(View.VISIBLE);
					
					if(reportsText!=null){
						reportsText.setText(I18n.get("CommunityReports"));
						reportsText.setVisibility(View.VISIBLE);
					}
				}	
				else{
					amountOfReports.setVisibility(View.GONE);
					reportsText.setVisibility(View.GONE);
				}
				
			}
			
			if(starImage!=null){
				if(disruptionLine.isFavorite()){
					starImage.setImageResource(R.drawable.star_filled);
				}
				else{
					starImage.setImageResource(R.drawable.star_empty);
				}
				
				// When getMot() returns -97 the star is made INVISIBLE rather than GONE, so it
				// keeps its space and the row layout does not shift.
				if(disruptionLine.getMot()==-97){
					starImage.setVisibility(View.INVISIBLE);
				}
				else{
					starImage.setVisibility(View.VISIBLE);
				}
				
			}
		}
	}

	public DisruptionLine getDisruptionLine() {
		return disruptionLine;
	}

	public DisruptionLineViewListener getLineViewListener() {
		return lineViewListener;
	}

	public void setLineViewListener(DisruptionLineViewListener lineViewListener) {
		this.lineViewListener = lineViewListener;
	}
}
