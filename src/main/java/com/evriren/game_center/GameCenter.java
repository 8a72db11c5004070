/*
 * Gives null-safe access to a game services backend taken from AMTActivity: achievements,
 * leaderboards, login, saved data, friends, the review UI and the advertising ID. Each method
 * forwards to GameCenter_impl_base when one exists. Without one, boolean methods return false,
 * player getters return "", lifecycle calls do nothing, and loadAdvertisingId answers the listener
 * at once with "". The constructor replays onStart and onResume if the activity has already
 * reached those states.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

public class GameCenter
{
  /**
   * Receives the advertising ID either from the backend or, when there is no backend, as ""
   * straight away.
   */
  public static interface AdvertisingIdListener
  {
    public void onGotAdvertisingId(String advertisingId);
  }
  
  public GameCenter()
  {
    AMTActivity activity = AMTActivity.get();
    if (activity != null) {
      this.mImpl = activity.getGameCenterImpl();
    }
    // mImpl can only be non-null if activity was non-null above, so the calls on activity below
    // cannot see null.
    if (this.mImpl != null)
    {
      // Unlike PurchaseCenter, the game backend's onStart takes no activity.
      if (activity.isStarted()) {
        this.mImpl.onStart();
      }
      if (activity.isActivated()) {
        this.mImpl.onResume();
      }
    }
  }
  
  public boolean isSupported()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.isSupported();
  }
  
  public boolean login()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.login();
  }
  
  public boolean silentLogin()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.silentLogin();
  }
  
  public boolean logout()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.logout();
  }
  
  public boolean isLoggedIn()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.isLoggedIn();
  }
  
  /**
   * Returns "" rather than null when there is no backend, so callers can use the result without a
   * null check.
   */
  public String getPlayerName()
  {
    if (this.mImpl == null) {
      return "";
    }
    return this.mImpl.getPlayerName();
  }
  
  public String getPlayerId()
  {
    if (this.mImpl == null) {
      return "";
    }
    return this.mImpl.getPlayerId();
  }
  
  public String getPlayerEmail()
  {
    if (this.mImpl == null) {
      return "";
    }
    return this.mImpl.getPlayerEmail();
  }
  
  /**
   * The address is passed through unchanged for the backend to use when it reports login state.
   */
  public void setLoggedInStatusCallbackAddress(long address)
  {
    if (this.mImpl != null) {
      this.mImpl.setLoggedInStatusCallbackAddress(address);
    }
  }
  
  public void onResume()
  {
    if (this.mImpl != null) {
      this.mImpl.onResume();
    }
  }
  
  public void onPause()
  {
    if (this.mImpl != null) {
      this.mImpl.onPause();
    }
  }
  
  public void onStart()
  {
    if (this.mImpl != null) {
      this.mImpl.onStart();
    }
  }
  
  public void onStop()
  {
    if (this.mImpl != null) {
      this.mImpl.onStop();
    }
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (this.mImpl != null) {
      this.mImpl.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  /**
   * Takes the activity explicitly because the backend's teardown needs it.
   */
  public void onDestroy(AMTActivity activity)
  {
    if (this.mImpl != null) {
      this.mImpl.onDestroy(activity);
    }
  }
  
  public boolean loadAchievements(long callbackAddress)
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.loadAchievements(callbackAddress);
  }
  
  /**
   * The progress value is forwarded as is; its range is up to the backend.
   */
  public boolean updateAchievementProgress(String achievementId, double progress, long callbackAddress)
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.updateAchievementProgress(achievementId, progress, callbackAddress);
  }
  
  public boolean showAchievementsUI()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.showAchievementsUI();
  }
  
  public boolean showSettingsUI()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.showSettingsUI();
  }
  
  public boolean submitScoreToLeaderboard(long score, String leaderboardId)
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.submitScoreToLeaderboard(score, leaderboardId);
  }
  
  public boolean showLeaderboardsUI(String leaderboardId)
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.showLeaderboardsUI(leaderboardId);
  }
  
  public boolean requestFriends(long callbackAddress)
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.requestFriends(callbackAddress);
  }
  
  /**
   * Returns false when there is no backend. Otherwise the result depends on the backend, which
   * reports the outcome through callbackAddress.
   */
  public boolean saveData(byte[] data, String dataName, long callbackAddress)
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.saveData(data, dataName, callbackAddress);
  }
  
  public boolean loadData(String dataName, long callbackAddress)
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.loadData(dataName, callbackAddress);
  }
  
  public boolean isUIVisible()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.isUIVisible();
  }
  
  public void loadAdvertisingId(AdvertisingIdListener listener)
  {
    if (this.mImpl != null) {
      this.mImpl.loadAdvertisingId(listener);
    } else if (listener != null) {
      listener.onGotAdvertisingId("");
    }
  }
  
  public boolean showReviewUI()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.showReviewUI();
  }
  
  /**
   * Package-private and null unless the constructor found an activity that supplies a backend.
   */
  GameCenter_impl_base mImpl;
}
