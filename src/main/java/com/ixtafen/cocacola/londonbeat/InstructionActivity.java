/*
 * Lists FAQ questions, and tapping row i opens InstructionDetailActivity with entry i of
 * mFilenames, so listItems and mFilenames must keep the same length and order. A sliding brochure
 * panel is handled here too: the banner handler slides it up and enlarges its close button's touch
 * area, closeBrochureClicked slides it down and hides it, and discoverClicked opens a web page.
 * onStart and onStop open and close an analytics session, and onStart also reports a screen view.
 */
package com.ixtafen.cocacola.londonbeat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

public class InstructionActivity extends Activity {
	
	String[] listItems;
	ListView mList;
	
	ImageButton mBannerClose;
	
	
	
	/**
	 * The last entry is not a file: InstructionDetailActivity takes "privacy" as a cue to load a
	 * URL from resources instead of a bundled asset.
	 */
	String[] mFilenames = {	"faq_1.html",
							"faq_2.html",
							"faq_3.html",
							"faq_4.html",
							"faq_5.html",
							"faq_6.html",
							"faq_7.html",
							"faq_8.html",
							"faq_9.html",
							"privacy"
};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instructions);
		
		// Row labels, one for each entry of mFilenames in the same order; getCount uses this
		// length.
		listItems = new String[]{	getString(R.string.q1),
				getString(R.string.q2),
				getString(R.string.q3),
				getString(R.string.q4),
				getString(R.string.q5),
				getString(R.string.q6),
				getString(R.string.q7),
				getString(R.string.q8),
				getString(R.string.q9),
				getString(R.string.qprivacy),
		
		};

		// mList must be assigned before MoreAdapter is created, because the adapter's constructor
		// installs the item click listener on mList.
		mList = (ListView) findViewById(R.id.listViewinstructions);
		mList.setAdapter(new MoreAdapter());
		
		mBannerClose = (ImageButton) findViewById(R.id.samsung_close);
	}
	
	// enlarges the touch area of the banner close button
	void setBannerCloseButtonDelegate() {
		final View parent = (View) mBannerClose.getParent();
	    // Posted to the parent so the hit rectangle is read after layout has given the button its
	    // bounds.
	    parent.post(new Runnable() {
	        public void run(){
	            final Rect bounds = new Rect();
	            mBannerClose.getHitRect(bounds);
	            // Grows the hit area 100 px downward and 50 px to the left, in the parent's
	            // coordinates.
	            bounds.bottom += 100;
	            bounds.left -= 50;
	            final TouchDelegate touchDelegate = new TouchDelegate(bounds, mBannerClose);
	            // The delegate goes on the parent because a TouchDelegate handles touches that
	            // reach the view it is set on; each call replaces any delegate the parent held
	            // before.
	            if (View.class.isInstance(mBannerClose.getParent()))
	                ((View) mBannerClose.getParent()).setTouchDelegate(touchDelegate);        
	        }
	    });
	}
	
	public void onStart() {
		super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	   
		try {
			// A parameter the collector rejects is only logged, and the activity carries on.
			WebtrendsDataCollector.getInstance().onScreenView("/faq", "FAQ", "view", null, "FAQ");
		} catch (IllegalWebtrendsParameterValueException e) {
			WebtrendsDataCollector.getLog().d(e.getMessage());
		}
	}
	
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	
	public class MoreAdapter extends ArrayAdapter<String> {	
	
		public MoreAdapter() {
			
			// No backing list is passed; getCount and getView below supply the count and the rows
			// from listItems.
			super(InstructionActivity.this, R.layout.instructions);
		
			
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		  public void  onItemClick(AdapterView<?> parent,
	    		    View v,   int position,long id) {

	    			  Intent intent = new Intent(InstructionActivity.this, InstructionDetailActivity.class);
	    			  
	    			  // position indexes mFilenames directly, so row i always opens file i.
	    			  intent.putExtra("filename", mFilenames[position]);
	    			  
	    			  startActivity(intent);
	
	    		  }
	    		});
		}

		@Override
		public int getCount() {
			return listItems.length;
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder = null;
        	View rowView = convertView;
        	// Rows are recycled: a new row stores its child views in a ViewHolder tag, and a
        	// reused row reads them back instead of searching again.
        	if(rowView == null){ 
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.instructionsitem, null, true);
                holder = new ViewHolder();
                holder.title = (TextView) rowView.findViewById(R.id.title);
                holder.arrow = (ImageView) rowView.findViewById(R.id.arrow);


                holder.layout = (RelativeLayout) rowView.findViewById(R.id.container);
                
                rowView.setTag(holder);                	
        	}
        	else{
        		holder = (ViewHolder) rowView.getTag();
        	}
            holder.title.setText(listItems[position]);

            // Alternating stripes: even rows are white and odd rows light gray.
            if(position%2 == 0){
            	holder.layout.setBackgroundColor(0xffffffff);
            }
            else{
            	holder.layout.setBackgroundColor(0xfff5f5f5);
            }
        	return rowView;	
        }
	}
	static class ViewHolder {
		public ImageView arrow;
		public TextView title;
		public RelativeLayout layout;
	}
	
	 public void samsungBannerClicked(View view) {
		 // Shows the panel, then animates it in from below just before its first draw.
		 final ViewGroup viewGroup = (ViewGroup)this.findViewById(R.id.brochure_container);
		 viewGroup.setVisibility(View.VISIBLE);
		 
		 setBannerCloseButtonDelegate();
		
		  final ViewTreeObserver treeObserver = viewGroup.getViewTreeObserver();
		    
		 
		  // The pre-draw callback comes after layout, so the panel's height is known when the
		  // animation is built.
		  if ( treeObserver.isAlive() ) {
		        treeObserver.addOnPreDrawListener(
		          new ViewTreeObserver.OnPreDrawListener() {
		            @Override
		            public boolean onPreDraw() {
		             
		                 // this logic will do the off-screen animation before first draw.
		                 
		                  treeObserver.removeOnPreDrawListener(this);

		                  // create a new animation with the height of the View as the relative starting point

		                  TranslateAnimation anim = new TranslateAnimation(0, 0, viewGroup.getHeight(), 0); 

		                  // The slide starts one panel height below the resting place and moves up
		                  // to it over one second, speeding up as it goes.
		                  anim.setDuration(1000);
		                  anim.setInterpolator(new AccelerateInterpolator(1.0f));

		                  // start the animation
		                  viewGroup.startAnimation(anim);

		                  // Returning false cancels this draw pass, so the panel is not drawn once
		                  // in its final spot before the animation's first frame; the listener
		                  // removed itself above, so this happens only once.
		                  return false;
		              
		            }
		          }
		        );
		    }
	    }
	 
	 public void discoverClicked(View view) {
		 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.phone-brochure.example/mobile/index.html"));
		 startActivity(browserIntent);
	 }
	 
	 public void closeBrochureClicked(View view) {
		 
		 final ViewGroup viewGroup = (ViewGroup)this.findViewById(R.id.brochure_container);
		 
		 // Slides from the resting position down by the panel's own height.
		 TranslateAnimation anim = new TranslateAnimation(
		         0, 0,
		         0, viewGroup.getHeight());
		  // Setting GONE at the end keeps the panel from snapping back into view when the
		  // animation finishes, and frees its space.
		  anim.setAnimationListener(new Animation.AnimationListener() {

			   @Override
			   public void onAnimationEnd(Animation arg0) {
			   viewGroup.setVisibility(View.GONE);
			  }

			   @Override
			   public void onAnimationRepeat(Animation animation) {
			   }

			   @Override
			   public void onAnimationStart(Animation animation) {
			   }

			  });
		  anim.setDuration(1000);
		  viewGroup.startAnimation(anim);
	 }
}
