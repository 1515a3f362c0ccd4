/*
 * Remembers which caves the player has rated and shows the dialog that collects a rating. The
 * constructor restores the map by reading a whole serialized CaveRater from the
 * CaveOfTheDay.ratings save file and copying its map. Choosing Rate starts a RateCaveTask, records
 * the rating and writes this object back to the same file. The activity field is transient, so
 * only the map travels through the file.
 */
package com.lorvibex.bdtc.caveoftheday;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.storage.SaveFiles;
import com.lorvibex.bdtc.model.Options;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CaveRater implements Serializable {
	
	private static final long serialVersionUID = 7113635745133833955L;

	/**
	 * Keys are boxed Long cave ids and values are boxed Integer ratings. The map uses raw types,
	 * so isCaveRated matches only while keys stay Long.
	 */
	private Map ratingByCaveIdMap = new HashMap();
	
	private transient BDTC activity;
	
	public CaveRater(final BDTC activity) {
		this.activity = activity;
		
		Log.d("BDTC", "loading ratings");
		
		ObjectInputStream input = null;
		try {
			input = SaveFiles.openInput(this.activity, "CaveOfTheDay.ratings");
			// A missing file is the first-run case and is ignored. Any other failure is logged and
			// leaves the map empty.
			final CaveRater savedRater = (CaveRater) input.readObject();
			
			ratingByCaveIdMap.clear();
			ratingByCaveIdMap.putAll(savedRater.ratingByCaveIdMap);
		} catch (FileNotFoundException e) {
			// no ratings saved yet
		} catch (Exception e) {
			Log.e("BDTC", "error", e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("BDTC", "error", e);
				}
			}
		}
	}
	
	/**
	 * A cave counts as rated as soon as Rate stored a value for it, whether or not the server
	 * accepted the rating.
	 */
	public boolean isCaveRated(final long caveId) {
		return ratingByCaveIdMap.get(caveId) != null;
	}
	
	public void showRateCaveDialog(final long caveId) {
		final View dialogView = activity.getLayoutInflater().inflate(R.layout.inflated_rating_bar, null);
		final RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.ratingBar);
		final android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// rate
	            case DialogInterface.BUTTON_POSITIVE:
	            	// The float is truncated, so a value such as 3.5 would be sent and stored as
	            	// 3.
	            	final int rating = (int) ratingBar.getRating();
	            	(new RateCaveTask(activity, caveId, rating)).execute();
	            	// The rating is stored before the background request finishes, so a failed
	            	// upload still marks the cave as rated.
	            	ratingByCaveIdMap.put(caveId, rating);
	            	Log.d("BDTC", "saving ratings");
	    			
	    			ObjectOutputStream output = null;
	    			try {
	    				output = SaveFiles.openOutput(activity, "CaveOfTheDay.ratings");
	    				// Writes the whole CaveRater without the transient activity, which is the
	    				// same shape the constructor reads back.
	    				output.writeObject(CaveRater.this);
	    				output.flush();
	    			} catch (Exception e) {
	    				Log.e("BDTC", "error", e);
	    			} finally {
	    				if (output != null) {
	    					try {
	    						output.close();
	    					} catch (IOException e) {
	    						Log.e("BDTC", "error", e);
	    					}
	    				}
	    			}
	            	break;
	                
	            // not now
	            case DialogInterface.BUTTON_NEUTRAL:
	            	// do nothing
	                break;
	                
	            // don't ask again
	            case DialogInterface.BUTTON_NEGATIVE:
	            	// Turns off future rating prompts in the shared options and saves that choice
	            	// right away.
	            	final Options options = Options.getInstance();
	            	options.disableCaveRating();
	            	options.save(activity);
	                break;
			}
			}
		};
		
		final AlertDialog dialog = new AlertDialog.Builder(activity)
			.setCancelable(false)
			.setMessage(R.string.CaveRatingMessage)
			.setPositiveButton(R.string.Rate, listener)
			.setNeutralButton(R.string.NotNow, listener)
			.setNegativeButton(R.string.DontAskAgain, listener)
			.setView(dialogView).create();
		
		// Enables Rate only once the user picks a value from 1 to 5. The button is not disabled
		// again afterwards.
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (fromUser && (rating >= 1 && rating <= 5)) {
					final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					positiveButton.setEnabled(true);
				}
			}
		});
		
		dialog.show();
		// The button is looked up after show(), when the dialog's buttons exist. Starting it
		// disabled keeps an untouched bar from sending a rating of 0.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

}
