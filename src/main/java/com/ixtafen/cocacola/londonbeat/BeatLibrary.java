/*
 * Shows the saved beat library as a list whose rows LibraryAdapter builds from the items
 * TrackStoreHelper returns, coloured by each item's rhythm index from BGTracks. onCreate decodes
 * five colour sets of foreground icons first, so getView can pick a bitmap by rhythm index and
 * foreground index. Tapping a row highlights it, starts its equalizer animation and opens a popup
 * whose buttons load, delete or share that item; closing the popup stops the animation again.
 * Loading runs on a background task and finishes with result extras, while delete and share reload
 * listItems and refresh the adapter.
 */
package com.ixtafen.cocacola.londonbeat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.ixtafen.cocacola.londonbeat.TrackStoreHelper.DeleteCallBack;

public class BeatLibrary extends Activity {

	/**
	 * Both extra keys are set to true in the result intent after a successful load.
	 */
	public static String LOOPTOLOADKEY = "LOOPTOLOAD";
	public static String SAVELOOPKEY = "SAVELOOPKEY";

	LibraryAdapter mAdapter;

	ListView  mList;
	/**
	 * Library entries from TrackStoreHelper; rows, the popup and the load task all index into it
	 * by list position, and it is replaced as a whole after delete or share.
	 */
	UILoopLibraryItem[] listItems;


	Dialog mDialog;

	int elementToAnimate = -1;
	boolean shouldAnimate = false;

	/**
	 * Last touch coordinates within the list, recorded by the touch listener set in onCreate.
	 */
	int touchPositionX,touchPositionY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.looplibrary);

		// Bitmaps are decoded before the adapter is attached so the first getView call can already
		// use them.
		initForegroundBitmaps();

		mList =  (ListView) findViewById(R.id.listViewinstructions);
		mAdapter = new LibraryAdapter();
		mList.setAdapter(mAdapter);

		// getCount reads listItems directly, so the adapter sees these items without being handed
		// a list.
		listItems = TrackStoreHelper.getLibraryItems(this);

		mList.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				touchPositionX = (int) event.getX();
				touchPositionY = (int)event.getY();

				// Returning false leaves the event unconsumed, so the list still scrolls and fires
				// item clicks.
				return false;
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int idx, long id) {
				// Highlight, animation and popup all work on the tapped row; the popup's dismiss
				// listener stops the animation and rebinds rows, which clears the highlight.
				ChangeItemColor(idx);
				AnimateItem(idx, true);
				showDialog(view, idx,true);
			}
		});
		
	}

	/**
	 * Shows a title-less, transparent confirmation dialog whose two buttons both just dismiss it.
	 */
	public void showDoYouSaveDialog(){
		final Dialog mDoYouSaveDialog = new Dialog(this);

		mDoYouSaveDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDoYouSaveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDoYouSaveDialog.setContentView(R.layout.doyouwanttosavedialog);
		mDoYouSaveDialog.setCancelable(true);
		
		ImageButton buttonyes = (ImageButton) mDoYouSaveDialog
				.findViewById(R.id.imageButtonYes);

		ImageButton buttonno = (ImageButton) mDoYouSaveDialog
				.findViewById(R.id.imageButtonNo);
		
		buttonyes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDoYouSaveDialog.dismiss();
			}
		});

		buttonno.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDoYouSaveDialog.dismiss();
			}
		});
		
		mDoYouSaveDialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Reports the screen view to the analytics collector; a rejected parameter is only
			// logged, so the activity still starts.
			WebtrendsDataCollector.getInstance().onScreenView("/beatlibrary",
					"Beat Library", "view", null, "Beat Library");
		} catch (IllegalWebtrendsParameterValueException e) {
			WebtrendsDataCollector.getLog().d(e.getMessage());
		}
	}

	/**
	 * Paints the tapped row with the selected background of its rhythm colour.
	 */
	void ChangeItemColor(final int idx){
		int visiblePosition = mList.getFirstVisiblePosition();
		// getChildAt works on on-screen children only, so the adapter position is shifted by the
		// first visible one: tapping item 7 while item 5 is at the top gives child 2.
		int index = idx - visiblePosition;

		View v1 = mList.getChildAt(index);
		RelativeLayout bgllayout = (RelativeLayout)v1.findViewById(R.id.container);

		int rhythmid = listItems[idx].getTrackRhythm();
		int bgidx = BGTracks.getTrackIndexFromID(rhythmid);

		// The blue, black, red, yellow, green order follows the BGTracks index, matching the five
		// icon sets in mLibraryIcons.
		int[] bgcolors = { R.drawable.library_saved_selected_blue,R.drawable.library_saved_selected_black ,R.drawable.library_saved_selected_red,R.drawable.library_saved_selected_yellow,R.drawable.library_saved_selected_green  
		};
		int bgcol = bgcolors[bgidx];
		bgllayout.setBackgroundResource(bgcol);
		Log.d("color", "item index "+idx);
		Log.d("color", "item color index  "+bgidx);

	}
	/**
	 * Starts or stops the equalizer of a row; nothing happens when the row is off screen and
	 * getChildAt returns null.
	 */
	private void AnimateItem(int itemIndex,boolean status){
		int visiblePosition = mList.getFirstVisiblePosition();
		int index = itemIndex - visiblePosition;
		View v = mList.getChildAt(index);
		if(v != null){
			SmallEqualizer eq = (SmallEqualizer)v.findViewById(R.id.smallequalizer);
			if(eq != null){

				if(status){
					eq.startCrazyAnimation(status);
				}else{
					eq.stopCrazyAnimation();
				}
			}
		}
	}


	/**
	 * Five sets of twelve icon drawables in the same icon order, one set per rhythm colour; the
	 * outer index in mLibraryIcons is the BGTracks index.
	 */
	int[] mLibraryIcons0 = { R.drawable.hurdleblue,
			R.drawable.tabletennisblue,
			R.drawable.runningblue,
			R.drawable.karateblue,	
			R.drawable.arrowblue,
			R.drawable.gymnasticsblue,
			R.drawable.guitarblue,
			R.drawable.eq1blue,
			R.drawable.eq2blue,
			R.drawable.eq3blue,	
			R.drawable.mic1blue,
			R.drawable.mic2blue
	};
	int[] mLibraryIcons1 = {R.drawable.hurdleblack,
			R.drawable.tabletennisblack,
			R.drawable.runningblack,
			R.drawable.karateblack,
			R.drawable.arrowblack,
			R.drawable.gymnasticsblack,
			R.drawable.guitarblack,
			R.drawable.eq1black,
			R.drawable.eq2black,
			R.drawable.eq3black,
			R.drawable.mic1black,
			R.drawable.mic2black,
	};

	int[] mLibraryIcons2 = {R.drawable.hurdlered,
			R.drawable.tabletennisred,
			R.drawable.runningred,
			R.drawable.karatered,
			R.drawable.arrowred,
			R.drawable.gymnasticsred,
			R.drawable.guitarred,
			R.drawable.eq1red,
			R.drawable.eq2red,
			R.drawable.eq3red,
			R.drawable.mic1red,
			R.drawable.mic2red
	};

	int[] mLibraryIcons3 = { R.drawable.hurdleyellow,
			R.drawable.tabletennisyellow,
			R.drawable.runningyellow,
			R.drawable.karateyellow,	
			R.drawable.arrowyellow,	
			R.drawable.gymnasticsyellow,
			R.drawable.guitaryellow,
			R.drawable.eq1yellow,
			R.drawable.eq2yellow,
			R.drawable.eq3yellow,	
			R.drawable.mic1yellow,
			R.drawable.mic2yellow
	};

	int[] mLibraryIcons4 = { R.drawable.hurdlegreen,
			R.drawable.tabletennisgreen,
			R.drawable.runninggreen,
			R.drawable.karategreen,	
			R.drawable.arrowgreen,	
			R.drawable.gymnasticsgreen,
			R.drawable.guitargreen,
			R.drawable.eq1green,
			R.drawable.eq2green,
			R.drawable.eq3green,
			R.drawable.mic1green,
			R.drawable.mic2green
	};

	int[][] mLibraryIcons = {mLibraryIcons0,mLibraryIcons1,mLibraryIcons2,mLibraryIcons3,mLibraryIcons4};

	Bitmap[] mLibraryIconBitmaps0;
	Bitmap[] mLibraryIconBitmaps1;
	Bitmap[] mLibraryIconBitmaps2;
	Bitmap[] mLibraryIconBitmaps3;
	Bitmap[] mLibraryIconBitmaps4;

	/**
	 * Built at construction while the five fields are still null, so initForegroundBitmaps must
	 * store the new arrays into slots 0 to 4 itself.
	 */
	Bitmap[][] mLibraryIconBitmaps = { mLibraryIconBitmaps0,mLibraryIconBitmaps1,mLibraryIconBitmaps2,mLibraryIconBitmaps3,mLibraryIconBitmaps4 }; 
	
	/**
	 * Placeholder icon for row slots without a foreground sound.
	 */
	Bitmap  mLibraryIconEmpty;

	/**
	 * Cached row views stored as the row tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ImageView published;
		public TextView trackNum;
		public TextView trackTitle;
		public TextView trackTime;
		public TextView trackRhythm;
		public SmallEqualizer equalizer;
		public RelativeLayout container;
		ImageView[] mLibraryIconsImageView;
	}


	/**
	 * Six icon slots per row; their count fixes how many foreground sounds a row can show.
	 */
	int[] mLibraryIconsImageViewRes= { R.id.soundicon1,
			R.id.soundicon2,
			R.id.soundicon3,
			R.id.soundicon4,
			R.id.soundicon5,
			R.id.soundicon6	
	};

	private void initForegroundImageViews(View v,ViewHolder holder){
		holder.mLibraryIconsImageView = new ImageView[mLibraryIconsImageViewRes.length];
		for(int i = 0; i < mLibraryIconsImageViewRes.length; i++){
			holder.mLibraryIconsImageView[i] = (ImageView) v
					.findViewById(mLibraryIconsImageViewRes[i]);
		}
	}

	/**
	 * Decodes all sixty colour icons plus the empty placeholder; the loop uses the length of set 0
	 * for all five sets, so every set must hold as many entries as set 0.
	 */
	private void initForegroundBitmaps(){
		///////////////bitmaps creation
		mLibraryIconBitmaps0= new Bitmap[mLibraryIcons0.length];
		mLibraryIconBitmaps1= new Bitmap[mLibraryIcons1.length];
		mLibraryIconBitmaps2= new Bitmap[mLibraryIcons2.length];
		mLibraryIconBitmaps3= new Bitmap[mLibraryIcons3.length];
		mLibraryIconBitmaps4= new Bitmap[mLibraryIcons4.length];

		for(int i = 0; i < mLibraryIcons0.length; i++){
			mLibraryIconBitmaps0[i] = BitmapFactory.decodeResource(getResources(), mLibraryIcons0[i]);
			mLibraryIconBitmaps1[i] = BitmapFactory.decodeResource(getResources(), mLibraryIcons1[i]);
			mLibraryIconBitmaps2[i] = BitmapFactory.decodeResource(getResources(), mLibraryIcons2[i]);
			mLibraryIconBitmaps3[i] = BitmapFactory.decodeResource(getResources(), mLibraryIcons3[i]);
			mLibraryIconBitmaps4[i] = BitmapFactory.decodeResource(getResources(), mLibraryIcons4[i]);
		}

		mLibraryIconBitmaps[0]  = mLibraryIconBitmaps0;
		mLibraryIconBitmaps[1]  = mLibraryIconBitmaps1;
		mLibraryIconBitmaps[2]  = mLibraryIconBitmaps2;
		mLibraryIconBitmaps[3]  = mLibraryIconBitmaps3;
		mLibraryIconBitmaps[4]  = mLibraryIconBitmaps4;


		mLibraryIconEmpty = BitmapFactory.decodeResource(getResources(), R.drawable.library_iconbackgr);
	}


	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	  protected void onDestroy() {
	    super.onDestroy();
	  }
	
	/**
	 * Recycles every decoded icon and nulls its slot, skipping slots already released.
	 */
	private void releaseForegroundBitmaps(){
		for(int i = 0; i < mLibraryIconBitmaps.length;i++)
			for(int k = 0; k < mLibraryIconBitmaps[i].length;k++)
				if(mLibraryIconBitmaps[i][k] != null){
					mLibraryIconBitmaps[i][k].recycle();
					mLibraryIconBitmaps[i][k] = null;
				}
	}
	
	
	/**
	 * Adapter for library rows; it keeps no list of its own and reads listItems directly, so
	 * callers replace listItems and then call notifyDataSetChanged.
	 */
	public class LibraryAdapter extends ArrayAdapter<String> {

		public LibraryAdapter() {
			super(BeatLibrary.this, R.layout.libraryitem);
		}

		@Override
		public int getCount() {
			return (listItems == null ? 0 : listItems.length);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			View rowView = convertView;

			ViewHolder holder;


			// New rows are inflated and their views cached in a ViewHolder; recycled rows reuse
			// the holder from their tag.
			if (rowView == null) {
				LayoutInflater inflater = getLayoutInflater();
				rowView = inflater.inflate(R.layout.libraryitem, null, true);
				// configure view holder
				holder = new ViewHolder();
				holder.published = (ImageView) rowView
						.findViewById(R.id.published);
				holder.trackNum = (TextView) rowView
						.findViewById(R.id.tracknumber);
				holder.trackTitle = (TextView) rowView
						.findViewById(R.id.tracktitle);
				holder.trackTime = (TextView) rowView
						.findViewById(R.id.trackTime);

				holder.trackRhythm = (TextView) rowView
						.findViewById(R.id.trackRhythm);
				holder.equalizer = (SmallEqualizer) rowView
						.findViewById(R.id.smallequalizer);
				holder.container = (RelativeLayout) rowView
						.findViewById(R.id.container);
				rowView.setTag(holder);

				initForegroundImageViews(rowView,holder);

			} else {
				holder = (ViewHolder) rowView.getTag();

			}

			if (listItems != null) {
				// Numbers count down from the list length: with five items, position 0 shows "05."
				// and position 4 shows "01.".
				String tracknumber = String.format("%02d.", listItems.length-pos);
				// Resetting to the unselected background on each bind clears the highlight
				// ChangeItemColor left on a recycled or refreshed row.
				holder.container
				.setBackgroundResource(R.drawable.library_saved_unselected);
				holder.trackNum.setText(tracknumber);
				if (listItems[pos] != null) {
					holder.trackTitle
					.setText(listItems[pos].getTrackName());
					holder.trackTime.setText(listItems[pos].getTrackDate());

					if (listItems[pos].getTrackRhythm() != -1) {
						int rhythmid = listItems[pos].getTrackRhythm();
						holder.trackRhythm.setText(BGTracks.getTrackNameFromID(rhythmid));
					}
					
					if (listItems[pos].getPublished()) {
						holder.published
						.setImageResource(R.drawable.library_globe_on);
					} else {
						holder.published
						.setImageResource(R.drawable.library_globe_off);
					}
					
					// Slot i shows foreground i when it exists and is not -1, using the icon set
					// of the row's rhythm; other slots get the placeholder. For foregrounds {3,
					// -1, 7}, slots 0 and 2 get icons, the rest stay empty and fgsoundsnum ends at
					// 2.
					int[] foregrounds = listItems[pos].getForegroundSounds();
					int fgsoundsnum = 0;
					int rhythmid = listItems[pos]
							.getTrackRhythm();
					int bgTrackIdx = BGTracks.getTrackIndexFromID(rhythmid);
					for (int i = 0; i < holder.mLibraryIconsImageView.length; i++) {
						if (foregrounds != null && foregrounds.length > i && foregrounds[i] > -1) {
							fgsoundsnum++;
							int fgindex = FGTracks.getTrackIndexFromID(foregrounds[i]);
							
							holder.mLibraryIconsImageView[i]
									.setImageBitmap(mLibraryIconBitmaps[bgTrackIdx][fgindex]);

						} else {
							holder.mLibraryIconsImageView[i]
									.setImageBitmap(mLibraryIconEmpty);

						}
					}


					// The equalizer gets the count of filled slots and the rhythm index as its
					// colour.
					holder.equalizer.SetTrackNum(fgsoundsnum);
					holder.equalizer
							.setColor(BGTracks.getTrackIndexFromID(rhythmid));

				}
			}
			return rowView;
		}

	}

	/**
	 * Opens the instructions screen on top of the library.
	 */
	public void onShowInstructions(View v) {
		Intent intent = new Intent(this, InstructionActivity.class);
		startActivity(intent);

	}

	/**
	 * Finishes without setting a result, unlike the successful load path.
	 */
	public void onMaker(View v) {
		finish();
	}

	/**
	 * Builds the per-item popup with load, delete and share; share is disabled when the share flag
	 * is false or the item is already published.
	 */
	public void showDialog(View view,final int idx,boolean share) {
		mDialog = new Dialog(this);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		// Clearing the dim flag keeps the list behind the popup fully visible.
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.librarydialog);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams WMLP = mDialog.getWindow().getAttributes();
		// With TOP gravity, y is measured from the top of the window: a row ending at 300 px with
		// height 120 px puts the popup at 330 px.
		WMLP.y = view.getBottom() + view.getHeight()/4;
		WMLP.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		mDialog.getWindow().setAttributes(WMLP);
		
		ImageButton buttonload = (ImageButton) mDialog
				.findViewById(R.id.load);

		ImageButton buttondelete = (ImageButton) mDialog
				.findViewById(R.id.delete);

		ImageButton buttonshare = (ImageButton) mDialog
				.findViewById(R.id.share);

		final ProgressBar mProgressBar = (ProgressBar) mDialog
				.findViewById(R.id.progressBar);

		// Any close, including one that follows a cancel, stops the row animation and rebinds the
		// rows, which resets the highlight background.
		mDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				AnimateItem(idx,false);
				mAdapter.notifyDataSetChanged();
			}
		});

		// A cancel also leads to a dismiss, so the dismiss listener runs after this one.
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AnimateItem(idx,false);
			}
		});

		if (share == false)
			buttonshare.setEnabled(false);

		buttonload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				mProgressBar.setVisibility(View.VISIBLE);
				// The position is handed to the task, which looks the name up in listItems on the
				// background thread.
				new LoadTrackTask().execute(new Integer[] { idx });

			}
		});
		buttondelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// After the store deletes the track, the callback reloads listItems before
				// refreshing, so rows and positions match the store again.
				TrackStoreHelper.DeleteTrack(BeatLibrary.this,
						listItems[idx].getTrackName(), new DeleteCallBack() {

							@Override
							public void Ondelete() {
								listItems = TrackStoreHelper
										.getLibraryItems(BeatLibrary.this);
								mDialog.cancel();
								mAdapter.notifyDataSetChanged();
							}
						});

			}
		});
		buttonshare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The upload screen is started for a result so onActivityResult can reload the
				// list and show the new published state.
				Intent intent = new Intent(BeatLibrary.this,
						UploadActivity.class);
				intent.putExtra(UploadActivity.TRACKNAME, listItems[idx].getTrackName());
				startActivityForResult(intent, 0);
				mDialog.dismiss();
			}
		});
		if (listItems[idx].getPublished()) {
			buttonshare.setEnabled(false);
		}

		mDialog.show();
	}

	/**
	 * Loads a saved track off the UI thread by list position and, on success, finishes the library
	 * with result extras; on failure the library stays open.
	 */
	private class LoadTrackTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... index) {
			return TrackStoreHelper.LoadTrack(BeatLibrary.this,
					listItems[index[0]].getTrackName());
		}
		@Override
		protected void onPostExecute(Boolean result) {
			mDialog.dismiss();
			if(result){
				Intent newIntent = new Intent();
				newIntent.putExtra(LOOPTOLOADKEY, true);
				newIntent.putExtra(SAVELOOPKEY,true );
				// The result code is RESULT_CANCELED; the caller learns of the load from the two
				// true extras.
				setResult(RESULT_CANCELED,newIntent);
				finish();
			}
		}
	}

	/**
	 * Walks a view tree, detaching each background drawable's callback and emptying every
	 * ViewGroup except AdapterViews, whose children cannot be removed directly.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	        unbindDrawables(((ViewGroup) view).getChildAt(i));
	      }
	      if (view instanceof AdapterView<?>) 
	        return;
	      ((ViewGroup) view).removeAllViews();
	    }
	  }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after any returned activity, whatever its request or result code.
		listItems = TrackStoreHelper.getLibraryItems(this);
		mAdapter.notifyDataSetChanged();
	}
}
