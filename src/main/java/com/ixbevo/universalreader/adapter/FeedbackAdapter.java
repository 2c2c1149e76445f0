/*
 * Builds list rows for Feedback items, each showing its displayName in black. In preview mode, a
 * row with code "title" becomes a large bold heading with its detail hidden. Any other row shows
 * the answer stored in the map under its code, or a fixed placeholder text when that answer is
 * missing or empty. Rows are reused through a ViewHolder that also keeps the title's original text
 * size.
 */
package com.ixbevo.universalreader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.util.Feedback;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedbackAdapter extends BaseAdapter {
	public static final String TAG = "FeedbackAdapter";
	private Context mContext;
    private ArrayList<Feedback> mDataSource;
    private HashMap<String, String> mAnswerList;
    private LayoutInflater mInflater; 
    private boolean mIsPreview;
    int highlightPos = -1;
    
    int selectPosition;
    
    public FeedbackAdapter(Context context, ArrayList<Feedback> items, HashMap<String, String> answerItems, FragmentCommunication fragComm, boolean preview) 
    { 
        mContext = context;
        mAnswerList = answerItems;
        mDataSource = items;
        mInflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
        mIsPreview = preview;
    } 
  
    public int getCount() {
        return mDataSource.size();
    } 
  
    public Object getItem( int position ) {
        return mDataSource.get( position );
    } 
  
    public long getItemId( int position ) {
        // The row position doubles as its id.
        return position;
    } 
  
    public View getView( final int position, View convertView, ViewGroup parent ) {
    	
        ViewHolder holder;
        if ( convertView == null ) {
            convertView = mInflater.inflate( R.layout.list_item_feedback, parent, false );
            holder = new ViewHolder();
            holder.titleTextView = convertView.findViewById(R.id.feedback_list_title);
            holder.detailTextView = convertView.findViewById(R.id.feedback_list_detail);
            // Measured in pixels on the newly inflated layout, before any setTextSize(28) call, so
            // reused rows can restore it with COMPLEX_UNIT_PX.
            holder.titleTextSize = holder.titleTextView.getTextSize();
            convertView.setTag( holder ); 
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }
    
        final TextView titleTextView = holder.titleTextView;
        final TextView detailTextView = holder.detailTextView;
        
       
        Feedback answer = (Feedback) getItem( position );
      
        titleTextView.setText( answer.displayName );
        titleTextView.setTextColor(Color.BLACK);
        
       	// Outside preview only the title text and colour are set, and the detail view is left as
       	// the layout or a previous use set it.
       	if(mIsPreview)
    		if(answer.code.equals("title")){
    			// setTextSize with a bare number uses scaled pixels, so this heading size follows
    			// the user's font scale.
    			titleTextView.setTextSize(28);
    			titleTextView.setTypeface(null, Typeface.BOLD);
    			detailTextView.setVisibility(View.GONE);
    		}
    		else{
    			// A reused title row gets back the layout's size and its detail.
    			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.titleTextSize);
    			titleTextView.setTypeface(null, Typeface.BOLD);
    			detailTextView.setVisibility(View.VISIBLE);
    			// For example, a code mapped to "" or with no entry shows the placeholder instead
    			// of a blank line.
    			String surveySolution = mAnswerList.get(answer.code);
    			if(surveySolution == null || surveySolution.equals(""))
    				detailTextView.setText("沒有提供");
    			else
    				detailTextView.setText(surveySolution);
    		}
        
        return convertView; 
    } 
  
    private static class ViewHolder { 
        public TextView titleTextView;
        public TextView detailTextView;
        public float titleTextSize;
    } 
    
    

    public interface FragmentCommunication
    {
        public void respond(int id, String answer, String category);
        public void saveButtonRecord(int code, String answer, boolean fromCheckbox);
    }
}
