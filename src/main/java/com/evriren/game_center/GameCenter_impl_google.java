/*
 * Connects a native game engine to Google Play Games on Android: sign-in, achievements,
 * leaderboards and cloud saves, plus an advertising id lookup and the in-app review prompt. Native
 * callers pass callback addresses, Play Services tasks complete asynchronously, and each outcome
 * is posted to the game thread with runInGameThread and reported through static AMTRoot methods.
 * Login state and player info are set in onGoogleAccountChanged and cleared in onSigninFailed or
 * onSigninCancelled. mUIVisible allows one Games screen at a time until onActivityResult, and only
 * one achievements load may be pending. Most Play Games operations first need mIsSupported, a
 * sign-in client from checkHelper and mIsLoggedIn, and return false without starting anything when
 * one is missing.
 */
package com.evriren.game_center;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;

/**
 * Most Play Games calls build their client from GoogleSignIn.getLastSignedInAccount at call time
 * instead of keeping the account in a field, so each call uses whatever sign-in is current.
 */
public class GameCenter_impl_google implements GameCenter_impl_base
{	
	private static final String TAG = "GameCenter";
	
	/**
	 * Created lazily by checkHelper and reused afterwards; loginImpl and logout use it only after
	 * checkHelper has returned true.
	 */
	private GoogleSignInClient mGoogleSignInClient;

	/**
	 * Set true only in onGoogleAccountChanged, after a player with a non-empty id and name has
	 * been fetched; onSigninFailed and onSigninCancelled clear it, including on the logout path.
	 */
	private boolean mIsLoggedIn = false;
	/**
	 * Result of the latest checkAvailability call: true only when Play Services reports SUCCESS.
	 */
	private boolean mIsSupported = false;
	private String mPlayerName = "";
	private String mPlayerId = "";
	
	/**
	 * Native address handed back to AMTRoot on login status changes; while it is 0,
	 * onLoggedInStatusChanged neither reports nor persists anything.
	 */
	private long mLoggedInStatusCallbackAddress = 0;
	
	/**
	 * Non-zero while an achievements load is pending, which makes loadAchievements refuse a second
	 * request; it is reset to 0 once the result has been posted.
	 */
	private long mLoadAchievementsCompleteCallbackAddress = 0;
	/**
	 * Reloads still allowed when Play Games returns stale achievement data.
	 */
	private int mLoadAchievementsAttemptsCount = 0;
	/**
	 * Frozen copies of the last delivered achievements; updateAchievementProgress reads type and
	 * step counts from here, so it only knows achievements loaded through loadAchievements.
	 */
	private ArrayList<Achievement> mLoadedAchievements = null;

	///

	private static final int REQUEST_AVAILABILITY_ERROR = 12013;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult;
	 * REQUEST_AVAILABILITY_ERROR goes only to the availability error dialog and is not handled
	 * there.
	 */
	private static final int REQUEST_SIGN_IN = 12014;
	private static final int REQUEST_SETTINGS = 12015;
	private static final int REQUEST_ACHIEVEMENTS = 12016;
	private static final int REQUEST_LEADERBOARDS = 12017;

	/**
	 * True from the moment a Games screen is requested until onActivityResult sees its request
	 * code or starting the activity fails; while true, the show*UI methods refuse to open another
	 * screen.
	 */
	private boolean mUIVisible = false;
	/**
	 * Records whether the latest loginImpl call was silent, so that handleSignInResult can fall
	 * back to the interactive screen on SIGN_IN_REQUIRED.
	 */
	private boolean mIsSilentLoginingIn = false;
	/**
	 * When true, checkHelper asks for the Drive app-folder scope on top of the default games
	 * sign-in.
	 */
	private boolean mFeatureSaveGames = false;

	// shared prefs key
	private static final String LOGIN_CANCELLED_KEY = "LastLoginCancelled";
	
	/**
	 * In-memory mirror of the LastLoginCancelled preference; when true, a silent login that needs
	 * user input is reported as failed instead of opening the sign-in screen.
	 */
	private boolean mLastManualLoginWasCancelled = false;

	///

	public GameCenter_impl_google(boolean featureSaveGames)
	{
		// feature save games enabled on android ?
		mFeatureSaveGames = featureSaveGames;

		// get activity
		AMTActivity activity = AMTActivity.get();
		// Without an activity the object stays unsupported and logged out, because mIsSupported
		// keeps its false default. Otherwise the order is: availability check, which may show a
		// dialog, then the stored cancel flag, then restoring an existing sign-in.
		if (activity == null)
			return;

		// are google play services available on device ?
		checkAvailability( true );

		// load last attempt to login type
		updateLastManualLoginCancelled();

		// check if we already logged in to google services
		if ( mIsSupported )
		{
			// get signed in account
			try
			{
				GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount( activity.getApplicationContext() );
				// A null account goes straight to onSigninFailed while the callback address is
				// still 0, so nothing reaches native code. A non-null account starts an
				// asynchronous player fetch that may finish after setLoggedInStatusCallbackAddress
				// has been called.
				onGoogleAccountChanged( acc );
				
				// attach popups to main view
				GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( activity );
				// Games popups are attached to the main view only when both an account and the
				// view exist.
				if ( account != null && activity.getMainView() != null )
				{
					Games.getGamesClient( activity, account).setViewForPopups( activity.getMainView() );
				}
			} 
			catch (Exception e)
			{
				AMTActivity.log(TAG, "Exception occured while get last signed in account in Google Play Services: " + e.getLocalizedMessage());
			}
		}
	}

	///
	///
	///

	boolean loginImpl( boolean silent )
	{
		//
		if ( !mIsSupported )
		{
			// Even when unsupported, a registered callback receives a logged-out, not-cancelled
			// status, so the game is not left waiting for a login result.
			AMTActivity.log( TAG, "Fail to login to Game Center, because it is not supported!" );

			// try notify that we are not logged in
			AMTActivity activity = AMTActivity.get();
			if ( activity != null && mLoggedInStatusCallbackAddress != 0 )
			{
				// Copied into a final local so the Runnable reports to the address registered now,
				// even if the field changes before the game thread runs it.
				final long callbackAddress = mLoggedInStatusCallbackAddress;
				activity.runInGameThread(new Runnable() 
				{
					public void run()
					{
						// Native methods still registered ?
						AMTActivity activity = AMTActivity.get();
						if ( activity == null )
						    return;
						AMTRoot.onGameCenterLoggedInStatusChanged( false, false, callbackAddress );
					}
				});
			}

			return false;
		}
		
		//
		if ( !checkHelper() )
			return false;

		// are we already logged in ?
		if ( mIsLoggedIn )
			return false; // report failed if we already logged in

		// start intent to show log in UI
		try
		{
			// get reference to activiy
			AMTActivity activity = AMTActivity.get();

			// start the asynchronous Login flow
			if ( silent )
			{
				// Silent sign-in finishes through this task listener, interactive sign-in through
				// onActivityResult with REQUEST_SIGN_IN; both paths end in handleSignInResult.
				mGoogleSignInClient.silentSignIn()
				    	.addOnCompleteListener( new OnCompleteListener<GoogleSignInAccount>()
				   		{
							 @Override
							 public void onComplete( Task<GoogleSignInAccount> task )
							 {
								 handleSignInResult(task);
							 }
						 });
			}
			else
				activity.startActivityForResult( mGoogleSignInClient.getSignInIntent(), REQUEST_SIGN_IN );
		}
		catch ( Exception e )
		{
			AMTActivity.log( TAG, "Exception occured while start signin intent: " + e.getLocalizedMessage() );
			// A false return means no sign-in flow was started, and this path sends no status
			// callback.
			return false;
		}

		// remember last login
		mIsSilentLoginingIn = silent;

		// login has started ...
		return true;
	}

	@Override
	public boolean isSupported()
	{
		return mIsSupported;
	}

	@Override
	public boolean login()
	{
		// Returns true once the sign-in screen has been launched, not once the player is signed
		// in; the outcome arrives later through the logged-in status callback.
		return loginImpl( false );
	}

	@Override
	public boolean silentLogin()
	{
		// Signs in without UI. If Google answers SIGN_IN_REQUIRED and the last interactive attempt
		// was not cancelled, handleSignInResult opens the interactive screen instead.
		return loginImpl( true );
	}

	@Override
	public boolean logout()
	{
		// get reference to activiy
		AMTActivity activity;

		// can we do a logout ?
		if ( !mIsLoggedIn || !mIsSupported )
			return false;
		// Local state is cleared and the logged-out status is reported before signOut runs, so
		// callers see the change at once; an exception from signOut is only logged and true is
		// still returned.
		if ( !checkHelper() )
			return false;
		activity = AMTActivity.get();
		if (activity == null)
		    return false;

		// notify that we are logged out
		onLoggedOut();

		// do the real logout
		try
		{
			// signout from device
			mGoogleSignInClient.signOut().addOnCompleteListener( AMTActivity.get(),
					new OnCompleteListener<Void>() {
						@Override
						public void onComplete( Task<Void> task )
						{
							AMTActivity.log(TAG, "Logged out from Google Play Services");
						}
					});
		}
		catch ( Exception e )
		{
			AMTActivity.log(TAG, "Exception occured while logout: " + e.getLocalizedMessage());
		}
		
		return true;
	}

	@Override
	public boolean isLoggedIn()
	{
		return mIsLoggedIn;
	}

	@Override
	public String getPlayerName()
	{
		return mPlayerName;
	}

	@Override
	public String getPlayerId()
	{
		return mPlayerId;
	}
	
	@Override
	public void setLoggedInStatusCallbackAddress( long addr )
	{
		// An address of 0 turns status reporting off.
		mLoggedInStatusCallbackAddress = addr;
	}
	
	///
	///
	///
    
	private void checkAvailability(boolean forceDialog)
	{
		// Any exception leaves the component unsupported; with no activity, the call on the null
		// activity throws and ends in the catch.
		try
		{
			AMTActivity activity = AMTActivity.get();
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			int result = api.isGooglePlayServicesAvailable( activity.getApplicationContext() );
			mIsSupported = ( result == ConnectionResult.SUCCESS );

			if ( !mIsSupported && forceDialog )
			{
				AMTActivity.log(TAG, "Game Center is not available! Result is " + result);
				// The dialog is shown only for missing, outdated or disabled services; other
				// failure codes are just logged.
				if (result == ConnectionResult.SERVICE_MISSING ||
					result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
					result == ConnectionResult.SERVICE_DISABLED)
				{
					Dialog dlg = api.getErrorDialog( activity, result, REQUEST_AVAILABILITY_ERROR );
					dlg.show();
				}
			}
		}
		catch (Exception e)
		{
			// log error and switch to unavailable state
			AMTActivity.log(TAG, "Exception occured while check Google Play Services for availability: " + e.getLocalizedMessage());
			mIsSupported = false;
		}
	}
	
	@Override
	public void onResume()
	{
		// Passing the previous support state as forceDialog means the dialog appears only when
		// services were available before and are not now; if they were already unavailable, each
		// resume rechecks quietly.
		checkAvailability( mIsSupported );
	}
	
	///
	///
	///

	void updateLastManualLoginCancelled()
	{
		// Starts from false, so missing preferences or a read error count as "not cancelled".
		mLastManualLoginWasCancelled = false;

		// read from shared state from settings
		try
		{
			SharedPreferences prefs = AMTActivity.getSharedPref();
			if (prefs != null)
			    mLastManualLoginWasCancelled = prefs.getBoolean(LOGIN_CANCELLED_KEY, false);
		}
		catch (Exception err)
		{
			// just log error
			AMTActivity.log(TAG, "Fail to read from shared prefs: " + err.getLocalizedMessage());
		}
	}
	
	void setLastManualLoginCancelled( boolean flag )
	{
		// Skipping unchanged values avoids a preferences write on every status report; apply
		// stores the change asynchronously.
		if ( mLastManualLoginWasCancelled == flag )
			return; // nothing changed

		// store shared state from settings
		mLastManualLoginWasCancelled = flag;
		try
		{
			SharedPreferences prefs = AMTActivity.getSharedPref();
			if (prefs != null) 
			{
			    SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(LOGIN_CANCELLED_KEY, mLastManualLoginWasCancelled);
				editor.apply();
			}
		}
		catch (Exception err)
		{
			// just log error
			AMTActivity.log(TAG, "Fail to write to shared prefs: " + err.getLocalizedMessage());
		}
	}
	
	///
	///
	///
	
	private void handleSignInResult( Task<GoogleSignInAccount> task )
	{
		// Cancelled tasks and SIGN_IN_CANCELLED both become cancellations, which are persisted; a
		// successful account goes on to the player lookup. Example: a silent login gets
		// SIGN_IN_REQUIRED; with the last manual attempt not cancelled, loginImpl(false) opens the
		// sign-in screen, otherwise the login is reported as failed without UI.
		try
		{
			// retrieve result
			if ( task.isCanceled() )
				onSigninCancelled();
			else
				onGoogleAccountChanged( task.getResult( ApiException.class ) );
		}
		catch ( ApiException apiException )
		{
			// if no user logged in previously (non-silently) and the silent login process returns an error
			if ( mIsSilentLoginingIn && apiException.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED )
			{
				// iniatiate login that user could log in manually
				if ( !mLastManualLoginWasCancelled )
					loginImpl( false );
				else
					onSigninFailed();
			}
			else
			if ( apiException.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ) 
				onSigninCancelled();
			else
			{
				String message = apiException.getLocalizedMessage();
				// Any other status code is reported as a failure, not a cancellation, so the
				// stored cancel flag stays as it was.
				AMTActivity.log(TAG, "signInResult:failed, exception: " + message);
			
				onSigninFailed();
			}
		}
	}

	/**
	 * Returning from any of the three Games screens clears mUIVisible, so another screen can be
	 * opened.
	 */
	@Override
	public void onActivityResult( int request, int response, Intent data )
	{
		// login result process
		if ( request == REQUEST_SIGN_IN )
			handleSignInResult( GoogleSignIn.getSignedInAccountFromIntent( data ) );
		else
		if ( request == REQUEST_ACHIEVEMENTS || request == REQUEST_LEADERBOARDS || request == REQUEST_SETTINGS )
		{
			// reset "UI visible" flag
			mUIVisible = false;

			// if result code is 10001, we need to logout
			if ( response == 10001 )
				logout();
		}
	}

	///
	///
	///
	
	private void onLoggedOut()
	{
		// Logout reuses the null-account path, which ends in onSigninFailed: player fields are
		// cleared and a logged-out, not-cancelled status is reported.
		onGoogleAccountChanged( null );
	}
	
	private void onLoggedInStatusChanged( boolean logged, boolean cancelled, final long callbackAddress )
	{
		// The early return also skips persisting the cancel flag, so with no registered callback a
		// cancelled interactive login is not remembered.
		if ( callbackAddress == 0 || !mIsSupported )
			return;
		
		// remember user selection for last attempt to login
		if ( logged )
			setLastManualLoginCancelled( false );
		else
		if ( cancelled )
			setLastManualLoginCancelled( true );

		// notify in game thread
		AMTActivity activity = AMTActivity.get();
		if (activity == null)
		    return;
		activity.runInGameThread(new Runnable() 
		{
			public void run()
			{
			    // Native methods still registered ?
				AMTActivity activity = AMTActivity.get();
				if ( activity == null )
				    return;
				    
				// report
				AMTRoot.onGameCenterLoggedInStatusChanged( logged, cancelled, callbackAddress );
			}
		});
	}
	
	///
	///
	///
	
	@Override
	public boolean loadAchievements( long callbackAddress )
	{
		// can do it ?
		if ( !mIsSupported )
			return false;

		// check current state
		if ( !checkHelper() )
			return false;
		// Only one load may be pending: a second call before the first has reported returns false.
		if ( !mIsLoggedIn )
		{
			AMTActivity.log( TAG, "Fail to load achievements, because player is not logged in!" );
			return false;
		}

		// remember and load achievements
		if ( AMTActivity.get() == null || mLoadAchievementsCompleteCallbackAddress != 0 )
		{
			AMTActivity.log( TAG, "Fail to load achievements, because state is invalid!" );
			return false;
		}
		mLoadAchievementsCompleteCallbackAddress = callbackAddress;
		// Allows up to three reloads on stale data, so each call makes at most four load requests.
		mLoadAchievementsAttemptsCount = 3;
		if ( mLoadedAchievements == null )
			mLoadedAchievements = new ArrayList<Achievement>();
		// Emptied here; onLoadAchievementsResult refills it only when it delivers a final result.
		mLoadedAchievements.clear();
		
		// try to start loading achievements
		return startLoadingAchievements();
	}

	/**
	 * A missing account reports a failed load at once through onLoadAchievementsResult, which also
	 * frees the pending slot.
	 */
	private boolean startLoadingAchievements()
	{
		// get client
		try
		{
			AMTActivity activity = AMTActivity.get();
			if (activity == null)
			    return false;
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( activity.getApplicationContext() );
			if ( account == null )
			{
				AMTActivity.log( TAG, "Fail to load achievements, because account is null!" );
				onLoadAchievementsResult( null );
				return false;
			}
			// false: do not force a reload
			Games.getAchievementsClient( activity, account )
				.load( false )
				.addOnCompleteListener(
					new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
						@Override
						public void onComplete( Task<AnnotatedData<AchievementBuffer>> task )
						{
							try 
							{
								AnnotatedData<AchievementBuffer> result = null;
								// A failed task yields a null result, which
								// onLoadAchievementsResult reports as an unsuccessful load with no
								// entries.
								if (task.isSuccessful())
									result = task.getResult();
								onLoadAchievementsResult( result );
							} 
							catch (Exception e)
							{
								AMTActivity.log(TAG, "Exception occured while loading achievements: " + e.getLocalizedMessage());
							}
						}
					});
		}
		catch ( Exception e )
		{
			AMTActivity.log( TAG, "Exception occured while try to load achievements: " + e.getLocalizedMessage() );
			onLoadAchievementsResult( null );
			return false;
		}
		
		return true;
	}
	
	/**
	 * The buffer must be released after reading; every branch here ends by releasing it, the
	 * stale-retry branch included, after the next load has been started.
	 */
	private void onLoadAchievementsResult( AnnotatedData<AchievementBuffer> result )
	{
		// prepare achievements data
		AchievementBuffer achievements = null;
		if ( result != null )
			achievements = result.get();
		
		// no pending load request
		if ( mLoadAchievementsCompleteCallbackAddress == 0 )
		{
			// A result that arrives with no pending request is dropped; its buffer is still
			// released.
			AMTActivity.log( TAG, "Achievements WTF?" );
			if ( achievements != null )
				achievements.release();
			return;
		}
		
		// stale data - reload while attempts are left
		if ( result != null && result.isStale() && mLoadAchievementsAttemptsCount > 0 )
		{
			// Trace with 3 attempts: stale, 2 left, reload; stale, 1 left; stale, 0 left; the next
			// result is delivered even if it is stale. The callback address stays set during
			// retries, so no other load can start.
			AMTActivity.log( TAG, "Achievements data is stale, try to reload." );
			mLoadAchievementsAttemptsCount--;
			startLoadingAchievements();
		}
		else
		{
			final long callbackAddress = mLoadAchievementsCompleteCallbackAddress;
			// Success means only that a buffer arrived; an empty buffer is a success with zero
			// entries.
			final boolean success = achievements != null;
			final int num = achievements != null ? achievements.getCount() : 0;
			
			final String[] ids = new String[num];
			final String[] titles = new String[num];
			final String[] descs = new String[num];
			final double[] progresses = new double[num];
			final boolean[] hidden = new boolean[num];
			final boolean[] complete = new boolean[num];

			// fill data
			if ( success )
			{
				// copy from buffer to JNI
				for (int i = 0; i < num; i++)
				{
					Achievement a = achievements.get(i);
					
					// get percentage
					double p = 0.0;
					// Progress is a fraction only for incremental achievements that have steps,
					// for example 3 of 10 steps gives 0.3; other achievements report 0 here and
					// show unlocking through complete.
					if ( a.getType() == Achievement.TYPE_INCREMENTAL && a.getTotalSteps() > 0 )
						p = (double)a.getCurrentSteps() / (double)a.getTotalSteps();
					if (p > 100.0)
						p = 100.0;
					else
					if (p < 0.0)
						p = 0.0;
					
					// fill JNI
					ids[i] = a.getAchievementId();
					titles[i] = a.getName();
					descs[i] = a.getDescription();
					progresses[i] = p;
					// hidden and complete come from the same state value, so an entry is never
					// both.
					hidden[i] = (a.getState() == Achievement.STATE_HIDDEN);
					complete[i] = (a.getState() == Achievement.STATE_UNLOCKED);
					
					// save in list, as a copy that outlives the buffer's release below
					mLoadedAchievements.add( a.freeze() );
				}
			}
			else
				AMTActivity.log( TAG, "Fail to load achievements" );
			
			// notify in game thread
			AMTActivity activity = AMTActivity.get();
			if ( activity != null )
			{
				// The arrays are filled completely before the Runnable is posted and are not
				// touched afterwards.
				activity.runInGameThread(new Runnable()
					{
						public void run()
						{
							// report
							AMTRoot.onGameCenterLoadAchievementsComplete( success, ids, titles, descs, progresses, complete, hidden, callbackAddress );
						}
					});
			}
			
			// release reference
			mLoadAchievementsCompleteCallbackAddress = 0;
		}
		
		if ( achievements != null )
			achievements.release();
	}
	
	@Override
	public boolean updateAchievementProgress( final String achievementId, double progress, final long callbackAddress )
	{
		// can do it ?
		if ( !mIsSupported )
			return false;

		// check current state
		if ( !checkHelper() )
			return false;
		if ( !mIsLoggedIn )
		{
			AMTActivity.log( TAG, "Fail to update achievement progress, because player is not logged in!" );
			return false;
		}
		// The steps to add come from the cached list. Example: progress 0.5 on an achievement with
		// 10 total steps and 3 done gives steps 5 and an increment of 2.
		AMTActivity activity = AMTActivity.get();

		try
		{
			// search for achievement - get number of steps we need to add
			double totalSteps = 0;
			int prevSteps = 0;
			// With no match in the cache, standard stays false and totalSteps and prevSteps stay
			// 0, so an increment of 0 is sent.
			boolean standard = false;
			for ( int i = 0; i < mLoadedAchievements.size(); i++ )
			{
				Achievement ach = mLoadedAchievements.get( i );
				if ( ach.getAchievementId().equals( achievementId ) )
				{
					// Only incremental achievements have steps; a standard one is unlocked below.
					standard = ach.getType() != Achievement.TYPE_INCREMENTAL;
					if ( !standard )
					{
						totalSteps = ach.getTotalSteps();
						prevSteps = ach.getCurrentSteps();
					}
					break;
				}
			}

			// compute number of steps from progress
			if ( progress > 100.0 )
				progress = 100.0;
			else
			if ( progress < 0.0 )
				progress = 0.0;
			int steps = (int)( progress * totalSteps );
			int ammount = steps - prevSteps;
			
			// automaticly unlock achievments - usual case
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( activity.getApplicationContext() );
			if ( account == null )
			{
				AMTActivity.log( TAG, "Fail to load achievements, because account is null!" );
				return false;
			}
			if ( standard )
			{
				// A standard achievement is unlocked only once progress reaches 1.0; lower values
				// send nothing but are still reported as success.
				if ( progress >= 1.0 )
					Games.getAchievementsClient( activity, account ).unlock( achievementId );
			}
			else
				Games.getAchievementsClient( activity, account )
					.increment( achievementId, ammount );
			
			// notify in game thread (lets pretend that all is ok!)
			activity.runInGameThread(new Runnable()
				{
					public void run()
					{
						// report
						AMTRoot.onGameCenterAchievementUpdated( true, achievementId, callbackAddress );
					}
				});
				
			return true;
		}
		catch (Exception e)
		{
			AMTActivity.log( TAG, "Exception occured while updating achievement progress: " + e.getLocalizedMessage() );
			return false;
		}
	}
	
	/**
	 * Returns true once the intent has been requested, not when the screen appears; mUIVisible is
	 * set only after the listener is attached, and the listener clears it again if the activity
	 * cannot be started.
	 */
	@Override
	public boolean showAchievementsUI()
	{
		// can do it ?
		if ( !mIsSupported )
			return false;
	    if ( mUIVisible )
	    {
			AMTActivity.log(TAG, "Fail to show achievements UI, because some UI is already shown!");
			return false;
	    }

		// check current state
		if ( !checkHelper() )
			return false;
		if ( !mIsLoggedIn )
		{
			AMTActivity.log( TAG, "Fail to show achievements UI, because player is not logged in!" );
			return false;
		}

		try
		{
			AMTActivity activity = AMTActivity.get();
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( activity.getApplicationContext() );
			if ( account == null )
			{
				AMTActivity.log( TAG, "Fail to show achievements UI, because account is null!" );
				return false;
			}
			Games.getAchievementsClient( activity, account )
					.getAchievementsIntent()
					.addOnCompleteListener(
						new OnCompleteListener<Intent>() {
							@Override
							public void onComplete( Task<Intent> task )
							{
								try 
								{
									// getResult throws for a failed intent task, which lands in
									// the catch and clears mUIVisible.
									AMTActivity.get().startActivityForResult( task.getResult(), REQUEST_ACHIEVEMENTS );
								}
								catch (Exception e)
								{
									AMTActivity.log(TAG, "Fail to show achievements UI, startActivityForResult failed with exception: " + e.getLocalizedMessage());
									
									// it's not allowed, reset flag
									mUIVisible = false;
								}
							}
						});
		}
		catch ( Exception e )
		{
			AMTActivity.log( TAG, "Games.Achievements.getAchievementsIntent() raise exception: " + e.getLocalizedMessage() );
			return false;
		}

		// done!
		mUIVisible = true;
		return true;
	}
	
	/**
	 * Same flow as the achievements screen, using the Games client settings intent and
	 * REQUEST_SETTINGS.
	 */
	@Override
	public boolean showSettingsUI()
	{
		// can do it ?
		if ( !mIsSupported )
			return false;
	    if ( mUIVisible )
	    {
			AMTActivity.log(TAG, "Fail to show settings UI, because some UI is already shown!");
			return false;
	    }

		// check current state
		if ( !checkHelper() )
			return false;
		if ( !mIsLoggedIn )
		{
			AMTActivity.log( TAG, "Fail to show settings UI, because player is not logged in!" );
			return false;
		}

		try
		{
			AMTActivity activity = AMTActivity.get();
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( activity.getApplicationContext() );
			if ( account == null )
			{
				AMTActivity.log( TAG, "Fail to show achievements UI, because account is null!" );
				return false;
			}
			Games.getGamesClient( activity, account )
					.getSettingsIntent()
					.addOnCompleteListener(
						new OnCompleteListener<Intent>() {
							@Override
							public void onComplete( Task<Intent> task )
							{
								try 
								{
									AMTActivity.get().startActivityForResult( task.getResult(), REQUEST_SETTINGS );
								}
								catch (Exception e)
								{
									AMTActivity.log(TAG, "Fail to show achievements UI, startActivityForResult failed with exception: " + e.getLocalizedMessage());
									
									// it's not allowed, reset flag
									mUIVisible = false;
								}
							}
						});
		}
		catch ( Exception e )
		{
			AMTActivity.log( TAG, "Games.Achievements.getAchievementsIntent() raise exception: " + e.getLocalizedMessage() );
			return false;
		}

		// done!
		mUIVisible = true;
		return true;
	}

	/**
	 * A true return means the score was handed to the leaderboards client, not that it was
	 * accepted; scores of 0 or less and empty ids are rejected before any call.
	 */
	@Override
	public boolean submitScoreToLeaderboard( long score, String leaderBoardId )
	{
		// can do it ?
		if ( !mIsSupported )
			return false;

		// check current state
		if ( !checkHelper() )
			return false;
		if ( !mIsLoggedIn )
		{
			AMTActivity.log( TAG, "Fail to submit score to leaderboard, because player is not logged in!" );
			return false;
		}

		// sanity
		if ( leaderBoardId == null || leaderBoardId.length() == 0 )
		{
			AMTActivity.log( TAG, "Fail submit score to leaderboard, because leaderboardId is invalid!" );
			return false;
		}
		if ( score <= 0 )
		{
			AMTActivity.log( TAG, "Fail submit score to leaderboard, because score is invalid: " + score );
			return false;
		}
		
		// submit score directly
		AMTActivity activity = AMTActivity.get();
		try
		{
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( activity.getApplicationContext() );
			if ( account == null )
			{
				AMTActivity.log( TAG, "Fail to submit leaderboard score, because account is null!" );
				return false;
			}
			Games.getLeaderboardsClient( activity, account )
				.submitScore( leaderBoardId, score );
			return true;
		}
		catch (Exception e)
		{
			AMTActivity.log( TAG, "Exception occured while updating achievement progress: " + e.getLocalizedMessage() );
			return false;
		}
	}
	
	@Override
	public boolean showLeaderboardsUI( String leaderBoardId )
	{
		// can do it ?
		if ( !mIsSupported )
			return false;
	    if ( mUIVisible )
	    {
			AMTActivity.log(TAG, "Fail to show leaderboards UI, because some UI is already shown!");
			return false;
	    }

		// check current state
		if ( !checkHelper() )
			return false;
		if ( !mIsLoggedIn )
		{
			AMTActivity.log( TAG, "Fail to show leaderboard UI, because player is not logged in!" );
			return false;
		}
		
		try
		{
			// get client
			AMTActivity activity = AMTActivity.get();
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( activity.getApplicationContext() );
			if ( account == null )
			{
				AMTActivity.log( TAG, "Fail to show leaderboard UI, because account is null!" );
				return false;
			}
			
			// get the leaderboard UI
			LeaderboardsClient client = Games.getLeaderboardsClient( activity, account );
			// A null or empty id opens the list of all leaderboards; otherwise only that board is
			// shown.
			boolean showOneLeaderBoard = leaderBoardId != null && !leaderBoardId.isEmpty();
			Task<Intent> op = showOneLeaderBoard ?
						client.getLeaderboardIntent(leaderBoardId) : client.getAllLeaderboardsIntent(); 
			op.addOnCompleteListener(
						new OnCompleteListener<Intent>() {
							@Override
							public void onComplete( Task<Intent> task )
							{
								try 
								{
									AMTActivity.get().startActivityForResult( task.getResult(), REQUEST_LEADERBOARDS );
								}
								catch (Exception e)
								{
									AMTActivity.log(TAG, "Fail to show leaderboard UI, startActivityForResult failed with exception: " + e.getLocalizedMessage());
									
									// it's not allowed, reset flag
									mUIVisible = false;
								}
							}
						});
		}
		catch ( Exception e )
		{
			AMTActivity.log( TAG, "Games.Achievements.getAchievementsIntent() raise exception: " + e.getLocalizedMessage() );
			return false;
		}

		// done!
		mUIVisible = true;
		return true;
	}
	
	///
	///
	///

	private SnapshotsClient getSnapshotsClient()
	{
		// Returns null when the client cannot be built, for example with no activity; callers
		// treat null as a refusal.
		try
		{
			AMTActivity activity = AMTActivity.get();
			return Games.getSnapshotsClient( activity,
					GoogleSignIn.getLastSignedInAccount( activity.getApplicationContext() ) );
		}
		catch (Exception e)
		{
			AMTActivity.log( TAG, "Error while obtaining snapshot client, error: " + e.getLocalizedMessage() );
			return null;
		}
	}
	
	/**
	 * Returns true once the open request is queued; the outcome is reported later through
	 * handleSnapshotSaveResult.
	 */
	@Override
	public boolean saveData( final byte[] data, final String saveName, final long callbackAddress )
	{
		// can do it ?
		if ( !mIsSupported )
			return false;

		// check current state
		if ( !checkHelper() )
			return false;
		if ( !mIsLoggedIn )
		{
			AMTActivity.log( TAG, "Fail to save data, because player is not logged in!" );
			return false;
		}
		
		// sanity
		if ( saveName == null || saveName.length() == 0 )
		{
			AMTActivity.log( TAG, "Fail to save data, because save name is invalid!" );
			return false;
		}
		
		final SnapshotsClient snapshotClient = getSnapshotsClient();
		if (snapshotClient == null)
		{
			AMTActivity.log( TAG, "Fail to save data, because snapshots client is invalid" );
			return false;
		}

		// Opening with create enabled lets a new name create a snapshot; conflicts are settled by
		// keeping the most recently modified version.
		snapshotClient.open( saveName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED ).addOnCompleteListener(
			new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
				@Override
				public void onComplete( Task<SnapshotsClient.DataOrConflict<Snapshot>> task )
				{
					Exception ex;
					try 
					{
						if (task.isSuccessful())
						{
							Snapshot snapshot = task.getResult().getData();

							// update snapshot
							if (snapshot != null && snapshot.getSnapshotContents().writeBytes(data))
							{
								// Committing with EMPTY_CHANGE stores the new bytes and leaves the
								// description and other metadata unchanged.
								snapshotClient
										.commitAndClose( snapshot, SnapshotMetadataChange.EMPTY_CHANGE )
									   	.addOnCompleteListener(
									   			new OnCompleteListener<SnapshotMetadata>() {
									   				@Override
									   				public void onComplete( Task<SnapshotMetadata> task )
									   				{
									   					handleSnapshotSaveResult(task.isSuccessful(), saveName, task.getException(),
									   																	      callbackAddress);
						  							}
						  						}
									   		);
								return;
							}
							// A snapshot that could not be written is discarded, so the name can
							// be opened again.
							if (snapshot != null)
								snapshotClient.discardAndClose( snapshot );
						}
						// After a successful open whose write failed, getException is null, so the
						// failure is logged as "null".
						ex = task.getException();
					}
					catch (Exception e)
					{
						ex = e;
					}
					handleSnapshotSaveResult(false, saveName, ex, callbackAddress);
				}
			} );
		return true;
	}
	
	/**
	 * Runs on the task callback thread; the native report is posted to the game thread and dropped
	 * when no activity exists.
	 */
	private void handleSnapshotSaveResult( final boolean success, final String saveName, Exception exception, final long callbackAddress )
	{
		// log result
		if ( success )
			AMTActivity.log( TAG, "Successfuly save snapshot with name '" + saveName + "'" );
		else
			AMTActivity.log( TAG, "Fail to save snapshot with name '" + saveName + "', exception: " + 
						( exception != null ? exception.getLocalizedMessage() : "null" ) );

		// call native method
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			activity.runInGameThread(new Runnable()
				{
					public void run()
					{
						// report
						AMTRoot.onGameCenterSaveGameFinished(success, saveName, callbackAddress);
					}
				});
		}
	}
	
	@Override
	public boolean loadData(final String saveName, final long callbackAddress)
	{
		// can do it ?
		if ( !mIsSupported )
			return false;

		// check current state
		if ( !checkHelper() )
			return false;
		if ( !mIsLoggedIn )
		{
			AMTActivity.log( TAG, "Fail to load data, because player is not logged in!" );
			return false;
		}
		
		// sanity
		if ( saveName == null || saveName.length() == 0 )
		{
			AMTActivity.log( TAG, "Fail to load data, because save name is invalid!" );
			return false;
		}
		
		final SnapshotsClient snapshotClient = getSnapshotsClient();
		if (snapshotClient == null)
		{
			AMTActivity.log( TAG, "Fail to save data, because snapshots client is invalid" );
			return false;
		}

		// Opens with the same create and conflict settings as saveData.
		snapshotClient.open( saveName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED ).addOnCompleteListener(
				new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
					@Override
					public void onComplete( Task<SnapshotsClient.DataOrConflict<Snapshot>> task )
					{
						Exception ex = null;
						byte[] data = null;
						try 
						{
							if (task.isSuccessful())
							{
								Snapshot snapshot = task.getResult().getData();
								if (snapshot != null)
								{
									// Discarded rather than committed, because nothing changed;
									// the bytes already read stay in data.
									data = snapshot.getSnapshotContents().readFully();
									// Closed once read, so the name can be opened again.
									snapshotClient.discardAndClose( snapshot );
									handleSnapshotLoadResult(true, data, saveName, task.getException(), callbackAddress);
									return;
								}
							}
							ex = task.getException();
						}
						catch (Exception e)
						{
							ex = e;
						}
						handleSnapshotLoadResult(false, null, saveName, ex, callbackAddress);
					}
				} );
		return true;
	}
	
	/**
	 * The native callback gets no success flag: a failed load arrives as null data, a successful
	 * one as the bytes read.
	 */
	private void handleSnapshotLoadResult(final boolean success, final byte[] data, final String saveName,
										  Exception exception, final long callbackAddress)
	{
		// log result
		if (success)
			AMTActivity.log( TAG, "Successfuly load snapshot with name '" + saveName + "'" );
		else
			AMTActivity.log( TAG, "Fail to load snapshot with name '" + saveName + "', exception: " + 
						 	 ( exception != null ? exception.getLocalizedMessage() : "null" ) );

		// call native method
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			activity.runInGameThread(new Runnable()
				{
					public void run()
					{
						// report
						AMTRoot.onGameCenterLoadGameFinished(data, saveName, callbackAddress);
					}
				});
		}
	}
	
	///
	///
	///
	
	// helper to create the sign-in client
	private boolean checkHelper()
	{
		// do not create helper twice.
		if ( mGoogleSignInClient != null )
			return true;
		
		// get reference to activiy
		AMTActivity activity = AMTActivity.get();
		// Without an activity the client stays unset, so a later call can try again.
		if ( activity == null )
			return false;

		try
		{
			// create options
			GoogleSignInOptions.Builder gso = 
					new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
			// The options are built only once, when the client is created, so the save-games scope
			// is decided by the constructor argument.
			if (mFeatureSaveGames)
				gso = gso.requestScopes(Drive.SCOPE_APPFOLDER);

			// create client
			mGoogleSignInClient = GoogleSignIn.getClient( activity, gso.build() );
			return true;
		}
		catch ( Exception e )
		{
			AMTActivity.log( TAG, "Fail to create GMS Helper, exception is " + e.getLocalizedMessage() );
			return false;
		}
	}

	// called when user logs in, logs out, stays logged out or fails to log in.
	private void onGoogleAccountChanged( GoogleSignInAccount acc )
	{
		// A non-null account starts an asynchronous current-player request; login counts as
		// complete only when both the player id and the display name are non-empty. Every other
		// outcome, a null account included, ends in onSigninFailed.
		try
		{
			AMTActivity activity = AMTActivity.get();
			if ( acc != null && activity != null )
			{
				// retrieve the player id
				Games.getPlayersClient( activity, acc )
					.getCurrentPlayer()
					.addOnCompleteListener( new OnCompleteListener<Player>()
								{
									@Override
									public void onComplete( Task<Player> task )
									{
										try 
										{
											// getResult throws for a failed task; that goes to the
											// catch and then to onSigninFailed.
											if ( task.isComplete() && task.getResult() != null )
											{
												String id = task.getResult().getPlayerId();
												String name = task.getResult().getDisplayName();
												if ( id != null && id.length() > 0 && name != null && name.length() > 0)
												{
													// remember player
													mPlayerId = task.getResult().getPlayerId();
													mPlayerName = task.getResult().getDisplayName();
													// Set before the status is reported, so code
													// reacting to the callback sees isLoggedIn true and
													// the player fields filled.
													mIsLoggedIn = true;
														
													// call listener
													onLoggedInStatusChanged( true, false,
															mLoggedInStatusCallbackAddress );
													
													// attach popups to main view
													GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount( activity );
													if ( acc != null )
													{
														Games.getGamesClient( activity, acc)
																.setViewForPopups( activity.getMainView() );
													}
													
													return;
												}
											}
										}
										catch (Exception e)
										{
											AMTActivity.log( TAG, "Fail to retrieve Games player info: " + e.getLocalizedMessage() );
										}
										
										// report signin failed result
										onSigninFailed();
									}
								});
			}
			else
			{
				// report signin failed result
				onSigninFailed();
			}
		}
		catch (Exception e)
		{
			AMTActivity.log( TAG, "Fail to fill state from account: " + e.getLocalizedMessage() );
			
			// report signin failed result
			onSigninFailed();
		}
	}
	
	/**
	 * Clears player state and reports a failure that is not a cancellation, which leaves the
	 * stored cancel flag alone.
	 */
	private void onSigninFailed() 
	{
		mPlayerId = "";
		mPlayerName = "";
	    mIsLoggedIn = false;
	    
	    onLoggedInStatusChanged( false, false, mLoggedInStatusCallbackAddress );
	}

	/**
	 * Reported as cancelled, which sets LastLoginCancelled when a callback is registered, so later
	 * silent logins do not reopen the sign-in screen.
	 */
	private void onSigninCancelled() 
	{
		mPlayerId = "";
		mPlayerName = "";
	    mIsLoggedIn = false;
	    
	    onLoggedInStatusChanged( false, true, mLoggedInStatusCallbackAddress );
	}

	@Override
	public boolean isUIVisible()
	{
		return mUIVisible;
	}

	///
	///
	///

	@Override
	public void loadAdvertisingId(GameCenter.AdvertisingIdListener idListener)
	{
		// The lookup runs on a background thread; after 3000 ms a task that is still running is
		// cancelled, and the listener then receives an empty id from onCancelled instead of
		// onPostExecute.
		GetAdvertisingIdTask task = new GetAdvertisingIdTask( idListener );
		task.execute();
		// cancel the lookup if it takes too long
		new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Only a running task is cancelled; a finished one has already delivered its
					// result.
					if (task.getStatus() == AsyncTask.Status.RUNNING)
						task.cancel(true);
				}
			}, 3000);
	}

	/// This class is used for advertisement ID loading
	private static class GetAdvertisingIdTask extends AsyncTask<Void,Void,String>
	{
		/**
		 * May be null; both result paths check it before calling.
		 */
		private GameCenter.AdvertisingIdListener mListener;  // The listener that should be called when it is done.
		
		// The only constructor.
		GetAdvertisingIdTask(GameCenter.AdvertisingIdListener listener)
		{
			super();
			mListener = listener;
		}

		// Make sure that this is run in a working thread.
		@Override
		protected String doInBackground(Void... args)
		{
			// No activity, enabled limit-ad-tracking or any lookup error all produce an empty
			// string, so the listener cannot tell these cases apart.
			try
			{
				AMTActivity activity = AMTActivity.get();
				if (activity == null)
				    return "";
				Context context = activity.getApplicationContext();
				// Try to get the info.
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				
				// If the user has enabled LAT, then we pass an empty ID
				if (adInfo.isLimitAdTrackingEnabled())
					return "";
				// Get the id.
				return adInfo.getId();
			}
			catch (Exception err)
			{
				AMTActivity.log(TAG, "Fail to get advertising id: "+ err.toString());
				return "";
			}
		}
		
		// Make sure that this will be run in the main thread
		@Override
		protected void onPostExecute(String result)
		{
			// Call the listener if needed
			if (mListener != null)
				mListener.onGotAdvertisingId(result);
		}
		
		// Make sure that this will be run in the main thread
		@Override
		protected void onProgressUpdate(Void... values)
		{
		}

		@Override
		protected void onCancelled()
		{
			// A cancelled task does not reach onPostExecute, so this is the listener's only call
			// in that case.
			if(mListener != null)
				mListener.onGotAdvertisingId("");
		}
	}

	///
	///
	///

	@Override
	public void onStart()
	{
	}

	/**
	 * No work is done on these lifecycle events; availability is rechecked only in onResume.
	 */
	@Override
	public void onPause()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onDestroy(AMTActivity activity)
	{
	}

	/**
	 * Friends are not supported here: always false, and no callback is invoked.
	 */
	@Override
	public boolean requestFriends(long callbackAddress)
	{
		return false;
	}
	
	@Override
	public String getPlayerEmail()
	{
		return ""; // not implemented on Android
	}
	
	///
	///
	///
	
	@Override
	public boolean showReviewUI()
	{
		// A true return means the review request was started; the flow itself runs asynchronously
		// and failures are only logged.
		AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return false;
		try
		{
			// create manager instance
			final ReviewManager manager = ReviewManagerFactory.create( activity.getApplicationContext() );

			// start preloading the review window
			com.google.android.play.core.tasks.Task<ReviewInfo> req = manager.requestReviewFlow();
			req.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<ReviewInfo>()
				{
					@Override
					public void onComplete( com.google.android.play.core.tasks.Task<ReviewInfo> task )
					{
						// check if successfuly
						if ( task.isSuccessful() ) 
						{
				            // get ReviewInfo object
				            ReviewInfo rv = task.getResult();
							// launchReviewFlow needs the ReviewInfo from requestReviewFlow, so it
							// is chained inside the first listener; its own listener logs
							// completion whatever the result.
							manager.launchReviewFlow( activity, rv ).addOnCompleteListener(
												new com.google.android.play.core.tasks.OnCompleteListener<Void>()
													{
														@Override
														public void onComplete( com.google.android.play.core.tasks.Task<Void> task )
														{
															AMTActivity.log( TAG, "Google Review App flow completed successfully" );
														}
													});
						}
						else
							AMTActivity.log( TAG, "Fail to start Google Review App flow, error: " + task.getException().getLocalizedMessage() );
					}
				});
		}
		catch (Exception e)
		{
			AMTActivity.log( TAG, "Fail to start Google Review App flow, exception: " + e.getLocalizedMessage() );
			return false;
		}
		
		return true;
	}
}
