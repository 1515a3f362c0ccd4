package com.lorvibex.bdtc.lorvibex;

import android.content.Context;
import android.util.Log;

import com.lorvibex.bdtc.storage.SaveFiles;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Remembers whether the user has already been asked to rate the app. The
 * state is kept in a file.
 */
public class AppRatingUserAnnoyer implements Serializable {

	/**
	 * Number of caves that must be completed before the user is asked to rate
	 * the app.
	 */
	public static final int REQUIRED_NUMBER_OF_CAVES_COMPLETED_TO_ANNOY_USER = 10;

	private static final long serialVersionUID = 4617594287554192584L;

	private transient Context appContext;

	private boolean userAlreadyAnnoyed;

	public AppRatingUserAnnoyer(final Context appContext) {
		this.appContext = appContext;

		// read state from a persistent file
		ObjectInputStream in = null;
		try {
			in = SaveFiles.openInput(appContext, "lorvibex-rating.state");
			final AppRatingUserAnnoyer loadedUserAnnoyer = (AppRatingUserAnnoyer) in.readObject();
			// Only the flag is copied from the loaded object.
			userAlreadyAnnoyed = loadedUserAnnoyer.userAlreadyAnnoyed;
		} catch (final FileNotFoundException e) {
			// no saved state
		} catch (final Exception e) {
			// A corrupt or incompatible file is logged and the flag stays false, so the user can
			// be asked again.
			Log.e("BDTC", "error", e);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (final IOException e) {
					Log.e("BDTC", "error", e);
				}
			}
		}
	}

	public boolean isUserAlreadyAnnoyed() {
		return userAlreadyAnnoyed;
	}

	/**
	 * Failures are only logged; the caller cannot tell whether the state was written.
	 */
	public void save() {
		// persist object info to a file
		ObjectOutputStream out = null;
		try {
			out = SaveFiles.openOutput(appContext, "lorvibex-rating.state");
			out.writeObject(this);
			out.flush();
		} catch (final Exception e) {
			Log.e("BDTC", "error", e);
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (final IOException e) {
					Log.e("BDTC", "error", e);
				}
			}
		}
	}

	public void setUserAlreadyAnnoyed(boolean userAlreadyAnnoyed) {
		this.userAlreadyAnnoyed = userAlreadyAnnoyed;
	}

}
