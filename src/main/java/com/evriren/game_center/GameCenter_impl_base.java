/*
 * Backend for game services: sign-in, player details, achievements, leaderboards, friends, cloud
 * saves, the review prompt and the advertising id, plus activity lifecycle and result hooks to be
 * forwarded. Calls that take a callbackAddress carry the engine's address for their result.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * A game-services backend behind the GameCenter facade.
 */
public interface GameCenter_impl_base {
    boolean isSupported();

    boolean login();

    boolean silentLogin();

    boolean logout();

    boolean isLoggedIn();

    String getPlayerName();

    String getPlayerId();

    String getPlayerEmail();

    void setLoggedInStatusCallbackAddress(long address);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    /**
     * Unlike the other lifecycle hooks, this one is handed the activity.
     */
    void onDestroy(AMTActivity activity);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean loadAchievements(long callbackAddress);

    boolean updateAchievementProgress(String achievementId, double progress, long callbackAddress);

    boolean showAchievementsUI();

    boolean showSettingsUI();

    boolean submitScoreToLeaderboard(long score, String leaderboardId);

    boolean showLeaderboardsUI(String leaderboardId);

    boolean requestFriends(long callbackAddress);

    boolean saveData(byte[] data, String dataName, long callbackAddress);

    boolean loadData(String dataName, long callbackAddress);

    boolean isUIVisible();

    /**
     * The id comes back through the listener rather than as a return value.
     */
    void loadAdvertisingId(GameCenter.AdvertisingIdListener listener);

    boolean showReviewUI();
}
