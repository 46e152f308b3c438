/*
 * Saves, lists, loads and deletes beat loops as files under the app's external files folder, and
 * keeps a second JSON stats file with the same name for each loop that holds the background and
 * foreground stem IDs and a published flag. The save dialog calls _save, which writes the loop,
 * logs an analytics event and then writes the stats file. The library screen reads both files
 * through getLibraryItems. LoadTrack parses a loop into a static field that callers then read with
 * getLoopToLoad, so the two calls must run in that order.
 */
package com.ixtafen.cocacola.londonbeat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.elnerio.mttb.android.Loop;
import com.elnerio.mttb.android.LoopMaker;
import com.elnerio.mttb.android.Track;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackStoreHelper {

    /**
     * Both error codes are negative, so no success value can be mistaken for them; saveJsonfile
     * returns 0 on success.
     */
    public static final int ERROR_FILE_EXISTS = -1;
    public static final int ERROR_FILE_ERROR = -2;

    public static final String LOOPSSAVEFOLDERPATH = "/LondoBeatLoops";
    public static final String EXTRASAVEFOLDERPATH = "/LondoBeatLoopsExtra";

    /**
     * Holds the list from the last getLibraryItems call, in the same newest-first order as the
     * items built from it.
     */
    static File[] mFilelist;

    Track getTrack(String name) {
        return null;
    }

    static int _save(Context ctx, LoopMaker loopmk, String fname,
            boolean force) {

    	// The loop is written with the caller's force flag, so without force an existing name
    	// yields ERROR_FILE_EXISTS and nothing is overwritten.
    	int res = saveJsonfile(ctx, LOOPSSAVEFOLDERPATH, loopmk.getLoopData().toJSON(), fname, force);
        if (!(res == ERROR_FILE_ERROR || res == ERROR_FILE_EXISTS))
        {
        	// Success!
        	// Log that the beat has been finished to WebTrends:
        	Map<String, String> customData = new HashMap<String, String>();
    		// Keys and values go to the analytics collector exactly as written; a rejected
    		// parameter is only logged and does not stop the save.
    		customData.put("WT.conv", "Beat Finish");
    		customData.put("WT.cg_s", "Finish");
    		customData.put("WT.si_x", "2");
    		customData.put("WT.si_n", "Beat");
    		customData.put("WT.z_finish", "1");
    		customData.put("WT.cg_n", "Beat maker");

    		try {
    			WebtrendsDataCollector.getInstance().onButtonClick("/beatmaker/save",
    					"Finish a Beat", "click", customData);

    		} catch (IllegalWebtrendsParameterValueException e) {
    			WebtrendsDataCollector.getLog().d(e.getMessage());
    		}

    		// Continue with track stats saving
    		res = saveTrackStats(ctx, loopmk, fname);
        }
        return res;
    }

    /**
     * Builds the stats JSON as "bg" plus keys "0", "1", … for each active foreground stem, all as
     * strings; for example, background 4 with foregrounds 7 and 9 gives
     * {"bg":"4","0":"7","1":"9"}. No "published" key is written. The file is always overwritten.
     */
    private static int saveTrackStats(Context ctx, LoopMaker loopmk,
            String fname) {
        Track background;
        ArrayList<Track> foregroundList;
        background = loopmk.getSelectedBackgroundSound();
        foregroundList = loopmk.getAllActiveForegroundSounds();
        int bg = background.getStemID();
        JSONObject json;
        json = new JSONObject();
        try {
            json.put("bg", Integer.toString(bg));
            for (int i = 0; i < foregroundList.size(); i++) {
                String fsoundid = Integer.toString((foregroundList.get(i))
                        .getStemID());
                json.put(Integer.toString(i), fsoundid);
            }
            return saveJsonfile(ctx, EXTRASAVEFOLDERPATH, json.toString(), fname,
                    true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ERROR_FILE_ERROR;
    }

    /**
     * Returns false when the stats file is missing or unreadable, as well as when the flag is
     * unset.
     */
    public static boolean isPublished(Context ctx, String trackname) {

        TrackInfo info = getStats(ctx, trackname);
        return (info != null && info.isPublished);
    }

    static void setPublished(Context ctx, String trackname, boolean status) {

        TrackInfo info = getStats(ctx, trackname);
        // Without a readable stats file there is nothing to mark.
        if (info == null)
            return;
        info.isPublished = status;
        // Rewrites the whole stats file from info, so the stem IDs must be read first, which
        // getStats does.
        saveTrackInfo(ctx, trackname, info);
    }

    static void saveTrackInfo(Context ctx, String trackname, TrackInfo info) {
        JSONObject json;
        json = new JSONObject();
        try {
            json.put("bg", Integer.toString(info.bgmusicid));
            // Uses the same index-keyed layout as saveTrackStats, plus the "published" flag.
            for (int i = 0; i < info.fgsounds.length; i++) {
                String fsoundid = Integer.toString(info.fgsounds[i]);
                json.put(Integer.toString(i), fsoundid);
            }
            json.put("published", info.isPublished);
            saveJsonfile(ctx, EXTRASAVEFOLDERPATH, json.toString(), trackname,
                    true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when the stats file is missing or unreadable. isPublished then answers false
     * and setPublished stores nothing.
     */
    static TrackInfo getStats(Context ctx, String trackname) {

        String extrasavefolder = ctx.getExternalFilesDir(null)
                .getAbsolutePath() + EXTRASAVEFOLDERPATH;
        File f = new File(extrasavefolder + "/" + trackname);
        TrackInfo info = null;
        try (FileReader rd = new FileReader(f)) {
            // Sizes the buffer from the file length and reads it with a single read call.
            char[] buf = new char[(int) f.length()];
            rd.read(buf);
            String filecontent = new String(buf);
            info = new TrackInfo(filecontent);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return info;
    }

    private static int saveJsonfile(Context ctx, String path,
    		String json, String fname, boolean force) {
        // Stays 0 unless a step below fails.
        int retvalue = 0;
        String savefolder = ctx.getExternalFilesDir(null).getAbsolutePath()
                + path;
        File folder = new File(savefolder);
        // Creates the subfolder on first use; the result is not checked because a missing folder
        // shows up as a write error below.
        folder.mkdirs();
        File trackfile = new File(savefolder + "/" + fname);

        // With force set, an existing file is truncated and rewritten by the writer below.
        if (trackfile.exists() && !force) {
            retvalue = ERROR_FILE_EXISTS;
        } else {
            try {
                trackfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                retvalue = ERROR_FILE_ERROR;
            }

            try (BufferedWriter buf = new BufferedWriter(new FileWriter(
                        trackfile, false))) {
                buf.append(json);
                // Each saved file ends with one newline after the JSON text.
                buf.newLine();
            } catch (IOException e) {
                e.printStackTrace();
                retvalue = ERROR_FILE_ERROR;
            }
        }
        return retvalue;
    }

    public static void save(final Context ctx, final LoopMaker loopmk) {

        Dialog savedialog = new Dialog(ctx);
        savedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        savedialog.setContentView(R.layout.savelayout);
        savedialog.setCancelable(true);
        // The same field is read again on the overwrite retry, so the name used is whatever the
        // field holds when "Yes" is pressed.
        final EditText fname = (EditText) savedialog
                .findViewById(R.id.filename);
        Button cancel = (Button) savedialog.findViewById(R.id.buttoncancel);
        Button save = (Button) savedialog.findViewById(R.id.buttonsave);
        final Resources mRes = ctx.getResources();

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                savedialog.dismiss();

            }
        });
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // An empty name does nothing: there is no message, and the dialog stays open.
                if (fname.getText().toString().compareTo("") != 0) {
                    // The first attempt never overwrites; an existing name leads to the
                    // confirmation dialog below.
                    int res = _save(ctx, loopmk, fname.getText().toString(), false);

                    if (res == ERROR_FILE_EXISTS) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                ctx);
                        builder.setMessage(
                        		mRes.getString(R.string.fileexist))
                                .setCancelable(false)
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                dialog.cancel();
                                                // The retry forces the overwrite, so
                                                // ERROR_FILE_EXISTS cannot come back and only
                                                // ERROR_FILE_ERROR counts as failure.
                                                if (_save(ctx, loopmk, fname.getText().toString(), true) == ERROR_FILE_ERROR) {
                                                    Toast.makeText(
                                                    		ctx.getApplicationContext(),
                                                            mRes.getString(R.string.filesaveerror),
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(
                                                    		ctx.getApplicationContext(),
                                                            mRes.getString(R.string.filesaved),
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                    // Clears the activity's loaded-song flag after any
                                                    // successful save.
                                                    BeatMakerActivity.mLoadedsong = false;
                                                    savedialog.dismiss();
                                                    showShareReminder(ctx);
                                                }
                                            }
                                        })
                                .setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        // The save dialog stays open behind this prompt; it closes only after a
                        // successful overwrite.
                        alert.show();
                    } else if (res == ERROR_FILE_ERROR) {
                        Toast.makeText(
                        		ctx.getApplicationContext(),
                                mRes.getString(R.string.filesaveerror),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        savedialog.dismiss();
                        Toast.makeText(
                        		ctx.getApplicationContext(),
                                mRes.getString(R.string.filesaved),
                                Toast.LENGTH_SHORT).show();
                        BeatMakerActivity.mLoadedsong = false;
                        showShareReminder(ctx);
                    }
                }
            }
        });
        savedialog.show();

    }

    /**
     * Shows the share reminder at most once, controlled by the "sharereminder" preference key.
     */
    static void showShareReminder(Context ctx) {
        boolean reminded = PrefsHelper.getKey(ctx, "sharereminder");
        if (!reminded) {
            final Dialog mDelDialog = new Dialog(ctx);
            mDelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDelDialog.setContentView(R.layout.sharereminder);
            mDelDialog.setCancelable(true);
            mDelDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            ImageButton buttonok = (ImageButton) mDelDialog
                    .findViewById(R.id.imageButtonOk);
            buttonok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mDelDialog.dismiss();
                }
            });

            // The key is stored before the dialog is shown, so the reminder counts as seen even if
            // the dialog is dismissed at once.
            PrefsHelper.addKey(ctx, "sharereminder", true);
            mDelDialog.show();
        }
    }

    /**
     * Returns null when external storage is unavailable or the loops folder cannot be listed, for
     * example before the first save. An empty folder returns an empty array.
     */
    public static File[] getContentFileList(Context ctx) {
        if (ctx.getExternalFilesDir(null) == null) {
            return null;
        }
        String savefolder = ctx.getExternalFilesDir(null).getAbsolutePath()
                + LOOPSSAVEFOLDERPATH;
        File dir = new File(savefolder);
        File[] tmplist = dir.listFiles();
        if (tmplist == null) {
            return null;
        }

        // Sorts newest first: it compares the second file's time to the first's, so a file
        // modified at 200 comes before one at 100.
        Arrays.sort(tmplist, new Comparator<File>() {
            public int compare(File object1, File object2) {
                return new Long(object2.lastModified()).compareTo(new Long(
                        object1.lastModified()));
            }
        });
        return tmplist;
    }

    public static UILoopLibraryItem[] getLibraryItems(Context ctx) {
    	UILoopLibraryItem[] items = null;
        // Stats are looked up by the loop file's name, because both files are saved under the same
        // name.
        mFilelist = getContentFileList(ctx);

        if (mFilelist != null) {
        	items = new UILoopLibraryItem[mFilelist.length];
            
            for (int i = 0; i < items.length; i++) {
                // get the stored stats for the track
            	TrackInfo info = getStats(ctx, mFilelist[i].getName());

                // Day time
                Date date = new Date(mFilelist[i].lastModified());
                // Date.getMonth is zero-based, which matches the index into the months array;
                // getYear counts from 1900, which is why 1900 is added.
                String mthname = new DateFormatSymbols().getMonths()[date
                        .getMonth()];
                // Hours and minutes are not zero-padded, so 9 hours and 7 minutes appear as "9:7".
                String sdate = date.getDate() + " " + mthname + " "
                        + (date.getYear() + 1900) + " \n" + date.getHours()
                        + ":" + date.getMinutes();

                // These defaults stay when no stats file can be read: background -1, no foreground
                // IDs, not published.
                int bgId = -1;
                int[] fgIds = null;
                boolean published = false;

                if (info != null) {
                    bgId = info.bgmusicid;
                    fgIds = info.fgsounds;
                    published = info.isPublished;
                }

                // The displayed number is the 1-based position in the newest-first list, so
                // numbers shift when files are added or deleted.
                items[i] = new UILoopLibraryItem(Integer.toString(i + 1),
                        mFilelist[i].getName(), sdate, bgId, published, fgIds);

            }
        }
        return items;

    }

    public interface DeleteCallBack {
        public void Ondelete();
    }

    /**
     * Deletes the loop file first. Only if that succeeds does it delete the stats file, show the
     * success toast and call the callback, which may be null. A failed loop delete leaves both
     * files in place.
     */
    public static void DeleteTrack(Context ctx, String trackName,
            DeleteCallBack callback) {

        String savefolder = ctx.getExternalFilesDir(null).getAbsolutePath()
                + LOOPSSAVEFOLDERPATH;
        File filetodel = new File(savefolder + "/" + trackName);
        boolean res = filetodel.delete();
        if (res) {
            String extrasavefolder = ctx.getExternalFilesDir(null)
                    .getAbsolutePath() + EXTRASAVEFOLDERPATH;
            File extrafiletodel = new File(extrasavefolder + "/"
                    + trackName);
            // The result of deleting the stats file does not change the toast or the callback.
            res = extrafiletodel.delete();

            Toast.makeText(ctx, ctx.getText(R.string.trackdeleted),
                    Toast.LENGTH_LONG).show();

            // Trigger the callback
            if (callback != null) {
                callback.Ondelete();
            }
        } else {
            Toast.makeText(ctx, ctx.getText(R.string.tracknotdeleted),
                    Toast.LENGTH_LONG).show();
        }

    }

    private static Loop mLoopToLoad;

    public static boolean LoadTrack(Context ctx, String trackName) {
        // Cleared first, so after a failed load getLoopToLoad returns null rather than an older
        // loop.
        mLoopToLoad = null;
        boolean retvalue;
        String filetoload = ctx.getExternalFilesDir(null).getAbsolutePath()
                + LOOPSSAVEFOLDERPATH + "/" + trackName;
        retvalue = false;
        File f = new File(filetoload);
        try (FileReader rd = new FileReader(f)) {
            char[] buf = new char[(int) f.length()];
            rd.read(buf);
            String patternStr = new String(buf);
            mLoopToLoad = Loop.fromJSON(patternStr);
            retvalue = true;
        } catch (IOException e) {
        }
        return retvalue;
    }

    public static Loop getLoopToLoad() {
        return mLoopToLoad;
    }
};
